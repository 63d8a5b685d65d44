/*
 * Receives price records in batches and saves each Preco tied to its local product and its price
 * table. doInBackground passes this data set's names to the inherited sincronizar and returns the
 * Validacao under "receberPrecos", or a logged error under "doInBackGround". processarLote
 * resolves and saves one batch, stopping at the first missing product or failed save.
 */
package com.jalrolia.web;

import android.util.Pair;

import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.PrecoController;
import com.jalrolia.controllers.ProdutoController;
import com.jalrolia.model.Preco;
import com.jalrolia.model.Produto;
import com.jalrolia.model.TabelaPreco;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncServiceReceberPrecos extends SyncService {

    public SyncServiceReceberPrecos() {
        super("Preços");
    }

    @Override
    protected Pair<String, Validacao> doInBackground(String... params) {
        super.doInBackground(params);

        try {
            return new Pair<String, Validacao>("receberPrecos", sincronizar("receberLotesPrecos", "receberPrecos", "preco"));

        } catch (Exception e) {
            Validacao valida = new Validacao(true, "Erro doInBackGround", e);
            Controller.gravaLogDeErros(valida);
            return new Pair<String, Validacao>("doInBackGround", valida);
        }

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
    protected Validacao processarLote(JSONObject json, ProgressStatus progress) throws JSONException {

        Validacao valida = null;

        // pulicar status inicial
        JSONArray ja = extrairFeedbackArray(json);
        // Publishes the incoming progress once, before the records are handled.
        publishProgress(progress);
        PrecoController precoController = new PrecoController();

        for (int i = 0; i < ja.length(); i++) {
            JSONObject jsonObject = ja.getJSONObject(i);
            Preco preco = gson.fromJson(jsonObject.toString(), Preco.class);

            ProdutoController pc = new ProdutoController();
            Produto produto = pc.getProdutoById(preco.getProduto_id());
            // A price whose produto_id has no local product ends the batch with an error Validacao
            // naming the price's reference and that product id, and no further prices of the batch
            // are handled.
            if (produto == null) {
                valida = new Validacao(true, "Produto não encontrado " + preco.getReferencia().toString() + " / " + preco.getProduto_id(), null);
                break;
            }
            preco.setProduto(produto);
            // The embedded price table has its HTML entities converted and is marked active before
            // the price is saved with it.
            preco.getTabelaPreco().converteHtmlEntities();
            TabelaPreco tp = preco.getTabelaPreco();
            tp.setIsAtivo(true);
            valida = precoController.gravaPreco(preco);

            // A failed save stops the loop before the count, so progress covers only saved prices.
            if (valida.getErro()) {
                break;
            }
            progress.setProgresso(progress.getProgresso() + 1);
            publishProgress(progress);
        }

        // Null when the batch array is empty.
        return valida;
    }
}
