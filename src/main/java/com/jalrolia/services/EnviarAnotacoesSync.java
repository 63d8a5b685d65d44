/*
 * Sends each unsent note to the web service, one request per note, and saves the returned server
 * id and sent flag back through AnotacoesController. enviarAnotacoes does the work, and execute
 * wraps its result in a Pair keyed by the operation name. The loop stops at the first error the
 * server reports.
 */
package com.jalrolia.services;

import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalrolia.controllers.AnotacoesController;
import com.jalrolia.controllers.Controller;
import com.jalrolia.model.Anotacao;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EnviarAnotacoesSync extends BackgroundSync {

	public EnviarAnotacoesSync() {
		super("Anotações");
	}

	public Validacao enviarAnotacoes() {
		AnotacoesController ac = new AnotacoesController();
		Validacao validacao;
		try {
			Gson gs = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
			List<Anotacao> lista = ac.getNotSended();
			if (lista != null) {
				JSONObject j;
				ProgressStatus progress = new ProgressStatus("enviarAnotacoes", 0, lista.size(), "Iniciou o envio de Anotações");
				for (int i = 0; i < lista.size(); i++) {
					Anotacao anotacao = lista.get(i);
					JSONObject json = new JSONObject(gs.toJson(anotacao));
					// The note's client is sent under cliente_id as the client's web service id,
					// not as a nested object.
					json.put("cliente_id", anotacao.getCliente().getIdWebService());
					ws.addParam("serial", String.valueOf(chaveAcesso.getSerial()));
					ws.addParam("json", json.toString());
					ws.setFunction("enviarAnotacao");
					String result = ws.call();
					j = new JSONObject(result);
					validacao = getValidacao(j);
					// Stops at the first error. Notes already sent keep their saved id and flag,
					// and the rest stay unsent for a later run.
					if (validacao.erro)
						return validacao;
					j = extrairFeedback(j);
					progress.setProgresso(i + 1);
					publishProgress(progress);
					// The feedback must hold an integer "id"; if it does not, getInt throws and
					// the catch below logs the error.
					anotacao.setIdWebService(j.getInt("id"));
					anotacao.setIsEnviado(true);
					ac.gravaAnotacao(anotacao);
				}
				// An empty list gives max 0, so the loop never ran and nothing was pending.
				if (progress.getMax() == 0) {
					validacao = new Validacao(false, "Não há não anotações pendentes", null);
					publishProgress(progress);
				} else {
					validacao = new Validacao(false, "Anotações enviadas com sucesso!", null);
					progress.setStatus("Anotações enviadas com sucesso!");
				}
			} else
				validacao = new Validacao(false, "Não há anotações pendentes", null);
		} catch (Exception e) {
			validacao = new Validacao(true, "Erro enviar Anotações!", e);
			Controller.gravaLogDeErros(validacao);
		}
		return validacao;
	}

	protected Pair<String, Validacao> execute() {
		Pair<String, Validacao> executeResult;
		try {
			executeResult = new Pair<String, Validacao>("enviarAnotacoes", enviarAnotacoes());
		} catch (Exception e) {
			// Reached only if an exception escapes enviarAnotacoes' own catch, such as one raised
			// while logging; the Pair key then becomes "doInBackGround".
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
