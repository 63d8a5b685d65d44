/*
 * Syncs payment terms (CondPag). doInBackground uses the inherited batch flow through sincronizar,
 * and processarLote decodes HTML entities on each term before saving it and advancing progress.
 * receberCondPag is a separate single-call path: it fetches the whole list as a plain JSON array,
 * publishes a progress status sized to that list and saves each term. It stops at the first failed
 * save.
 */
package com.jalrolia.web;

import android.util.Pair;

import com.jalrolia.controllers.CondPagController;
import com.jalrolia.controllers.Controller;
import com.jalrolia.model.CondPag;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncServiceReceberCondPag extends SyncService {

	public SyncServiceReceberCondPag() {
		super("Condições de Pagamento");
	}

	public Validacao receberCondPag() {

		String result;
		JSONArray ja;
		Validacao valida = null;
		CondPagController condPagController;
		JSONObject j;
		ProgressStatus progress;

		try {

			condPagController = new CondPagController();

			// Parameters are added on the shared ws before the function name is set and the call
			// made.
			ws.addParam("serial", String.valueOf(chaveAcesso.getSerial()));
			ws.addParam("senha", "senha");

			ws.setFunction("receberCondPag");
			result = ws.call();

			// The reply here is parsed as a bare array, with no getValidacao check before parsing.
			ja = new JSONArray(result);

			// Seta em publishProgress qual serviço está executando
			progress = new ProgressStatus(
					"receberCondPag",
					0, ja.length(),
					"Iniciou sincronização de Condições de Pagamento");

			publishProgress(progress);

			// The loop bound comes from the progress max, which was set to the array length.
			for (int i = 0; i < progress.getMax(); i++) {
				j = ja.getJSONObject(i);

				CondPag condPag = gson.fromJson(j.toString(), CondPag.class);

				condPag.converteHtmlEntities();

				valida = condPagController.gravaCondPag(condPag);

				if (valida.getErro())
					return valida;

				// Set from the index: after the third term (i = 2) it reads 3 of max.
				progress.setProgresso(i + 1);

				publishProgress(progress);
			}

			progress.setStatus("Sincronizacao de Condições de Pagamento concluída");

			// With an empty list no save ran and valida is still null, so a non-error result is
			// created and the final status published. Otherwise the last save's Validacao is
			// returned.
			if (progress.getMax() == 0) {

				valida = new Validacao(false,
						"Não há Condições de Pagamento pendentes", null);

				publishProgress(progress);
			}

		} catch (Exception e) {

			// Retorna erro caso falhe o parse json ou causa adversa!
			valida = new Validacao(true,
					"Erro ao sincornizar Condições de Pagamento!", e);

			// Any failure, including a reply that is not a JSON array, is logged and returned as
			// an error.
			Controller.gravaLogDeErros(valida);
		}

		return valida;
	}

	@Override
	protected Pair<String, Validacao> doInBackground(String... params) {
		super.doInBackground(params);
		Pair<String, Validacao> pair;
		try {
			Validacao valida = sincronizar("receberLotesCondPag", "receberCondPag", "Condição de pagamento");
			pair = new Pair<String, Validacao>("receberCondPag", valida);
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
		// Returned as null when the batch array is empty.
		Validacao valida = null;
		JSONObject jsonObject;
		JSONArray ja = extrairFeedbackArray(json);
		CondPagController condPagController = new CondPagController();
		for (int i = 0; i < ja.length(); i++) {
			jsonObject = ja.getJSONObject(i);
			CondPag condPag = gson.fromJson(jsonObject.toString(),
					CondPag.class);

			condPag.converteHtmlEntities();

			valida = condPagController.gravaCondPag(condPag);

			// Stops at the first failed save and returns that error, with the record uncounted.
			if (valida.getErro())
				break;

			progress.setProgresso(progress.getProgresso() + 1);

			publishProgress(progress);

		}
		return valida;
	}

}
