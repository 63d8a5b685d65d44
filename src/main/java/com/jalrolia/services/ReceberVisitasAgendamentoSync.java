/*
 * Receives scheduled visits and saves them locally. execute starts the inherited synchronizar run
 * with this type's names and reports any exception under doInBackGround, and processarLote maps
 * each JSON object of the received array to a VisitaAgendamento, fills defaults, links its client
 * and saves it, advancing the shared progress counter after each success.
 */
package com.jalrolia.services;

import android.util.Pair;

import com.jalrolia.controllers.ClienteController;
import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.VisitasAgendamentoController;
import com.jalrolia.model.Cliente;
import com.jalrolia.model.VisitaAgendamento;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceberVisitasAgendamentoSync extends BackgroundSync {

	public ReceberVisitasAgendamentoSync() {
		super("Agendamentos");
	}

	@Override
	protected Pair<String, Validacao> execute() {
		try {
			return new Pair<>("receberVisitasAgendamento",
					sincronizar("receberLotesVisitasAgendamento",
							"receberVisitasAgendamento",
							"Agendamento de Visitas"));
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
		
		// Published once before the loop, so the current count is shown even when the array is
		// empty.
		publishProgress(progress);
		
		VisitasAgendamentoController visitasAgendamentoController = new VisitasAgendamentoController();
		for (int i = 0; i < ja.length(); i++) {
			
			JSONObject jsonObject = ja.getJSONObject(i);

			VisitaAgendamento visitaAgendamento = gson.fromJson(
					jsonObject.toString(), VisitaAgendamento.class);

			 // Missing fields get defaults: not visited, and the current date and time as the
			 // visit date.
			 if (visitaAgendamento.getIsVisited() == null) {
				 visitaAgendamento.setIsVisited(false);
			 }
			 
			 if (visitaAgendamento.getData() == null) {
				 visitaAgendamento.setData(Calendar.getInstance().getTime());
			 }
			
			 ClienteController clienteController = new ClienteController();
			 Cliente cliente 	=	clienteController.getClienteByidWebService(jsonObject.getInt("cliente_id"));
			 // An unknown client does not stop the record; the visit is saved with whatever client
			 // gson produced.
			 if(cliente!=null){
				 visitaAgendamento.setCliente(cliente);
			 }
			 
			valida = visitasAgendamentoController.gravaVisitaAgendamento(visitaAgendamento);
			if(valida.getErro()){
				break;
			}

			progress.setProgresso(progress.getProgresso() + 1);
			publishProgress(progress);
		}
		// Null when the array is empty; otherwise the last save result, which is the failing one
		// after a break.
		return valida;
	}

}
