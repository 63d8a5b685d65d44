/*
 * Receives prices in batches and saves them together with their price tables. execute hands the
 * remote names to the inherited sincronizar. processarLote parses each entry as a Preco and
 * attaches the locally stored product found by produto_id. It then converts HTML entities in the
 * embedded TabelaPreco, marks that table active, and saves the price through PrecoController.
 */
package com.jalrolia.services;

import android.util.Pair;

import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.PrecoController;
import com.jalrolia.controllers.ProdutoController;
import com.jalrolia.controllers.TabelaPrecoController;
import com.jalrolia.model.Preco;
import com.jalrolia.model.Produto;
import com.jalrolia.model.TabelaPreco;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceberPrecosSync extends BackgroundSync {

    public ReceberPrecosSync() {
        super("Preços");
    }

    @Override
    protected Pair<String, Validacao> execute() {
        Pair pair;

        try {
            pair = new Pair("receberPrecos", sincronizar("receberLotesPrecos", "receberPrecos", "preco"));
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
        // Publishes the current count before the batch starts.
        publishProgress(progress);

        PrecoController precoController = new PrecoController();
        TabelaPrecoController tabelaPrecoController = new TabelaPrecoController();

        for (int i = 0; i < ja.length(); i++) {
            JSONObject jsonObject = ja.getJSONObject(i);

            Preco preco = gson.fromJson(jsonObject.toString(), Preco.class);

            ProdutoController pc = new ProdutoController();
            Produto produto = pc.getProdutoById(preco.getProduto_id());

            // A price whose product is not stored locally stops the batch with an error naming its
            // reference and produto_id; prices saved earlier stay stored.
            if (produto == null) {
                valida = new Validacao(true, "Produto não encontrado " + preco.getReferencia().toString() + " / " + preco.getProduto_id(), null);
                break;
            }

            preco.setProduto(produto);

            preco.getTabelaPreco().converteHtmlEntities();
            TabelaPreco tp = preco.getTabelaPreco();
            // The embedded table is marked active on every price before the save.
            tp.setIsAtivo(true);

            valida = precoController.gravaPreco(preco);

            // Stops at the first failed save without counting it.
            if (valida.getErro()) {
                break;
            } else {
                progress.setProgresso(progress.getProgresso() + 1);
                publishProgress(progress);
            }
        }


        // Null for an empty batch.
        return valida;
    }

}
