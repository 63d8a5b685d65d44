/*
 * Downloads scheduled visits (VisitaAgendamento) and stores them locally. doInBackground runs the
 * inherited sincronizar with this service's remote names and wraps the outcome in a Pair.
 * processarLote maps each feedback element with the inherited gson and fills defaults for missing
 * fields. It attaches the client when that client is stored locally, saves the visit and advances
 * the shared ProgressStatus.
 */
package com.jalrolia.web;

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

public class SyncServiceReceberVisitasAgendamento extends SyncService {

    public SyncServiceReceberVisitasAgendamento() {
        super("Agendamentos");
    }

    @Override
    protected Pair<String, Validacao> doInBackground(String... params) {
        super.doInBackground(params);

        Pair pair = null;
        Validacao validacao;

        try {

            pair = new Pair<>("receberVisitasAgendamento", sincronizar("receberLotesVisitasAgendamento", "receberVisitasAgendamento", "Agendamento de Visitas"));
        } catch (Exception e) {
            // Exceptions are logged and returned under the "doInBackGround" key rather than the
            // operation name.
            validacao = new Validacao(true, "Erro doInBackGround", e);
            Controller.gravaLogDeErros(validacao);
            pair = new Pair<>("doInBackGround", validacao);
        }

        return pair;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onProgressUpdate(ProgressStatus... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Pair<String, Validacao> result) {
        super.onPostExecute(result);
    }

    @Override
    protected Validacao processarLote(JSONObject json, ProgressStatus progress) throws JSONException {

        Validacao valida = null;

        final JSONArray ja = extrairFeedbackArray(json);

        // Publishes the current progress before any record is handled, so a batch with an empty
        // array still produces one update.
        publishProgress(progress);

        VisitasAgendamentoController visitasAgendamentoController = new VisitasAgendamentoController();

        for (int i = 0; i < ja.length(); i++) {

            final JSONObject jsonObject = ja.getJSONObject(i);

            VisitaAgendamento visitaAgendamento = gson.fromJson(jsonObject.toString(), VisitaAgendamento.class);

            // A missing visited flag defaults to false and a missing date to the current moment,
            // so every saved visit has both values.
            if(visitaAgendamento.getIsVisited() == null){
                visitaAgendamento.setIsVisited(false);
            }

            if (visitaAgendamento.getData() == null) {
                visitaAgendamento.setData(Calendar.getInstance().getTime());
            }

            // A new ClienteController is created for each record, and the lookup treats cliente_id
            // as a web-service id.
            ClienteController clienteController = new ClienteController();
            Cliente cliente = clienteController.getClienteByidWebService(jsonObject.getInt("cliente_id"));

            // When the client is not found, the visit is still saved without a client. Only a
            // failed save stops the batch.
            if (cliente != null) {
                visitaAgendamento.setCliente(cliente);
            }

            valida = visitasAgendamentoController.gravaVisitaAgendamento(visitaAgendamento);

            // The first save error ends the loop and becomes the result, while earlier visits stay
            // saved. An empty batch returns null.
            if (valida.getErro()) {
                break;

            }

            progress.setProgresso(progress.getProgresso() + 1);
            publishProgress(progress);

        }

        return valida;
    }
}
