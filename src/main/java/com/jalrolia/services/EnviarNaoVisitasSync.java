/*
 * Sends each unsent non-visit record to the server one request at a time, then stores the returned
 * id and sent flag through NaoVisitasController. The payload is the @Expose fields plus cliente_id
 * and, when a scheduling is linked, visita_agendamento_id. execute wraps the result in a Pair
 * keyed by the operation name.
 */
package com.jalrolia.services;

import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.NaoVisitasController;
import com.jalrolia.model.NaoVisita;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EnviarNaoVisitasSync extends BackgroundSync {

	public EnviarNaoVisitasSync() {
		super("Não Visitas");
	}

	public Validacao enviarNaoVisitas() {
		NaoVisitasController vc = new NaoVisitasController();
		Validacao validacao;
		try {
			Gson gs = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
			List<NaoVisita> lista = vc.getNotSended();
			if (lista != null) {
				JSONObject j;
				ProgressStatus progress = new ProgressStatus("enviarNaoVisitas", 0, lista.size(), "Iniciou o envio de Não Visitas");
				for (int i = 0; i < lista.size(); i++) {
					NaoVisita naoVisita = lista.get(i);
					JSONObject json = new JSONObject(gs.toJson(naoVisita));
					json.put("cliente_id", naoVisita.getCliente().getIdWebService());
					// visita_agendamento_id uses the scheduling's getId(), while cliente_id above
					// uses the client's getIdWebService(). Without a scheduling the key is left
					// out.
					if (naoVisita.getAgendamento() != null)
						json.put("visita_agendamento_id", naoVisita.getAgendamento().getId());

					ws.addParam("serial", String.valueOf(chaveAcesso.getSerial()));
					ws.addParam("json", json.toString());
					ws.setFunction("enviarNaoVisita");
					String result = ws.call();
					j = new JSONObject(result);
					validacao = getValidacao(j);
					// On the first reported error the method returns; records already sent keep
					// their id and flag.
					if (validacao.erro)
						return validacao;
					j = extrairFeedback(j);
					progress.setProgresso(i + 1);
					publishProgress(progress);
					// The feedback must contain an integer "id", or getInt throws into the catch
					// below.
					naoVisita.setIdWebService(j.getInt("id"));
					naoVisita.setSended(true);
					vc.gravaNaoVisita(naoVisita);
				}
				// Max 0 means the list was empty and the loop did nothing.
				if (progress.getMax() == 0) {
					validacao = new Validacao(false, "Não há não visitas pendentes", null);
					publishProgress(progress);
				} else {
					validacao = new Validacao(false, "Não Visitas enviadas com sucesso!", null);
					progress.setStatus("Não Visitas enviados com sucesso!");
				}
			} else
				validacao = new Validacao(false, "Não há não visitas pendentes", null);
		} catch (Exception e) {
			validacao = new Validacao(true, "Erro enviar Não Visitas!", e);
			Controller.gravaLogDeErros(validacao);
		}
		return validacao;
	}

	protected Pair<String, Validacao> execute() {
		Pair<String, Validacao> executeResult;
		try {
			executeResult = new Pair<String, Validacao>("enviarNaoVisitas", enviarNaoVisitas());
		} catch (Exception e) {
			// Reached only if an exception escapes enviarNaoVisitas' own catch; the Pair key then
			// becomes "doInBackGround".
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
