/*
 * Receives product–supplier links in batches and saves them through ProdutoFornecedorController.
 * execute hands the remote names to the inherited sincronizar, and processarLote parses each entry
 * as a ProdutoFornecedor and stops at the first failed save.
 */
package com.jalrolia.services;

import android.util.Pair;

import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.ProdutoFornecedorController;
import com.jalrolia.model.Produto;
import com.jalrolia.model.ProdutoFornecedor;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceberProdutosFornecedoresSync extends BackgroundSync {

    public ReceberProdutosFornecedoresSync() {
        super("Fornecedor");
    }

    @Override
    protected Pair<String, Validacao> execute() {
        Pair pair;

        try {
            pair = new Pair("receberProdutosFornecedores", sincronizar("receberLotesProdutosFornecedores", "receberProdutosFornecedores", "Fornecedor"));
        } catch (Exception e) {
            Validacao v = new Validacao(true, "Erro doInBackGround", e);
            Controller.gravaLogDeErros(v);
            pair = new Pair("doInBackGround", v);
        }

        return pair;
    }


    @Override
    protected Validacao processarLote(JSONObject json, ProgressStatus progress) throws JSONException {
        Validacao valida = null;

        JSONArray ja = extrairFeedbackArray(json);


        ProdutoFornecedorController produtoFornecedorController = new ProdutoFornecedorController();
        for (int i = 0; i < ja.length(); i++) {
            JSONObject jsonObject = ja.getJSONObject(i);

            ProdutoFornecedor produtoFornecedor = gson.fromJson(jsonObject.toString(), ProdutoFornecedor.class);

            // The product is a new object that carries only the id from produto_id; no local
            // lookup is made before the link is saved.
            Produto produto = new Produto();
            produto.setId(jsonObject.getInt("produto_id"));
            produtoFornecedor.setProduto(produto);

            valida = produtoFornecedorController.gravar(produtoFornecedor);

            // On failure the loop stops; links already saved remain, and progress counts only the
            // successes.
            if (valida.getErro()) {
                break;
            } else {
                progress.setProgresso(progress.getProgresso() + 1);
                publishProgress(progress);
            }
        }


        // Null for an empty batch, otherwise the Validacao of the last save.
        return valida;
    }

}
