/*
 * Syncs the list of states (Estado) into local storage. doInBackground goes through the inherited
 * batch flow: sincronizar pages through the service, and processarLote decodes HTML entities on
 * each state, saves it and bumps the shared progress. receberEstados offers a single-call path
 * instead. It reads the whole list as one JSON array, publishes progress sized to it and saves
 * each state. It returns the first failed save or a final result.
 */
package com.jalrolia.web;

import android.util.Pair;

import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.EstadoController;
import com.jalrolia.model.Estado;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncServiceReceberEstados extends SyncService {

	public SyncServiceReceberEstados() {
		super("Estados");
	}

	public Validacao receberEstados() {

		String result;
		JSONArray ja;
		Validacao valida = null;
		EstadoController estadoController;
		JSONObject j;
		ProgressStatus progress;

		try {

			estadoController = new EstadoController();

			// Both parameters go onto the shared ws before setFunction and call.
			ws.addParam("serial", String.valueOf(chaveAcesso.getSerial()));
			ws.addParam("senha", "senha");

			ws.setFunction("receberEstados");
			result = ws.call();

			// Parsed as a bare array, so a reply that is not one throws and ends in the catch
			// below.
			ja = new JSONArray(result);

			// Seta em publishProgress qual serviço está executando
			progress = new ProgressStatus(
					"receberEstados",
					0, ja.length(),
					"Iniciou sincronização de Estados");

			publishProgress(progress);

			// Bounded by progress max, which equals the number of states received.
			for (int i = 0; i < progress.getMax(); i++) {
				j = ja.getJSONObject(i);

				Estado estado = gson.fromJson(j.toString(), Estado.class);

				estado.converteHtmlEntities();

				valida = estadoController.gravarEstado(estado);

				if (valida.getErro())
					return valida;

				// Progress follows the index, so after the fifth state (i = 4) it reads 5.
				progress.setProgresso(i + 1);

				publishProgress(progress);
			}

			progress.setStatus("Sincronizacao de estados concluída");

			// An empty list leaves valida null, so it is replaced by a non-error result and the
			// final status is published. A non-empty run returns the last save's Validacao.
			if (progress.getMax() == 0) {

				valida = new Validacao(false,
						"Não há estados pendentes", null);

				publishProgress(progress);
			}

		} catch (Exception e) {

			// Retorna erro caso falhe o parse json ou causa adversa!
			valida = new Validacao(true,
					"Erro ao sincornizar estados!", e);

			// Logged before returning, like every failure in this method.
			Controller.gravaLogDeErros(valida);
		}

		return valida;
	}

	@Override
	protected Pair<String, Validacao> doInBackground(String... params) {
		super.doInBackground(params);
		Pair<String, Validacao> pair;
		try {
			Validacao valida = sincronizar("receberLotesEstados", "receberEstados", "estado");
			pair = new Pair<String, Validacao>("receberEstados", valida);
		} catch (Exception e) {
			Validacao v = new Validacao(true, "Erro doInBackGround", e);
			Controller.gravaLogDeErros(v);
			pair = new Pair<String, Validacao>("doInBackGround", v);
		}
		return pair;
	}

	@Override
	protected void onCancelled() {

		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Pair<String, Validacao> result) {

		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {

		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(ProgressStatus... values) {

		super.onProgressUpdate(values);
	}

	@Override
	protected Validacao processarLote(JSONObject json, ProgressStatus progress)
			throws JSONException {
		// Null when the feedback array is empty, and that null is what the method returns.
		Validacao valida = null;
		JSONObject jsonObject;
		EstadoController estadoController = new EstadoController();
		JSONArray ja = extrairFeedbackArray(json);
		for (int i = 0; i < ja.length(); i++) {
			jsonObject = ja.getJSONObject(i);
			Estado estado = gson.fromJson(jsonObject.toString(),
					Estado.class);

			estado.converteHtmlEntities();

			valida = estadoController.gravarEstado(estado);

			// The first failed save ends the batch, and states saved before it remain stored.
			if (valida.getErro())
				break;

			// Counts on from the value already held by the passed-in progress, not from the loop
			// index.
			progress.setProgresso(progress.getProgresso() + 1);

			publishProgress(progress);

		}
		return valida;
	}

}
