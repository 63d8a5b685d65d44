/*
 * Pushes every client returned by getClientePendentes to the server, one request each. It then
 * records the server and ERP ids, resets alterado to 0 and saves the client. A thrown failure is
 * logged and also reported to the server through setSucesso. execute wraps the outcome in a Pair
 * keyed by the operation name.
 */
package com.jalrolia.services;

import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalrolia.controllers.ClienteController;
import com.jalrolia.controllers.Controller;
import com.jalrolia.model.Cliente;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Envia para o servidor os clientes alterados no dispositivo
 */
public class EnviarClientesSync extends BackgroundSync {

	public EnviarClientesSync() {
		super("Clientes");
	}

	public Validacao enviarClientes() {
		ClienteController cc = new ClienteController();
		Validacao validacao;
		try {
			// Unlike the other senders here, no @Expose filter is set, so Gson serializes every
			// non-transient field of Cliente.
			Gson gs = new GsonBuilder().create();
			List<Cliente> lista = cc.getClientePendentes();
			if (lista != null) {
				ProgressStatus progress = new ProgressStatus("enviarClientes", 0, lista.size(), "Iniciou o envio de Clientes");
				for (int i = 0; i < lista.size(); i++) {
					String json = gs.toJson(lista.get(i));
					ws.addParam("serial", String.valueOf(chaveAcesso.getSerial()));
					ws.addParam("json", json);
					ws.setFunction("enviarCliente");
					String result = ws.call();
					JSONObject j = new JSONObject(result);
					validacao = getValidacao(j);
					// An error in the server response returns at once; clients already sent in
					// this run remain saved with their new ids.
					if (validacao.erro)
						return validacao;
					j = extrairFeedback(j);
					progress.setProgresso(i + 1);
					publishProgress(progress);
					lista.get(i).setIdWebService(j.getInt("id"));
					// Both "id" and "idErp" must be integers in the feedback, or getInt throws
					// into the catch.
					lista.get(i).setIdErp(j.getInt("idErp"));
					lista.get(i).setAlterado(0);
					cc.gravaCliente(lista.get(i));
				}
				if (progress.getMax() == 0) {
					validacao = new Validacao(false, "Não há clientes pendentes", null);
					publishProgress(progress);
				} else {
					validacao = new Validacao(false, "Clientes enviados com sucesso!", null);
					progress.setStatus("Clientes enviados com sucesso!");
				}
			} else
				validacao = new Validacao(false, "Não há clientes pendentes", null);
		} catch (Exception e) {
			validacao = new Validacao(true, "Erro enviar clientes!", e);
			Controller.gravaLogDeErros(validacao);
			// setSucesso with 0 tells the server the send failed. If that call itself returns
			// false, the result is replaced by a message without the exception, which was already
			// logged above.
			if (!setSucesso("enviarCliente", 0))
				validacao = new Validacao(true, "Erro ao enviar aviso de fracasso ao servidor", null);
		}
		return validacao;
	}

	protected Pair<String, Validacao> execute() {
		Pair<String, Validacao> executeResult;
		try {
			executeResult = new Pair<String, Validacao>("enviarClientes", enviarClientes());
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
