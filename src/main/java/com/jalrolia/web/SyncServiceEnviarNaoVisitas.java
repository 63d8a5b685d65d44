/*
 * Uploads pending NaoVisita records to the web service with one request each, stores the id the
 * server returns and marks each record as sent. enviarNaoVisitas stops at the first server error.
 * Records before that point stay sent and later ones stay pending. doInBackground runs it and
 * labels the outcome.
 */
package com.jalrolia.web;

import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.NaoVisitasController;
import com.jalrolia.model.NaoVisita;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncServiceEnviarNaoVisitas extends SyncService {

    public Validacao enviarNaoVisitas() {
        final NaoVisitasController vc = new NaoVisitasController();
        Validacao valida;
        try {
            // Only @Expose fields are written. No date format is set here, so Gson's default
            // applies.
            final Gson gs = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            final List<NaoVisita> lista = vc.getNotSended();
            if (lista != null) {
                final ProgressStatus progress = new ProgressStatus("enviarNaoVisitas", 0, lista.size(), "Iniciou o envio de Não Visitas");
                // Example: with three records where the second is rejected, the first is saved as
                // sent with its server id, the server's error is returned, and the third is never
                // sent.
                for (int i = 0; i < lista.size(); i++) {
                    NaoVisita naoVisita = lista.get(i);
                    final JSONObject json = new JSONObject(gs.toJson(naoVisita));

                    // A null client throws here, and the outer catch turns that into an error. The
                    // schedule link is sent by its local id, not by a server id.
                    json.put("cliente_id", naoVisita.getCliente().getIdWebService());
                    if (naoVisita.getAgendamento() != null)
                        json.put("visita_agendamento_id", naoVisita.getAgendamento().getId());


                    // Each request carries the access key serial and the record as JSON, and calls
                    // enviarNaoVisita.
                    ws.addParam("serial", String.valueOf(chaveAcesso.getSerial()));
                    ws.addParam("json", json.toString());
                    ws.setFunction("enviarNaoVisita");
                    String result = ws.call();
                    JSONObject j = new JSONObject(result);
                    valida = getValidacao(j);
                    if (valida.erro) {
                        return valida;
                    } else {
                        // The feedback must hold an integer id, which becomes the record's server
                        // id. Progress is published before the record is saved.
                        j = extrairFeedback(j);
                        progress.setProgresso(i + 1);
                        publishProgress(progress);
                        naoVisita.setIdWebService(j.getInt("id"));
                        naoVisita.setSended(true);
                        vc.gravaNaoVisita(naoVisita);

                    }
                }
                // Zero max means the pending list was empty. The message is the same one used for
                // a null list.
                if (progress.getMax() == 0) {
                    valida = new Validacao(false, "Não há não visitas pendentes", null);
                    publishProgress(progress);

                } else {
                    valida = new Validacao(false, "Não Visitas enviadas com sucesso!", null);
                    progress.setStatus("Não Visitas enviados com sucesso!");
                }
            } else valida = new Validacao(false, "Não há não visitas pendentes", null);
        } catch (Exception e) {
            // A malformed reply or a missing id also lands here. It is logged and returned as an
            // error.
            valida = new Validacao(true, "Erro enviar Não Visitas!", e);
            Controller.gravaLogDeErros(valida);
        }
        return valida;
    }

    public SyncServiceEnviarNaoVisitas() {
        super("Não Visitas");
    }

    /**
     * Labels the outcome enviarNaoVisitas. A failure escaping that method, such as creating the
     * controller, is labeled doInBackGround.
     */
    @Override
    protected Pair<String, Validacao> doInBackground(String... params) {
        super.doInBackground(params);
        Pair<String, Validacao> pair;
        try {
            pair = new Pair<>("enviarNaoVisitas", enviarNaoVisitas());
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
     * Returns null. This service sends through enviarNaoVisitas.
     */
    @Override
    protected Validacao processarLote(JSONObject json, ProgressStatus progress) throws JSONException {
        return null;
    }
}
