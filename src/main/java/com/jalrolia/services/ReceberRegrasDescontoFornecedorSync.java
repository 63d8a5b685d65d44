/*
 * Turns each batch of JSON results into RegraDescontoFornecedor records and stores each one.
 * processarLote maps each object to a rule, sets a RegraDesconto carrying only regraDesconto_id,
 * and sets fornecedorId read as an int. It then stores the rule and adds one to the shared
 * progress. execute wraps the inherited sincronizar result, or any exception, in a Pair.
 */
package com.jalrolia.services;

import android.util.Pair;

import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.RegrasDescontoFornecedorController;
import com.jalrolia.model.RegraDesconto;
import com.jalrolia.model.RegraDescontoFornecedor;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceberRegrasDescontoFornecedorSync extends BackgroundSync {

    public ReceberRegrasDescontoFornecedorSync() {
        // This label matches the ones used by the state and product-group rule syncs.
        super("Regras de Desconto");
    }

    protected Pair<String, Validacao> execute() {
        try {
            return new Pair<>("receberLotesRegrasDescontoFornecedores", sincronizar("receberLotesRegrasDescontoFornecedores", "receberRegrasDescontoFornecedores", "Regras de Desconto Fornecedores"));
        } catch (Exception e) {
            Validacao v = new Validacao(true, "Erro doInBackGround", e);
            Controller.gravaLogDeErros(v);
            return new Pair<>("doInBackGround", v);
        }
    }

    @Override
    protected Validacao processarLote(JSONObject jObjResult, ProgressStatus progresso) throws JSONException {
        Validacao valida = null;
        JSONArray ja = extrairFeedbackArray(jObjResult);

        RegrasDescontoFornecedorController regrasDescontoController = new RegrasDescontoFornecedorController();
        for (int i = 0; i < ja.length(); i++) {
            JSONObject jsonObject = ja.getJSONObject(i);
            RegraDescontoFornecedor regraDesconto = gson.fromJson(jsonObject.toString(), RegraDescontoFornecedor.class);
            RegraDesconto rd = new RegraDesconto();
            rd.setId(jsonObject.getInt("regraDesconto_id"));
            regraDesconto.setRegraDesconto(rd);
            // getInt throws JSONException for a missing or non-numeric fornecedorId, which leaves
            // processarLote and stops the rest of the batch.
            regraDesconto.setFornecedorId(jsonObject.getInt("fornecedorId"));
            valida = regrasDescontoController.gravar(regraDesconto);
            // On a failed save the loop ends and that Validacao is returned without counting the
            // item.
            if (valida.getErro()) {
                break;
            }
            progresso.setProgresso(progresso.getProgresso() + 1);
            publishProgress(progresso);
        }
        return valida;
    }
}
