/*
 * Receives the product links of discount rules and persists them. execute delegates to the
 * inherited sincronizar and, if anything throws, logs a Validacao built from the exception and
 * returns it under the "doInBackGround" key. processarLote maps each JSON item of a batch to
 * RegraDescontoProduto, sets the rule and the product from their id fields and saves the items in
 * order, stopping at the first error.
 */
package com.jalrolia.services;

import android.util.Pair;

import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.RegrasDescontoProdutoController;
import com.jalrolia.model.Produto;
import com.jalrolia.model.RegraDesconto;
import com.jalrolia.model.RegraDescontoProduto;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceberRegrasDescontoProdutoSync extends BackgroundSync {

    public ReceberRegrasDescontoProdutoSync() {
        super("Regras de Desconto");
    }

    protected Pair<String, Validacao> execute() {
        Pair<String, Validacao> mensagem;
        Validacao valida;
        try {
            valida = sincronizar("receberLotesRegrasDescontoProdutos", "receberRegrasDescontoProdutos", "Regras de Desconto Produtos");
            mensagem = new Pair<>("receberLotesRegrasDescontoProdutos", valida);
        } catch (Exception e) {
            // The error flag is set true here, so the result reads as a failure even though the
            // exception was caught.
            valida = new Validacao(true, "Erro doInBackGround", e);
            Controller.gravaLogDeErros(valida);
            mensagem = new Pair<>("doInBackGround", valida);
        }
        return mensagem;
    }

    @Override
    protected Validacao processarLote(JSONObject jo, ProgressStatus status) throws JSONException {
        Validacao valida = null;
        JSONArray ja = extrairFeedbackArray(jo);
        RegrasDescontoProdutoController regrasDescontoController= new RegrasDescontoProdutoController();
        for (int j = 0; j < ja.length(); j++) {
            JSONObject joItem = ja.getJSONObject(j);
            // The item is turned back into text for Gson; the nested rule and product are then
            // overwritten by objects built from regraDesconto_id and produto_id.
            RegraDescontoProduto regraDesconto = gson.fromJson(joItem.toString(), RegraDescontoProduto.class);
            RegraDesconto rd = new RegraDesconto();
            rd.setId(joItem.getInt("regraDesconto_id"));
            regraDesconto.setRegraDesconto(rd);
            Produto produto = new Produto();
            produto.setId(joItem.getInt("produto_id"));
            regraDesconto.setProduto(produto);
            valida = regrasDescontoController.gravar(regraDesconto);
            // Example: in a batch of three where the second save fails, progress rises by one, the
            // second item's Validacao is returned and the third item is never read.
            if (valida.getErro()) break;
            status.setProgresso(status.getProgresso() + 1);
            publishProgress(status);
        }
        return valida;
    }
}
