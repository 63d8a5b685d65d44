/*
 * Downloads client records in batches and stores them locally. execute passes the remote function
 * names and a label to the inherited sincronizar and pairs its result with a key. processarLote
 * turns one batch into Cliente objects, links each one's payment condition and price table by id,
 * reuses the local id of a client already stored under the same web-service id, and saves each
 * client. Progress accumulates across batches in the ProgressStatus passed in.
 */
package com.jalrolia.services;

import android.util.Pair;

import com.jalrolia.controllers.ClienteController;
import com.jalrolia.controllers.CondPagController;
import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.TabelaPrecoController;
import com.jalrolia.model.Cliente;
import com.jalrolia.model.CondPag;
import com.jalrolia.model.TabelaPreco;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceberClientesSync extends BackgroundSync {

    public ReceberClientesSync() {
        super("Clientes");
    }


    @Override
    protected Pair<String, Validacao> execute() {

        Pair pair;

        try {
            // An exception switches the key to "doInBackGround" and logs the error, so the key
            // tells a crash apart from a sync result.
            pair = new Pair("receberClientes", sincronizar("receberLotesClientes", "receberClientes", "cliente"));
        } catch (Exception e) {
            Validacao v = new Validacao(true, "Erro doInBackGround", e);
            Controller.gravaLogDeErros(v);
            pair = new Pair("doInBackGround", v);
        }

        return pair;
    }


    @Override
    protected Validacao processarLote(JSONObject json, ProgressStatus progress) throws JSONException {
        // Replaces the inherited gson so that "yyyy-MM-dd" dates parse; the field stays replaced
        // on this object after the call.
        gson = gsonb.setDateFormat("yyyy-MM-dd").create();

        Validacao valida = null;

        JSONArray ja = extrairFeedbackArray(json);

        ClienteController clienteController = new ClienteController();

        for (int i = 0; i < ja.length(); i++) {
            JSONObject jsonObject = ja.getJSONObject(i);
            Cliente cliente = gson.fromJson(jsonObject.toString(), Cliente.class);

            // getInt and getBoolean throw JSONException when a key is missing, which ends the
            // batch.
            cliente.setIdErp(jsonObject.getInt("idErp"));
            cliente.setAtivo(jsonObject.getBoolean("isAtivo"));
            cliente.setIdWebService(jsonObject.getInt("id"));


            if (!jsonObject.isNull("condicaoPagamento_id")) {
                CondPagController condPagController = new CondPagController();
                CondPag condPag = condPagController.getCondPagById(jsonObject.getInt("condicaoPagamento_id"));

                cliente.setCondPag(condPag);
            }

            if (!jsonObject.isNull("tabelaPreco_id")) {
                TabelaPrecoController tabelaPrecoController = new TabelaPrecoController();

                TabelaPreco tabelaPreco = tabelaPrecoController.getTabelaPrecoById(jsonObject.getInt("tabelaPreco_id"));
                cliente.setTabelaPreco(tabelaPreco);
            }

            Cliente cliAux = clienteController.getClienteByidWebService(cliente.getIdWebService());

            // With the stored local id copied over, the save carries the existing client's id
            // instead of a new one.
            if (cliAux != null) {
                cliente.setId(cliAux.getId());
            }

            cliente.converteHtmlEntities();

            valida = clienteController.gravaCliente(cliente, false);

            // Stops at the first failed save: with progress at 40 and the third client failing,
            // progress ends at 42 and the first two clients stay saved.
            if (valida.getErro()) {
                break;
            } else {
                progress.setProgresso(progress.getProgresso() + 1);
                publishProgress(progress);
            }
        }

        // Null for an empty batch, otherwise the Validacao of the last save attempted.
        return valida;
    }

}
