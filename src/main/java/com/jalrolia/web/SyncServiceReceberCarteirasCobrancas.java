/*
 * Downloads collection wallets (CarteiraCobranca) in batches and saves them locally.
 * doInBackground passes the batch function, the item function and a label to the inherited
 * sincronizar. processarLote maps each element of the batch's feedback array with gson, saves it
 * through CarteirasCobrancasController and bumps the shared progress counter. No step that clears
 * stored rows is overridden here.
 */
package com.jalrolia.web;

import android.util.Pair;

import com.jalrolia.controllers.CarteirasCobrancasController;
import com.jalrolia.controllers.Controller;
import com.jalrolia.model.CarteiraCobranca;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncServiceReceberCarteirasCobrancas extends SyncService {

    public SyncServiceReceberCarteirasCobrancas() {
        super("Carteiras de Cobrança");
    }

    @Override
    protected Pair<String, Validacao> doInBackground(String... params) {
        super.doInBackground(params);
        Pair<String, Validacao> pair;
        try {
            Validacao valida = sincronizar("receberLotesCarteirasCobrancas", "receberCarteirasCobrancas",
                    "Carteiras de Cobrancas");
            pair = new Pair<String, Validacao>("receberCarteirasCobrancas", valida);
        } catch (Exception e) {
            // On any exception the result becomes a logged error Validacao keyed "doInBackGround".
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
    protected Validacao processarLote(JSONObject json, ProgressStatus progress) throws JSONException {
        // Returned as null when the feedback array is empty.
        Validacao valida = null;
        JSONObject jsonObject;
        JSONArray ja = extrairFeedbackArray(json);
        CarteirasCobrancasController carteirasCobrancasController = new CarteirasCobrancasController();
        for (int i = 0; i < ja.length(); i++) {
            jsonObject = ja.getJSONObject(i);

            CarteiraCobranca carteira = gson.fromJson(jsonObject.toString(), CarteiraCobranca.class);
            valida = carteirasCobrancasController.gravaCarteirasCobrancas(carteira);

            // The first failed save ends the batch with that error, and the failing record is not
            // counted.
            if (valida.getErro()) {
                break;
            }
            // Adds one to whatever value the passed-in progress already holds. A counter that
            // arrives at 50 reads 53 after three saves here.
            progress.setProgresso(progress.getProgresso() + 1);
            publishProgress(progress);
        }
        return valida;
    }

}
