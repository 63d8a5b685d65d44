/*
 * Receives the brand links of discount rules through the inherited sincronizar flow and stores
 * each one locally. execute starts that flow and turns any thrown exception into a logged error
 * result. processarLote turns one JSON batch into RegraDescontoMarca records, attaches the parent
 * rule by id and saves the records one at a time while publishing progress.
 */
package com.jalrolia.services;

import android.util.Pair;

import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.RegrasDescontoMarcaController;
import com.jalrolia.model.RegraDesconto;
import com.jalrolia.model.RegraDescontoMarca;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceberRegrasDescontoMarcaSync extends BackgroundSync {

    public ReceberRegrasDescontoMarcaSync() {
        super("Regras de Desconto");
    }

    protected Pair<String, Validacao> execute() {
        Pair<String,Validacao> mensagem;
        Validacao valida;
        try{

            // On success the pair is keyed by the first of these three strings; the catch path
            // keys it "doInBackGround" instead, so a caller can tell a thrown failure from a
            // returned result.
            valida = sincronizar("receberLotesRegrasDescontoMarcas", "receberRegrasDescontoMarcas", "Regras de Desconto Marcas");
            mensagem = new Pair<>("receberLotesRegrasDescontoMarcas",valida);
        }
        catch (Exception e){
            valida = new Validacao(true,"Erro doInBackGround",e);
            Controller.gravaLogDeErros(valida);
            mensagem = new Pair<>("doInBackGround", valida);
        }
        return mensagem;
    }

    /**
     * Returns null for an empty batch, otherwise the Validacao of the last gravar call; an item
     * without a numeric regraDesconto_id or marcaId makes getInt throw JSONException out of this
     * method.
     */
    @Override
    protected Validacao processarLote(JSONObject jo, ProgressStatus status) throws JSONException {
        Validacao valida = null;
        JSONArray ja = extrairFeedbackArray(jo);
        RegrasDescontoMarcaController regrasDescontoController = new RegrasDescontoMarcaController();
        for (int j = 0; j < ja.length(); j++) {
            JSONObject joItem = ja.getJSONObject(j);
            RegraDescontoMarca regraDesconto = gson.fromJson(joItem.toString(), RegraDescontoMarca.class);
            RegraDesconto rd = new RegraDesconto();
            rd.setId(joItem.getInt("regraDesconto_id"));
            regraDesconto.setRegraDesconto(rd);
            regraDesconto.setMarcaId(joItem.getInt("marcaId"));
            valida = regrasDescontoController.gravar(regraDesconto);
            if (valida.getErro()) break;
            status.setProgresso(status.getProgresso() + 1);
            publishProgress(status);
        }
        return valida;
    }
}
