/*
 * Downloads the seller's customer wallets from the web service in batches and stores them on the
 * device. doInBackground passes a batch function name, an item function name and a label to the
 * inherited sincronizar. antesDeProcessar empties the local table. processarLote turns each
 * batch's feedback array into CarteiraClientesVendedor objects, saves them one by one and advances
 * the shared ProgressStatus. The result is paired with a key naming the step, so the caller can
 * tell which call produced it.
 */
package com.jalrolia.web;

import android.util.Pair;

import com.jalrolia.controllers.CarteirasClientesVendedorController;
import com.jalrolia.controllers.Controller;
import com.jalrolia.model.CarteiraClientesVendedor;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncServiceReceberCarteirasClientesVendedor extends SyncService {

    public SyncServiceReceberCarteirasClientesVendedor() {
        super("Permissões Vendedor");
    }

    @Override
    protected Pair<String, Validacao> doInBackground(String... params) {
        super.doInBackground(params);
        Pair<String, Validacao> pair;
        try {
            Validacao valida = sincronizar("receberLotesCarteirasClientesVendedor", "receberCarteirasClientesVendedor", "Carteiras de Clientes do Vendedor");
            pair = new Pair<String, Validacao>("receberCarteirasClientesVendedor", valida);
        } catch (Exception e) {
            // Any exception, parse failures included, becomes an error Validacao that is logged
            // and keyed "doInBackGround" instead of the service name.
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
    protected void antesDeProcessar() {
        super.antesDeProcessar();
        CarteirasClientesVendedorController carteirasClientesVendedorController = new CarteirasClientesVendedorController();
        // destroyAll removes every stored wallet row, so the records saved afterwards by
        // processarLote replace the previous set instead of adding to it.
        carteirasClientesVendedorController.destroyAll();
    }

    @Override
    protected Validacao processarLote(JSONObject json, ProgressStatus progress) throws JSONException {
        // Stays null when the feedback array has no elements, so an empty batch returns null
        // rather than a Validacao.
        Validacao valida = null;
        JSONObject jsonObject;
        JSONArray ja = extrairFeedbackArray(json);
        CarteirasClientesVendedorController carteirasClientesVendedorController = new CarteirasClientesVendedorController();
        for (int i = 0; i < ja.length(); i++) {
            jsonObject = ja.getJSONObject(i);

            CarteiraClientesVendedor carteiraClientesVendedor = gson.fromJson(jsonObject.toString(), CarteiraClientesVendedor.class);
            valida = carteirasClientesVendedorController.gravaCarteiraClientesVendedor(carteiraClientesVendedor);

            // Stops at the first failed save and returns its error. The failing record is not
            // counted in progress, and the records saved before it stay saved.
            if (valida.getErro())
                break;

            progress.setProgresso(progress.getProgresso() + 1);
            publishProgress(progress);
        }

        return valida;
    }

}
