/*
 * Fetches payment conditions from the web service and saves each one locally, either all at once
 * or in batches. receberCondPag makes a single call with serial and password parameters, parses
 * the whole reply as a JSON array and saves it item by item. execute delegates to the inherited
 * sincronizar, and processarLote saves one batch's feedback array. Both paths report through
 * publishProgress and stop at the first failed save.
 */
package com.jalrolia.services;

import android.util.Pair;

import com.jalrolia.controllers.CondPagController;
import com.jalrolia.controllers.Controller;
import com.jalrolia.model.CondPag;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceberCondPagSync extends BackgroundSync {

    public ReceberCondPagSync() {
        super("Condições de Pagamento");
    }


    public Validacao receberCondPag() {
        Validacao valida = null;

        try {
            CondPagController condPagController = new CondPagController();

            ws.addParam("serial", String.valueOf(super.chaveAcesso.getSerial()));
            ws.addParam("senha", "senha");

            ws.setFunction("receberCondPag");

            String result = ws.call();

            JSONArray ja = new JSONArray(result);

            // The array length becomes the progress maximum and also bounds the loop below.
            ProgressStatus progress = new ProgressStatus("receberCondPag", 0, ja.length(), "Iniciou sincronização de Condições de Pagamento");

            publishProgress(progress);

            for (int i = 0; i < progress.getMax(); i++) {
                JSONObject j = ja.getJSONObject(i);

                CondPag condPag = gson.fromJson(j.toString(), CondPag.class);
                condPag.converteHtmlEntities();

                valida = condPagController.gravaCondPag(condPag);

                if (valida.getErro()) {
                    // Returns early, so the completion status below is never set after a failure.
                    return valida;
                } else {
                    progress.setProgresso(i + 1);
                    publishProgress(progress);
                }
            }

            progress.setStatus("Sincronizacao de Condições de Pagamento concluída");

            // With an empty array valida is still null at this point; it becomes a non-error
            // "nothing pending" result, and only this case publishes the completion status.
            if (progress.getMax() == 0) {
                valida = new Validacao(false, "Não há Condições de Pagamento pendentes", null);
                publishProgress(progress);
            }
        } catch (Exception e) {
            // Any exception, including a reply that is not a JSON array, is logged and returned as
            // an error Validacao instead of being thrown.
            valida = new Validacao(true, "Erro ao sincornizar Condições de Pagamento!", e);
            Controller.gravaLogDeErros(valida);
        }


        return valida;
    }


    @Override
    protected Pair<String, Validacao> execute() {
        Pair pair;

        try {
            pair = new Pair("receberCondPag", sincronizar("receberLotesCondPag", "receberCondPag", "Condição de pagamento"));
        } catch (Exception e) {
            Validacao v = new Validacao(true, "Erro doInBackGround", e);
            Controller.gravaLogDeErros(v);
            // The "doInBackGround" key marks that sincronizar itself threw.
            pair = new Pair("doInBackGround", v);
        }


        return pair;
    }


    @Override
    protected Validacao processarLote(JSONObject json, ProgressStatus progress) throws JSONException {

        Validacao valida = null;

        JSONArray ja = extrairFeedbackArray(json);


        CondPagController condPagController = new CondPagController();

        for (int i = 0; i < ja.length(); i++) {
            JSONObject jsonObject = ja.getJSONObject(i);

            CondPag condPag = gson.fromJson(jsonObject.toString(), CondPag.class);
            condPag.converteHtmlEntities();

            valida = condPagController.gravaCondPag(condPag);

            if (valida.getErro()) {
                break;
            } else {
                // Progress adds to whatever earlier batches reached instead of using the loop
                // index as receberCondPag does.
                progress.setProgresso(progress.getProgresso() + 1);
                publishProgress(progress);
            }
        }


        // Null for an empty batch, otherwise the Validacao of the last save.
        return valida;
    }

}
