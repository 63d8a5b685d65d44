/*
 * Receives CarteiraClientes records from the web service and stores each one locally together with
 * its Vendedor. doInBackground hands the transfer to the inherited sincronizar, passing the
 * function names and a label. processarLote handles one JSON reply at a time, saving each entry
 * and advancing the progress object it is given.
 */
package com.jalrolia.web;

import android.util.Pair;

import com.jalrolia.controllers.CarteirasClientesController;
import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.VendedorController;
import com.jalrolia.model.CarteiraClientes;
import com.jalrolia.model.Vendedor;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncServiceReceberCarteirasClientes extends SyncService {
    public SyncServiceReceberCarteirasClientes() {
        super("Carteira de Clientes");
    }

    /**
     * Labels the result receberCarteirasClientes. Failures escaping sincronizar are logged and
     * labeled doInBackGround.
     */
    @Override
    protected Pair<String, Validacao> doInBackground(String... params) {
        super.doInBackground(params);
        Pair<String, Validacao> pair;
        try {
            pair = new Pair<>("receberCarteirasClientes", sincronizar("receberLotesCarteirasClientes", "receberCarteirasClientes", "Carteiras de Clientes")
            );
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
     * Returns the Validacao of the last saved entry, null when the array is empty, or the first
     * error, which stops the loop.
     */
    @Override
    protected Validacao processarLote(JSONObject json, ProgressStatus progress) throws JSONException {
        Validacao valida = null;
        final JSONArray ja = extrairFeedbackArray(json);
        final CarteirasClientesController carteirasClientesController = new CarteirasClientesController();
        for (int i = 0; i < ja.length(); i++) {
            final JSONObject jsonObject = ja.getJSONObject(i);
            // Parsed with the gson inherited from SyncService.
            final CarteiraClientes carteira = gson.fromJson(jsonObject.toString(), CarteiraClientes.class);
            final Vendedor vendedor = carteira.getVendedor();
            final VendedorController vc = new VendedorController();
            // The Vendedor is saved before the CarteiraClientes that refers to it.
            vc.gravaVendedor(vendedor);
            valida = carteirasClientesController.gravaCarteiraClientes(carteira);
            if (valida.getErro()) break;
            // Progress grows from its current value, so counts add up across replies handled with
            // the same progress object.
            progress.setProgresso(progress.getProgresso() + 1);
            publishProgress(progress);
        }
        return valida;
    }
}
