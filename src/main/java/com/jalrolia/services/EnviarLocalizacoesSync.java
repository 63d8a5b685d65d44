/*
 * Sends all unsent locations in a single request as one JSON array, unlike the per-record senders
 * beside it. Before serializing, each location copies its client's and order's web service ids
 * into cliente_id and pedido_id. The locations are flagged as sent and saved only when the server
 * reports no error. Otherwise the server's Validacao is returned unchanged and nothing is marked.
 */
package com.jalrolia.services;

import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.LocalizacaoController;
import com.jalrolia.model.Localizacao;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Envia as localizações para o WebService. Todas de uma vez.
 */
public class EnviarLocalizacoesSync extends BackgroundSync {

	public EnviarLocalizacoesSync() {
		super("Geolocalização");
	}

	public Validacao enviarLocalizacoes() {
		LocalizacaoController localizacaoController = new LocalizacaoController();
		Validacao validacao;
		try {
			// Dates use a pattern with a literal T between the date and the time, and only @Expose
			// fields are written.
			Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").excludeFieldsWithoutExposeAnnotation().create();
			List<Localizacao> localizacoes = localizacaoController.getNotSended();

			if (localizacoes == null) {
				validacao = new Validacao(false, "Não há localizações pendentes", null);
			} else {
				ProgressStatus progress = new ProgressStatus("enviarLocalizacoes", 0, localizacoes.size(), "Iniciou o envio de Localizacoes");

				// Prepara os IDs do Web Service
				for (Localizacao loc : localizacoes) {
					// A null client or order is skipped, which leaves that id field as it was.
					if (loc.getCliente() != null)
						loc.setCliente_id(loc.getCliente().getIdWebService());

					if (loc.getPedido() != null)
						loc.setPedido_id(loc.getPedido().getIdWebService());
				}

				String json = gson.toJson(localizacoes);

				preparaWs("enviarLocalizacoes");
				ws.addParam("json", json);
				// An empty list still reaches this call and sends an empty JSON array.
				String result = ws.call();
				JSONObject j = new JSONObject(result);
				validacao = getValidacao(j);

				// Se não houve erro, marca todas informações como enviadas
				if (!validacao.erro) {
					for (int i = 0; i < localizacoes.size(); i++) {
						Localizacao localizacao = localizacoes.get(i);
						// Each location is saved on its own after the single batch succeeded, so a
						// save failure partway through leaves the later ones unsent.
						localizacao.setSended(true);
						localizacaoController.gravaLocalizacao(localizacao);
					}
					progress.setProgresso(localizacoes.size());

					// Max is 0 only for an empty list, which is reported as nothing pending.
					if (progress.getMax() == 0) {
						validacao = new Validacao(false, "Não há Localizacoes pendentes", null);
						publishProgress(progress);
					} else {
						validacao = new Validacao(false, "Localizacoes enviadas com sucesso!", null);
						progress.setStatus("Localizacoes enviados com sucesso!");
					}
				}
			}

		} catch (Exception e) {
			validacao = new Validacao(true, "Erro enviar Localizacoes!", e);
			Controller.gravaLogDeErros(validacao);
		}
		return validacao;
	}

	protected Pair<String, Validacao> execute() {
		Pair<String, Validacao> executeResult;
		try {
			executeResult = new Pair<String, Validacao>("enviarLocalizacoes", enviarLocalizacoes());
		} catch (Exception e) {
			Validacao validacao = new Validacao(true, "Erro doInBackGround", e);
			Controller.gravaLogDeErros(validacao);
			executeResult = new Pair<String, Validacao>("doInBackGround", validacao);
		}
		return executeResult;
	}

	@Override
	protected Validacao processarLote(JSONObject resposta, ProgressStatus status) throws JSONException {
		return null;
	}
}
