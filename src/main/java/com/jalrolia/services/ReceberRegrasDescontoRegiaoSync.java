/*
 * Receives the region links of discount rules and stores them locally. execute runs the inherited
 * sincronizar with this entity's names and returns its Validacao paired with a key, or a logged
 * error result if an exception escapes. processarLote builds a RegraDescontoRegiao from each JSON
 * item, sets the parent rule and the region from their id fields, saves it and advances the shared
 * progress status.
 */
package com.jalrolia.services;

import android.util.Pair;

import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.RegrasDescontoRegiaoController;
import com.jalrolia.model.RegraDesconto;
import com.jalrolia.model.RegraDescontoRegiao;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceberRegrasDescontoRegiaoSync extends BackgroundSync {

    public ReceberRegrasDescontoRegiaoSync() {
        super("Regras de Desconto");
    }

    protected Pair<String, Validacao> execute() {
        Pair<String,Validacao> mensagem;
        Validacao valida;
        try{
            // Any exception from sincronizar, checked or not, falls to the catch below, so execute
            // itself never throws.
            valida = sincronizar("receberLotesRegrasDescontoRegioes", "receberRegrasDescontoRegioes", "Regras de Desconto Regiões");
            mensagem = new Pair<>("receberLotesRegrasDescontoRegioes",valida);
        }
        catch (Exception e){
            valida = new Validacao(true,"Erro doInBackGround",e);
            Controller.gravaLogDeErros(valida);
            mensagem = new Pair<>("doInBackGround", valida);
        }
        return mensagem;
    }

    @Override
    protected Validacao processarLote(JSONObject jo, ProgressStatus status) throws JSONException {
        // Stays null if the array is empty; after that it holds the result of the latest save.
        Validacao valida = null;
        JSONArray ja = extrairFeedbackArray(jo);
        RegrasDescontoRegiaoController regrasDescontoController = new RegrasDescontoRegiaoController();
        for (int j = 0; j < ja.length(); j++) {
            JSONObject joItem = ja.getJSONObject(j);
            RegraDescontoRegiao regraDesconto = gson.fromJson(joItem.toString(), RegraDescontoRegiao.class);
            RegraDesconto rd = new RegraDesconto();
            rd.setId(joItem.getInt("regraDesconto_id"));
            regraDesconto.setRegraDesconto(rd);
            // The region is kept as a plain int read from regiaoId rather than as an object;
            // getInt throws if the field is missing.
            regraDesconto.setRegiaoId(joItem.getInt("regiaoId"));
            valida = regrasDescontoController.gravar(regraDesconto);
            // Progress moves by exactly one per saved item, so after a full batch of n items it
            // has grown by n.
            if (valida.getErro()) break;
            status.setProgresso(status.getProgresso() + 1);
            publishProgress(status);
        }
        return valida;
    }
}
