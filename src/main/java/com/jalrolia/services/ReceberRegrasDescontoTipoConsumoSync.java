/*
 * Receives the consumption-type links of discount rules and stores them. execute runs the
 * inherited sincronizar and returns its Validacao keyed by the first request name, or a logged
 * error result if an exception escapes. processarLote converts each JSON item to
 * RegraDescontoTipoConsumo, attaches the parent rule by id, sets the consumption type as an int
 * and saves each one, publishing progress after every successful save.
 */
package com.jalrolia.services;

import android.util.Pair;

import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.RegrasDescontoTipoConsumoController;
import com.jalrolia.model.RegraDesconto;
import com.jalrolia.model.RegraDescontoTipoConsumo;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceberRegrasDescontoTipoConsumoSync extends BackgroundSync {

    public ReceberRegrasDescontoTipoConsumoSync() {
        // The label given to the base class is "Regras de Desconto Tipo Consumo", while most of
        // the other rule syncs pass "Regras de Desconto".
        super("Regras de Desconto Tipo Consumo");
    }

    protected Pair<String,Validacao> execute() {
        Pair<String,Validacao> mensagem;
        Validacao valida;
        try{
            // Any exception thrown here is caught below, so the caller always receives a pair
            // instead of an exception.
            valida = sincronizar("receberLotesRegrasDescontoTiposConsumo", "receberRegrasDescontoTiposConsumo", "Regras de Desconto Tipo Consumo");
            mensagem = new Pair<>("receberLotesRegrasDescontoTiposConsumo",valida);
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
        // Holds null until the first save; an empty batch therefore returns null.
        Validacao valida = null;
        JSONArray ja = extrairFeedbackArray(jo);
        RegrasDescontoTipoConsumoController regrasDescontoController = new RegrasDescontoTipoConsumoController();
        for (int j = 0; j < ja.length(); j++) {
            JSONObject joItem = ja.getJSONObject(j);
            RegraDescontoTipoConsumo regraDesconto = gson.fromJson(joItem.toString(), RegraDescontoTipoConsumo.class);
            RegraDesconto rd = new RegraDesconto();
            rd.setId(joItem.getInt("regraDesconto_id"));
            regraDesconto.setRegraDesconto(rd);
            // The consumption type is a plain int read from tipoConsumo, so a missing field raises
            // JSONException instead of leaving a default.
            regraDesconto.setTipoConsumo(joItem.getInt("tipoConsumo"));
            valida = regrasDescontoController.gravar(regraDesconto);
            if (valida.getErro()) break;
            status.setProgresso(status.getProgresso() + 1);
            publishProgress(status);
        }
        return valida;
    }
}
