/*
 * Replaces the stored seller-wallet records with the ones downloaded in batches through the
 * inherited sincronizar routine. antesDeProcessar deletes every existing record after the
 * inherited step. processarLote then decodes each array element with Gson, saves it, and advances
 * the shared progress by one per saved record.
 */
package com.jalrolia.services;

import android.util.Pair;

import com.jalrolia.controllers.CarteirasClientesVendedorController;
import com.jalrolia.controllers.Controller;
import com.jalrolia.model.CarteiraClientesVendedor;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceberCarteirasClientesVendedorSync extends BackgroundSync {
    public ReceberCarteirasClientesVendedorSync() {
        super("Permissões Vendedor");
    }

    protected Pair<String, Validacao> execute() {
        Pair<String, Validacao> pair;
        try {
            // Exceptions escaping sincronizar are logged and returned under the key doInBackGround
            // instead of the operation name.
            pair = new Pair<>("receberCarteirasClientesVendedor", sincronizar("receberLotesCarteirasClientesVendedor", "receberCarteirasClientesVendedor", "Carteiras de Clientes do Vendedor"));
        } catch (Exception e) {
            Validacao v = new Validacao(true, "Erro doInBackGround", e);
            Controller.gravaLogDeErros(v);
            pair = new Pair<>("doInBackGround", v);
        }
        return pair;
    }

    @Override
    protected void antesDeProcessar() {
        super.antesDeProcessar();
        // Every stored seller-wallet record is deleted here, so records saved later by
        // processarLote form the whole set instead of merging with older ones.
        CarteirasClientesVendedorController carteirasClientesVendedorController = new CarteirasClientesVendedorController();
        carteirasClientesVendedorController.destroyAll();
    }

    @Override
    protected Validacao processarLote(JSONObject j, ProgressStatus progress) throws JSONException {
        // Remains null if the batch array is empty, which is what the method returns in that case.
        Validacao valida = null;
        JSONArray ja = extrairFeedbackArray(j);
        JSONObject jsonObject;
        CarteirasClientesVendedorController carteirasClientesVendedorController = new CarteirasClientesVendedorController();
        CarteiraClientesVendedor carteiraClientesVendedor;

        for (int i = 0; i < ja.length(); i++) {
            jsonObject = ja.getJSONObject(i);
            carteiraClientesVendedor = gson.fromJson(jsonObject.toString(), CarteiraClientesVendedor.class);
            valida = carteirasClientesVendedorController.gravaCarteiraClientesVendedor(carteiraClientesVendedor);
            // The first record the controller rejects ends the batch; its error is returned and
            // later records in the array are skipped.
            if (valida.getErro())
                break;

            // Progress is cumulative across batches, adding one to whatever earlier batches
            // reached.
            progress.setProgresso(progress.getProgresso() + 1);

            publishProgress(progress);
        }
        return valida;
    }
}
