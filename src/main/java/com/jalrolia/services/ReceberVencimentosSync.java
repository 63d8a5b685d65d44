/*
 * Receives due-date records and rebuilds the local set from them. execute resets the deletion flag
 * and starts the inherited synchronizar run, and processarLote wipes the stored due dates on its
 * first call of that run, then maps each JSON object to a Vencimento tied to a local client and
 * saves it. The flag is state shared by the two methods, so one run deletes only once however
 * often processarLote is called.
 */
package com.jalrolia.services;

import android.util.Pair;

import com.jalrolia.controllers.ChaveAcessoController;
import com.jalrolia.controllers.ClienteController;
import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.VencimentosController;
import com.jalrolia.model.Vencimento;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceberVencimentosSync extends BackgroundSync {

	private boolean vencimentosApagados;

	public ReceberVencimentosSync() {
		super("Vencimentos");
	}

	@Override
	protected Pair<String, Validacao> execute() {
		vencimentosApagados = false;
		try {
			return new Pair<>("receberVencimentos",
					sincronizar("receberLotesVencimentos",
							"receberVencimentos", "Vencimentos"));
		} catch (Exception e) {
			Validacao v = new Validacao(true, "Erro doInBackGround", e);
			Controller.gravaLogDeErros(v);
			return new Pair<>("doInBackGround", v);
		}
	}

	@Override
	protected Validacao processarLote(JSONObject json, ProgressStatus progress)
			throws JSONException {
		Validacao valida = null;

		JSONArray ja = extrairFeedbackArray(json);
		VencimentosController vencimentosController = new VencimentosController();
		ClienteController clienteController = new ClienteController();
		// Every stored due date is deleted before the first batch's rows are saved. An early return below leaves
		// the rows saved so far, and the deleted ones are not restored.
		if (!vencimentosApagados) {
			vencimentosController.destroyAll();
			vencimentosApagados = true;
		}
		for (int i = 0; i < ja.length(); i++) {
			JSONObject jsonObject = ja.getJSONObject(i);			
			Vencimento vencimento = gson.fromJson(jsonObject.toString(), Vencimento.class);
			// The client is looked up by its web-service id from cliente_id; a missing client ends
			// the call with an error before this record is saved, while records earlier in the
			// array stay saved.
			vencimento.setCliente(clienteController.getClienteByidWebService(jsonObject.getInt("cliente_id")));
			vencimento.setObservacao("");
			if(vencimento.getCliente()== null){
				valida = new Validacao(true, "Cliente não entrontrado", null);
				return valida;
			}
			

		
			valida = vencimentosController.gravaVencimento(vencimento);

			if(valida.getErro()){
				return valida;
			}
			progress.setProgresso(progress.getProgresso() + 1);
			publishProgress(progress);
		}

		// Reached only when every record was saved; it stamps the current time as the last
		// due-date sync on the access key, also for an empty array, in which case null is
		// returned.
		ChaveAcessoController chaveAcessoController = new ChaveAcessoController();
		chaveAcesso = chaveAcessoController.getChaveAcesso();
		chaveAcesso.setDataUltimaSyncVenc(Calendar.getInstance().getTime());
		chaveAcessoController.gravarChaveAcesso(chaveAcesso);
		return valida;
	}
}
