/*
 * Downloads client wallets in batches through the inherited sincronizar routine and stores them
 * locally. For each batch, processarLote decodes every array element with Gson and saves the
 * seller embedded in it before the wallet itself. The shared progress advances by one per stored
 * wallet.
 */
package com.jalrolia.services;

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

public class ReceberCarteirasClientesSync extends BackgroundSync {

    public ReceberCarteirasClientesSync() {
        super("Carteira de Clientes");
    }

    protected Pair<String, Validacao> execute() {
        Pair<String, Validacao> pair;
        // Exceptions escaping sincronizar are logged and returned under the key doInBackGround
        // rather than receberCarteirasClientes.
        try {
            pair = new Pair<>("receberCarteirasClientes", sincronizar("receberLotesCarteirasClientes", "receberCarteirasClientes", "Carteiras de Clientes"));
        } catch (Exception e) {
            Validacao v = new Validacao(true, "Erro doInBackGround", e);
            Controller.gravaLogDeErros(v);
            pair = new Pair<>("doInBackGround", v);
        }
        return pair;
    }

    @Override
    protected Validacao processarLote(JSONObject j, ProgressStatus progress) throws JSONException {
        // Stays null when the batch array is empty, so an empty batch returns null instead of a
        // Validacao.
        Validacao valida = null;

        JSONArray ja = extrairFeedbackArray(j);
        JSONObject jsonObject;
        CarteirasClientesController carteirasClientesController = new CarteirasClientesController();
        CarteiraClientes carteira;

        for (int i = 0; i < ja.length(); i++) {
            jsonObject = ja.getJSONObject(i);
            carteira = gson.fromJson(jsonObject.toString(), CarteiraClientes.class);

            Vendedor vendedor = carteira.getVendedor();
            VendedorController vc = new VendedorController();
            // The embedded seller is saved on its own before the wallet, and its result is not
            // checked.
            vc.gravaVendedor(vendedor);

            valida = carteirasClientesController.gravaCarteiraClientes(carteira);
            // The first wallet the controller rejects stops the batch; that error is returned and
            // the remaining items are not stored.
            if (valida.getErro())
                break;

            // Progress adds to the value left by earlier batches rather than using i, so the count
            // runs across all batches.
            progress.setProgresso(progress.getProgresso() + 1);

            publishProgress(progress);
        }
        return valida;
    }
}
