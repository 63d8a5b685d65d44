/*
 * Receives price tables in batches and saves each TabelaPreco, attached to its local promotion
 * booklet when the server names one. doInBackground passes this data set's names to the inherited
 * sincronizar and returns the Validacao under "receberTabelasPrecos", or a logged error under
 * "doInBackGround". processarLote handles one batch and stops at the first failed save.
 */
package com.jalrolia.web;

import android.util.Pair;

import com.jalrolia.controllers.CadernosPromocoesController;
import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.TabelaPrecoController;
import com.jalrolia.model.TabelaPreco;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncServiceReceberTabelasPrecos extends SyncService {

    public SyncServiceReceberTabelasPrecos() {
        super("Tabelas de Preços");
    }

    @Override
    protected Pair<String, Validacao> doInBackground(String... params) {
        super.doInBackground(params);

        try {
            return new Pair<String, Validacao>("receberTabelasPrecos", sincronizar("receberLotesTabelasPrecos", "receberTabelasPrecos", "Tabelas de Preços"));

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

        TabelaPrecoController tabelaPrecoController = new TabelaPrecoController();
        for (int i = 0; i < ja.length(); i++) {
            JSONObject jsonObject = ja.getJSONObject(i);
            TabelaPreco tabelaPreco = gson.fromJson(jsonObject.toString(), TabelaPreco.class);
            // A present, non-null caderno_promocao_id is resolved to the local booklet. Otherwise
            // the booklet is set to null explicitly, replacing whatever deserialization left in
            // that field.
            if (jsonObject.has("caderno_promocao_id") && !jsonObject.isNull("caderno_promocao_id"))
                tabelaPreco.setCadernoPromocao(new CadernosPromocoesController()
                        .getCadernoPromocaoById(jsonObject.getInt("caderno_promocao_id")));
            else
                tabelaPreco.setCadernoPromocao(null);

            valida = tabelaPrecoController.gravaTabPreco(tabelaPreco);
            // Progress counts only saved tables, and the failing Validacao is returned as is.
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
