/*
 * Receives products in batches and stores each with its group, subgroup and unit of measure.
 * doInBackground passes this data set's names to the inherited sincronizar and returns the
 * Validacao under "receberProdutos", or a logged error under "doInBackGround". processarLote
 * parses each product, sets its registration date from created_at, saves the related records first
 * and then the product, and ends the batch at the first failed save.
 */
package com.jalrolia.web;

import android.util.Pair;

import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.GrupoController;
import com.jalrolia.controllers.ProdutoController;
import com.jalrolia.controllers.SubGrupoController;
import com.jalrolia.controllers.UnidadeMedidaController;
import com.jalrolia.model.Produto;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncServiceReceberProdutos extends SyncService {

    public SyncServiceReceberProdutos() {
        super("Produtos");
    }

    @Override
    protected Pair<String, Validacao> doInBackground(String... params) {
        super.doInBackground(params);

        try {
            return new Pair<String, Validacao>("receberProdutos", sincronizar("receberLotesProdutos", "receberProdutos", "produto"));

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
        publishProgress(progress);

        ProdutoController pc = new ProdutoController();
        GrupoController gc = new GrupoController();
        UnidadeMedidaController unc = new UnidadeMedidaController();
        SubGrupoController sgc = new SubGrupoController();

        for (int i = 0; i < ja.length(); i++) {
            JSONObject jsonObject = ja.getJSONObject(i);

            Produto produto = gson.fromJson(jsonObject.toString(), Produto.class);
            // created_at is parsed as a date and time joined by a literal 'T'. A value in another
            // form is logged and leaves the registration date null instead of failing the product.
            // A missing created_at key throws JSONException from getString.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", new Locale("pt", "BR"));
            Date data = null;
            try {
                data = dateFormat.parse(jsonObject.getString("created_at"));
            } catch (ParseException e) {
                DebugUtil.log(e);
            }
            produto.setDataCadastro(data);

            // Group and subgroup are optional; each is saved, after HTML entity conversion, ahead
            // of the product that refers to it.
            if (produto.getGrupo() != null) {
                produto.getGrupo().converteHtmlEntities();
                valida = gc.gravarGrupo(produto.getGrupo());
                if (valida.getErro())
                    return valida;
            }
            if (produto.getSubGrupo() != null) {
                produto.getSubGrupo().converteHtmlEntities();
                valida = sgc.gravarSubGrupo(produto.getSubGrupo());
                if (valida.getErro())
                    return valida;
            }
            // Unlike group and subgroup, the unit of measure is saved for every product. Returning
            // early and breaking both end the batch with the failing Validacao, since nothing
            // follows the loop but the return.
            valida = unc.gravarUnidadeMedida(produto.getUnidadeMedida());
            if (valida.getErro()) {
                break;
            }
            valida = pc.gravaProduto(produto);
            if (valida.getErro()) {
                break;
            }
            // Progress advances only after the product itself is saved.
            progress.setProgresso(progress.getProgresso() + 1);
            publishProgress(progress);
        }
        return valida;
    }
}
