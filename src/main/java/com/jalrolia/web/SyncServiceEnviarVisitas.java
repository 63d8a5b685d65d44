/*
 * Uploads pending visits to the web service with one request each, stores the id the server
 * assigns and marks each visit as sent. enviarVisitas stops at the first server error, so earlier
 * visits stay sent and later ones stay pending. When an exception occurs it also reports the
 * failure to the server through setSucesso. doInBackground runs the upload and labels the result.
 */
package com.jalrolia.web;

import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.VisitasController;
import com.jalrolia.model.Visita;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncServiceEnviarVisitas extends SyncService {

    public Validacao enviarVisitas() {

        final VisitasController vc = new VisitasController();
        Validacao valida;
        try {
            // Only @Expose fields are written, with Gson's default date format.
            final Gson gs = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            final List<Visita> lista = vc.getNotSended();
            if (lista != null) {
                final ProgressStatus progress = new ProgressStatus("enviarVisitas", 0, lista.size(), "Iniciou o envio de Visitas");
                for (int i = 0; i < lista.size(); i++) {
                    Visita visita = lista.get(i);
                    final JSONObject json = new JSONObject(gs.toJson(visita));

                    // A null client throws into the catch below. Order and schedule are optional
                    // and are sent by their local ids.
                    json.put("cliente_id", visita.getCliente().getIdWebService());
                    if (visita.getPedido() != null)
                        json.put("pedido_id", visita.getPedido().getId());
                    if (visita.getAgendamento() != null)
                        json.put("visita_agendamento_id", visita.getAgendamento().getId());


                    // Each request carries the access key serial and the visit JSON, and calls
                    // enviarVisita.
                    ws.addParam("serial", String.valueOf(chaveAcesso.getSerial()));
                    ws.addParam("json", json.toString());
                    ws.setFunction("enviarVisita");
                    String result = ws.call();
                    JSONObject j = new JSONObject(result);
                    valida = getValidacao(j);
                    // A server-reported error is returned as it is, and no failure notice is sent
                    // to the server.
                    if (valida.erro) {
                        return valida;
                    } else {
                        // The feedback must contain an integer id. Progress is published before
                        // the visit is saved with that id.
                        j = extrairFeedback(j);
                        progress.setProgresso(i + 1);
                        publishProgress(progress);
                        visita.setIdWebService(j.getInt("id"));
                        visita.setSended(true);
                        vc.gravaVisita(visita);

                    }
                }
                // Zero max means the pending list was empty. The message matches the one for a
                // null list.
                if (progress.getMax() == 0) {
                    valida = new Validacao(false, "Não há visitas pendentes", null);
                    publishProgress(progress);
                } else {
                    valida = new Validacao(false, "Visitas enviadas com sucesso!", null);
                    progress.setStatus("Visitas enviados com sucesso!");
                }
            } else valida = new Validacao(false, "Não há visitas pendentes", null);
        } catch (Exception e) {
            valida = new Validacao(true, "Erro enviar Visitas!", e);
            Controller.gravaLogDeErros(valida);
            // The original error is logged first. If the notice to the server then fails, the
            // returned Validacao is replaced by one about the notice, while the log still holds
            // the first error.
            if (!setSucesso("enviarVisita", 0)) {
                valida = new Validacao(true, "Erro ao enviar aviso de fracasso ao servidor", null);
            }
        }
        return valida;
    }

    public SyncServiceEnviarVisitas() {
        super("Visitas");
    }

    /**
     * Labels the outcome enviarVisitas. Failures escaping that method, such as creating the
     * controller, are labeled doInBackGround.
     */
    @Override
    protected Pair<String, Validacao> doInBackground(String... params) {
        super.doInBackground(params);
        Pair<String, Validacao> pair;
        try {
            pair = new Pair<>("enviarVisitas", enviarVisitas());
        } catch (Exception e) {
            final Validacao v = new Validacao(true, "Erro doInBackGround", e);
            Controller.gravaLogDeErros(v);
            pair = new Pair<>("doInBackGround", v);
        }
        return pair;
    }


    /**
     * Lifecycle overrides that only delegate to SyncService.
     */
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


    /**
     * Returns null. Visits are sent through enviarVisitas.
     */
    @Override
    protected Validacao processarLote(JSONObject json, ProgressStatus progress) throws JSONException {
        return null;
    }
}
