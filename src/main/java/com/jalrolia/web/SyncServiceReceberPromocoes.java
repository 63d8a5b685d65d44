/*
 * Receives promotion booklets in batches and saves each CadernoPromocao with its product entries
 * linked to local products. doInBackground passes this data set's names to the inherited
 * sincronizar and returns the Validacao under "receberPromocoes", or a logged error under
 * "doInBackGround". processarLote handles one batch and ends at the first failed save.
 */
package com.jalrolia.web;

import android.util.Pair;

import com.jalrolia.controllers.CadernosPromocoesController;
import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.ProdutoController;
import com.jalrolia.model.CadernoPromocao;
import com.jalrolia.model.CadernoPromocaoProduto;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncServiceReceberPromocoes extends SyncService {

    public SyncServiceReceberPromocoes() {
        super("Promoções");
    }

    @Override
    protected Pair<String, Validacao> doInBackground(String... params) {
        super.doInBackground(params);

        try {
            return new Pair<String, Validacao>("receberPromocoes", sincronizar("receberLotesPromocoes", "receberPromocoes", "Promoções"));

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

        JSONArray ja = extrairFeedbackArray(json);

        CadernosPromocoesController cadernosPromocoesController = new CadernosPromocoesController();
        for (int i = 0; i < ja.length(); i++) {
            JSONObject jsonObject = ja.getJSONObject(i);
            CadernoPromocao cadernoPromocao = gson.fromJson(jsonObject.toString(), CadernoPromocao.class);
            ProdutoController produtoController = new ProdutoController();
            // Each entry gets its local product, looked up by produto_id, and a back reference to
            // its booklet, so entries and booklet are linked before gravaCadernoPromocao writes
            // them.
            for (CadernoPromocaoProduto cadernoPromocaoProduto : cadernoPromocao.getCadernoPromocaoProdutos()) {
                cadernoPromocaoProduto.setProduto(produtoController.getProdutoById(cadernoPromocaoProduto.getProduto_id()));
                cadernoPromocaoProduto.setCadernoPromocao(cadernoPromocao);
            }

            valida = cadernosPromocoesController.gravaCadernoPromocao(cadernoPromocao);
            // No progress is published before the first booklet; each saved booklet adds one and
            // publishes, and a failed save stops the loop uncounted.
            if (valida.getErro()) {
                break;
            }
            progress.setProgresso(progress.getProgresso() + 1);
            publishProgress(progress);
        }

        // Null when the batch array is empty; otherwise the last save result.
        return valida;
    }
}
