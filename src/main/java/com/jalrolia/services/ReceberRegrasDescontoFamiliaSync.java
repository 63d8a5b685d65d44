/*
 * Turns each batch of JSON results into RegraDescontoFamilia records and stores each one.
 * processarLote maps each object to a rule, sets a RegraDesconto carrying only regraDesconto_id,
 * and sets familiaId read as an int. It then stores the rule and adds one to the shared progress.
 * execute wraps the inherited sincronizar result, or any exception, in a Pair.
 */
package com.jalrolia.services;

import android.util.Pair;

import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.RegrasDescontoFamiliaController;
import com.jalrolia.model.RegraDesconto;
import com.jalrolia.model.RegraDescontoFamilia;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceberRegrasDescontoFamiliaSync extends BackgroundSync {

    public ReceberRegrasDescontoFamiliaSync() {
        super("Regras de Desconto Familia");
    }

    protected Pair<String, Validacao> execute() {
        try {
            return new Pair<>("receberLotesRegrasDescontoFamilias", sincronizar("receberLotesRegrasDescontoFamilias", "receberRegrasDescontoFamilias", "Regras de Desconto Familias"));
        } catch (Exception e) {
            Validacao v = new Validacao(true, "Erro doInBackGround", e);
            Controller.gravaLogDeErros(v);
            return new Pair<>("doInBackGround", v);
        }
    }

    @Override
    protected Validacao processarLote(JSONObject jObjResult, ProgressStatus progresso) throws JSONException {
        Validacao valida = null;
        // An empty array returns null.
        JSONArray ja = extrairFeedbackArray(jObjResult);

        RegrasDescontoFamiliaController regrasDescontoController = new RegrasDescontoFamiliaController();
        for (int i = 0; i < ja.length(); i++) {
            JSONObject jsonObject = ja.getJSONObject(i);
            RegraDescontoFamilia regraDesconto = gson.fromJson(jsonObject.toString(), RegraDescontoFamilia.class);
            RegraDesconto rd = new RegraDesconto();
            rd.setId(jsonObject.getInt("regraDesconto_id"));
            regraDesconto.setRegraDesconto(rd);
            // familiaId is set again from the raw JSON as an int; a missing or non-numeric value
            // throws JSONException out of the method.
            regraDesconto.setFamiliaId(jsonObject.getInt("familiaId"));
            valida = regrasDescontoController.gravar(regraDesconto);
            // A failed save stops the batch, and items already stored stay counted in progress.
            if (valida.getErro()) {
                break;
            }
            progresso.setProgresso(progresso.getProgresso() + 1);
            publishProgress(progresso);
        }
        return valida;
    }
}
