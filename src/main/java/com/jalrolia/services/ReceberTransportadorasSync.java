/*
 * Receives carrier records through the inherited synchronizar flow and stores them locally.
 * execute starts the run with its method and label names, and processarLote turns each JSON object
 * of the received array into a Transportadora, links it to a stored row with the same web-service
 * id, and saves it. Any exception in execute is logged and reported under the key doInBackGround
 * instead of the run's name.
 */
package com.jalrolia.services;

import android.util.Pair;

import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.TransportadorasController;
import com.jalrolia.model.Transportadora;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceberTransportadorasSync extends BackgroundSync {
	public ReceberTransportadorasSync() {
		super("Transportadoras");
	}

	@Override
	protected Pair<String, Validacao> execute() {
		try {
			return new Pair<>("receberTransportadoras",
					sincronizar("receberLotesTransportadoras",
							"receberTransportadoras", "transportadora"));
		} catch (Exception e) {
			Validacao v = new Validacao(true, "Erro doInBackGround", e);
			Controller.gravaLogDeErros(v);
			return new Pair<>("doInBackGround", v);
		}
	}

	@Override
	protected Validacao processarLote(JSONObject json, ProgressStatus progress)
			throws JSONException {
		// Rebuilds the inherited gson from the shared builder with a yyyy-MM-dd date pattern, so
		// date fields in these records are read as day-only text.
		gson = gsonb
				.setDateFormat("yyyy-MM-dd").create();
		Validacao valida = null;
		
		JSONArray ja = extrairFeedbackArray(json);
		TransportadorasController transportadorasController = new TransportadorasController();
		for (int i = 0; i < ja.length(); i++) {
			JSONObject jsonObject = ja.getJSONObject(i);
			Transportadora transportadora = gson.fromJson(jsonObject.toString(),
					Transportadora.class);
			transportadora.setIdErp(jsonObject.getInt("idErp"));
			transportadora.setAtivo((jsonObject.getInt("isAtivo") == 1));
			transportadora.setIdWebService(jsonObject.getInt("id"));

			Transportadora transAux = transportadorasController
					.getByidWebService(transportadora.getIdWebService());
			// When a row with this web-service id is already stored, its local id is copied over
			// before gravar; a new record keeps whatever id gson left.
			if (transAux != null) {
				transportadora.setId(transAux.getId());
			}
			
			valida 	= 	transportadorasController.gravar(transportadora);
			if(valida.getErro()){
				break;
			}
			
			progress.setProgresso(progress.getProgresso() + 1);
			publishProgress(progress);
		}
		// Null when the array is empty; otherwise the result of the last gravar, which is the
		// failing one when the loop stopped early.
		return valida;

	}
}
