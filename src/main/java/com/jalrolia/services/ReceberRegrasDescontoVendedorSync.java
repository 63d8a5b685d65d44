/*
 * Receives the seller links of discount rules and saves them locally. execute calls the inherited
 * sincronizar with this entity's names and wraps the result, or a logged error from any exception,
 * in a keyed pair. processarLote maps each JSON item to RegraDescontoVendedor, attaches the seller
 * and then the rule as objects carrying only their ids, saves the item and advances the shared
 * progress.
 */
package com.jalrolia.services;

import android.util.Pair;

import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.RegrasDescontoVendedorController;
import com.jalrolia.model.RegraDesconto;
import com.jalrolia.model.RegraDescontoVendedor;
import com.jalrolia.model.Vendedor;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceberRegrasDescontoVendedorSync extends BackgroundSync {

    public ReceberRegrasDescontoVendedorSync() {
        super("Regras de Desconto");
    }

    protected Pair<String,Validacao> execute() {
        Pair<String,Validacao> mensagem;
        Validacao valida;
        try{

            // On success the key is "receberLotesRegrasDescontoVendedores"; on failure it becomes
            // "doInBackGround".
            valida = sincronizar("receberLotesRegrasDescontoVendedores", "receberRegrasDescontoVendedores", "Regras de Desconto Vendedor");
            mensagem = new Pair<>("receberLotesRegrasDescontoVendedores",valida);
        }
        catch (Exception e){
            valida = new Validacao(true,"Erro doInBackGround",e);
            Controller.gravaLogDeErros(valida);
            mensagem = new Pair<>("doInBackGround", valida);
        }
        return mensagem;
    }

    @Override
    protected Validacao processarLote(JSONObject jo, ProgressStatus status) throws JSONException {
        // Null is returned if the batch is empty; otherwise this holds the last save result.
        Validacao valida = null;
        JSONArray ja = extrairFeedbackArray(jo);
        RegrasDescontoVendedorController regrasDescontoController = new RegrasDescontoVendedorController();
        for (int j = 0; j < ja.length(); j++) {
            JSONObject joItem = ja.getJSONObject(j);
            RegraDescontoVendedor regraDesconto = gson.fromJson(joItem.toString(), RegraDescontoVendedor.class);
            // The seller is set before the rule, but both are id-only objects built from
            // vendedor_id and regraDesconto_id, so the order has no effect on what is saved.
            Vendedor vendedor = new Vendedor();
            vendedor.setId(joItem.getInt("vendedor_id"));
            regraDesconto.setVendedor(vendedor);
            RegraDesconto rg = new RegraDesconto();
            rg.setId(joItem.getInt("regraDesconto_id"));
            regraDesconto.setRegraDesconto(rg);
            valida = regrasDescontoController.gravar(regraDesconto);
            // The first save error ends the loop and is returned; saved items before it are not
            // rolled back, and progress skips the failed item.
            if (valida.getErro()) break;
            status.setProgresso(status.getProgresso() + 1);
            publishProgress(status);
        }
        return valida;
    }
}
