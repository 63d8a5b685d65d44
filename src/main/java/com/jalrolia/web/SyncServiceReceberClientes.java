/*
 * Downloads customers in batches and stores them, linking each one to payment terms and a price
 * table already on the device. doInBackground hands the batch and item function names to the
 * inherited sincronizar. processarLote maps each element of the feedback array with a date-aware
 * gson and sets ids and links by hand. It then carries over the local id of a matching stored
 * customer, saves the record and advances the shared progress.
 */
package com.jalrolia.web;

import android.util.Pair;

import com.jalrolia.controllers.ClienteController;
import com.jalrolia.controllers.CondPagController;
import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.TabelaPrecoController;
import com.jalrolia.model.Cliente;
import com.jalrolia.model.CondPag;
import com.jalrolia.model.TabelaPreco;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncServiceReceberClientes extends SyncService {

	public SyncServiceReceberClientes() {
		super("Clientes");
	}

	@Override
	protected Pair<String, Validacao> doInBackground(String... params) {
		super.doInBackground(params);
		Pair<String, Validacao> pair;
		try {
			Validacao valida = sincronizar("receberLotesClientes",
					"receberClientes", "cliente");
			pair = new Pair<String, Validacao>("receberClientes", valida);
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
		// Replaces the shared gson with one built from gsonb that parses dates as yyyy-MM-dd
		// strings. The replacement stays on the field for later uses in this instance.
		gson = gsonb.setDateFormat("yyyy-MM-dd").create();
		Validacao valida = null;
		JSONObject jsonObject;
		JSONArray ja = extrairFeedbackArray(json);
		ClienteController clienteController = new ClienteController();
		for (int i = 0; i < ja.length(); i++) {
			jsonObject = ja.getJSONObject(i);
			Cliente cliente = gson.fromJson(jsonObject.toString(),
					Cliente.class);

			// These three fields are read directly from the JSON, overriding what gson mapped. A
			// missing key throws JSONException out of the method.
			cliente.setIdErp(jsonObject.getInt("idErp"));
			cliente.setAtivo(jsonObject.getBoolean("isAtivo"));
			cliente.setIdWebService(jsonObject.getInt("id"));

			// isNull is true both for an absent key and for JSON null. In either case the
			// condition is skipped and the customer keeps what gson gave it.
			if (!jsonObject.isNull("condicaoPagamento_id")) {

				CondPag condPag = new CondPagController()
						.getCondPagById(jsonObject
								.getInt("condicaoPagamento_id"));
				cliente.setCondPag(condPag);
			}

			if (!jsonObject.isNull("tabelaPreco_id")) {

				TabelaPreco tabelaPreco = new TabelaPrecoController()
						.getTabelaPrecoById(jsonObject
								.getInt("tabelaPreco_id"));
				cliente.setTabelaPreco(tabelaPreco);
			}

			// Verifica se já existe cliente gravado
			Cliente cliAux = clienteController
					.getClienteByidWebService(cliente.getIdWebService());
			if (cliAux != null)
				cliente.setId(cliAux.getId());

			cliente.converteHtmlEntities();
			valida = clienteController.gravaCliente(cliente, false);

			// The first failed save ends the batch and its error is returned. Earlier records stay
			// saved, and an empty batch returns null.
			if (valida.getErro())
				break;

			progress.setProgresso(progress.getProgresso() + 1);
			publishProgress(progress);

		}
		return valida;
	}

}
