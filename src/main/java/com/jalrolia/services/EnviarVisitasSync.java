/*
 * Uploads every visit not yet marked as sent, one web-service call per visit, and saves each one
 * locally as sent with the server id from the reply. Each visit is serialized with Gson and gets
 * its related records added as ids. It is then posted with the device serial, and the reply is
 * checked before the local record changes. Progress is published once per visit. execute wraps the
 * upload in a pair keyed by the operation name.
 */
package com.jalrolia.services;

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

public class EnviarVisitasSync extends BackgroundSync {

    public EnviarVisitasSync() {
        super("Visitas");
    }

    public Validacao enviarVisitas() {
        VisitasController vc = new VisitasController();
        Validacao valida;
        try {

            // Only fields marked with @Expose are serialized; related records are added below as
            // plain ids instead of nested objects.
            Gson gs = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            List<Visita> lista = vc.getNotSended();

            if (lista != null) {
                ProgressStatus progress = new ProgressStatus("enviarVisitas", 0, lista.size(), "Iniciou o envio de Visitas");

                for (int i = 0; i < lista.size(); i++) {
                    Visita visita = lista.get(i);

                    JSONObject json = new JSONObject(gs.toJson(visita));

                    // The client is sent by its web-service id rather than its local id, and is
                    // always required; order and schedule ids are added only when present.
                    json.put("cliente_id", visita.getCliente().getIdWebService());

                    if (visita.getPedido() != null)
                        json.put("pedido_id", visita.getPedido().getId());

                    if (visita.getAgendamento() != null)
                        json.put("visita_agendamento_id", visita.getAgendamento().getId());

                    ws.addParam("serial", String.valueOf(chaveAcesso.getSerial()));
                    ws.addParam("json", json.toString());
                    ws.setFunction("enviarVisita");

                    String result = ws.call();

                    JSONObject j = new JSONObject(result);

                    valida = getValidacao(j);
                    // The first rejected reply ends the run and is returned; visits handled before
                    // it are already saved as sent, the rest stay unsent.
                    if (valida.erro) return valida;

                    j = extrairFeedback(j);

                    progress.setProgresso(i + 1);
                    publishProgress(progress);

                    visita.setIdWebService(j.getInt("id"));
                    visita.setSended(true);
                    vc.gravaVisita(visita);
                }

                // A max of 0 means getNotSended returned an empty list and the loop never ran;
                // with 3 visits, max is 3 and the success message is used.
                if (progress.getMax() == 0) {
                    valida = new Validacao(false, "Não há visitas pendentes", null);
                    publishProgress(progress);
                } else {
                    valida = new Validacao(false, "Visitas enviadas com sucesso!", null);
                    progress.setStatus("Visitas enviados com sucesso!");
                }
            } else {
                valida = new Validacao(false, "Não há visitas pendentes", null);
            }
        } catch (Exception e) {
            valida = new Validacao(true, "Erro enviar Visitas!", e);
            Controller.gravaLogDeErros(valida);
            // After logging, the failure is also reported to the server through setSucesso with 0;
            // if that report fails too, the returned message names the report failure instead.
            if (!setSucesso("enviarVisita", 0))
                valida = new Validacao(true, "Erro ao enviar aviso de fracasso ao servidor", null);
        }
        return valida;
    }

    /**
     * Exceptions escaping enviarVisitas are logged and returned under the key doInBackGround
     * instead of the operation name.
     */
    protected Pair<String, Validacao> execute() {
        Pair<String, Validacao> pair;
        try {
            pair = new Pair<>("enviarVisitas", enviarVisitas());
        } catch (Exception e) {
            Validacao v = new Validacao(true, "Erro doInBackGround", e);
            Controller.gravaLogDeErros(v);
            pair = new Pair<>("doInBackGround", v);
        }
        return pair;
    }

    @Override
    protected Validacao processarLote(JSONObject j, ProgressStatus progress) throws JSONException {
        return null;
    }
}
