/*
 * Downloads collection wallets in batches through the inherited sincronizar routine and stores
 * them locally. processarLote decodes each array element with Gson and saves it. It stops at the
 * first rejected record and advances the shared progress by one for each saved wallet.
 */
package com.jalrolia.services;

import android.util.Pair;

import com.jalrolia.controllers.CarteirasCobrancasController;
import com.jalrolia.controllers.Controller;
import com.jalrolia.model.CarteiraCobranca;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceberCarteirasCobrancasSync extends BackgroundSync {
    public ReceberCarteirasCobrancasSync() {
        super("Carteiras de Cobrança");
    }

    protected Pair<String, Validacao> execute() {
        Pair<String, Validacao> pair;
        // Exceptions escaping sincronizar are logged and returned under the key doInBackGround.
        try {
            pair = new Pair<>("receberCarteirasCobrancas", sincronizar("receberLotesCarteirasCobrancas", "receberCarteirasCobrancas", "Carteiras de Cobrancas"));
        } catch (Exception e) {
            Validacao v = new Validacao(true, "Erro doInBackGround", e);
            Controller.gravaLogDeErros(v);
            pair = new Pair<>("doInBackGround", v);
        }
        return pair;
    }

    @Override
    protected Validacao processarLote(JSONObject j, ProgressStatus progress) throws JSONException {
        // An empty batch array leaves this null, and null is returned.
        Validacao valida = null;
        JSONArray ja = extrairFeedbackArray(j);
        JSONObject jsonObject;
        CarteirasCobrancasController carteirasCobrancasController = new CarteirasCobrancasController();
        CarteiraCobranca carteira;

        for (int i = 0; i < ja.length(); i++) {
            jsonObject = ja.getJSONObject(i);
            carteira = gson.fromJson(jsonObject.toString(), CarteiraCobranca.class);
            valida = carteirasCobrancasController.gravaCarteirasCobrancas(carteira);
            // A rejected wallet stops the batch; its error is returned and the remaining elements
            // are not saved.
            if (valida.getErro())
                break;

            // Progress continues from the previous batches' total instead of restarting at each
            // batch.
            progress.setProgresso(progress.getProgresso() + 1);
            publishProgress(progress);
        }
        return valida;
    }
}
