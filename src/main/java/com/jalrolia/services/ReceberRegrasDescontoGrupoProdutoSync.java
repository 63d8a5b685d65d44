/*
 * Turns each batch of JSON results into RegraDescontoGrupoProduto records and stores each one.
 * processarLote maps each object to a rule and attaches a RegraDesconto and a Grupo, each built
 * with only the id read from the object. It then stores the rule and adds one to the shared
 * progress. execute passes three names to the inherited sincronizar and wraps its result, or any
 * exception, in a Pair.
 */
package com.jalrolia.services;

import android.util.Pair;

import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.RegrasDescontoGrupoProdutoController;
import com.jalrolia.model.Grupo;
import com.jalrolia.model.RegraDesconto;
import com.jalrolia.model.RegraDescontoGrupoProduto;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceberRegrasDescontoGrupoProdutoSync extends BackgroundSync {

    public ReceberRegrasDescontoGrupoProdutoSync() {
        // This label matches the ones used by the state and supplier rule syncs.
        super("Regras de Desconto");
    }

    protected Pair<String, Validacao> execute() {
        try {
            return new Pair<>("receberLotesRegrasDescontoGruposProdutos", sincronizar("receberLotesRegrasDescontoGruposProdutos",
					"receberRegrasDescontoGruposProdutos", "Regras de Desconto Grupos Produtos"));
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

        RegrasDescontoGrupoProdutoController regrasDescontoController = new RegrasDescontoGrupoProdutoController();
        for (int i = 0; i < ja.length(); i++) {
            JSONObject jsonObject = ja.getJSONObject(i);
            RegraDescontoGrupoProduto regraDesconto = gson.fromJson(jsonObject.toString(), RegraDescontoGrupoProduto.class);
            RegraDesconto rd = new RegraDesconto();
            rd.setId(jsonObject.getInt("regraDesconto_id"));
            regraDesconto.setRegraDesconto(rd);
            // The Grupo is a new instance with only grupo_id set; it is not read from storage.
            Grupo grupo = new Grupo();
            grupo.setId(jsonObject.getInt("grupo_id"));
            regraDesconto.setGrupo(grupo);
            valida = regrasDescontoController.gravar(regraDesconto);
            // The loop stops at the first failed save and returns it; an empty batch returns null.
            if (valida.getErro()) {
                break;
            }
            progresso.setProgresso(progresso.getProgresso() + 1);
            publishProgress(progresso);
        }
        return valida;
    }
}
