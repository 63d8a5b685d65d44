/*
 * Retrieves states (Estado) from the web service and stores them locally through EstadoController.
 * receberEstados downloads the full list in one call and saves it item by item, publishing the
 * loop index as progress. execute runs the batched path through the inherited sincronizar, and
 * processarLote saves one batch's feedback array, adding its progress on top of earlier batches.
 * Either path stops at the first save that reports an error.
 */
package com.jalrolia.services;

import android.util.Pair;

import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.EstadoController;
import com.jalrolia.model.Estado;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceberEstadosSync extends BackgroundSync {

    public ReceberEstadosSync() {
        super("Estados");
    }

    public Validacao receberEstados() {
        Validacao valida = null;

        try {
            EstadoController estadoController = new EstadoController();

            ws.addParam("serial", String.valueOf(super.chaveAcesso.getSerial()));
            ws.addParam("senha", "senha");

            ws.setFunction("receberEstados");

            String result = ws.call();

            JSONArray ja = new JSONArray(result);

            // Progress runs from 0 to the array length; for example, 27 states give a maximum of
            // 27 and a progress of 27 after the last save.
            ProgressStatus progress = new ProgressStatus("receberEstados", 0, ja.length(), "Iniciou sincronização de Estados");

            publishProgress(progress);

            for (int i = 0; i < progress.getMax(); i++) {
                JSONObject j = ja.getJSONObject(i);

                Estado estado = gson.fromJson(j.toString(), Estado.class);
                estado.converteHtmlEntities();

                valida = estadoController.gravarEstado(estado);

                if (valida.getErro()) {
                    return valida;
                } else {
                    progress.setProgresso(i + 1);
                    publishProgress(progress);
                }
            }

            // Set after the loop but published only when the list was empty; otherwise the last
            // published status is still the initial one.
            progress.setStatus("Sincronizacao de estados concluída");

            if (progress.getMax() == 0) {
                // An empty list yields a non-error result rather than null.
                valida = new Validacao(false, "Não há estados pendentes", null);
                publishProgress(progress);
            }
        } catch (Exception e) {
            // Network, parsing and JSON errors are logged and returned as an error Validacao,
            // never thrown.
            valida = new Validacao(true, "Erro ao sincornizar estados!", e);
            Controller.gravaLogDeErros(valida);
        }

        return valida;
    }


    @Override
    protected Pair<String, Validacao> execute() {
        Pair pair;

        try {
            pair = new Pair("receberEstados", sincronizar("receberLotesEstados", "receberEstados", "estado"));
        } catch (Exception e) {
            Validacao v = new Validacao(true, "Erro doInBackGround", e);
            Controller.gravaLogDeErros(v);
            pair = new Pair("doInBackGround", v);
        }


        return pair;
    }


    @Override
    protected Validacao processarLote(JSONObject json, ProgressStatus progress) throws JSONException {
        Validacao valida = null;

        EstadoController estadoController = new EstadoController();

        JSONArray ja = extrairFeedbackArray(json);

        for (int i = 0; i < ja.length(); i++) {
            JSONObject jsonObject = ja.getJSONObject(i);

            Estado estado = gson.fromJson(jsonObject.toString(), Estado.class);
            // HTML entities in the state's fields are converted before saving, as receberEstados
            // also does.
            estado.converteHtmlEntities();

            valida = estadoController.gravarEstado(estado);

            // The failing save's Validacao is returned; states already saved in this batch remain
            // stored.
            if (valida.getErro()) {
                break;
            } else {
                progress.setProgresso(progress.getProgresso() + 1);
                publishProgress(progress);
            }
        }


        return valida;
    }
}
