/*
 * Receives the price-table links of discount rules and persists them. execute calls the inherited
 * sincronizar and returns the Validacao keyed by the first request name, or logs an error
 * Validacao and keys it "doInBackGround" when an exception is thrown. processarLote maps each JSON
 * item to RegraDescontoTabelaPreco, replaces the rule and the price table with id-only objects and
 * saves the items one by one.
 */
package com.jalrolia.services;

import android.util.Pair;

import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.RegrasDescontoTabelaPrecoController;
import com.jalrolia.model.RegraDesconto;
import com.jalrolia.model.RegraDescontoTabelaPreco;
import com.jalrolia.model.TabelaPreco;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceberRegrasDescontoTabelaPrecoSync extends BackgroundSync {

    public ReceberRegrasDescontoTabelaPrecoSync() {
        super("Regras de Desconto");
    }

    protected Pair<String, Validacao> execute() {
        Pair<String, Validacao> mensagem;
        Validacao valida;
        try {
            // Passes the request names and the label to the inherited flow; the result's error
            // flag is returned unchanged inside the pair.
            valida = sincronizar("receberLotesRegrasDescontoTabelasPrecos", "receberRegrasDescontoTabelasPrecos", "Regras de Desconto Tabelas Preços");
            mensagem = new Pair<>("receberLotesRegrasDescontoTabelasPrecos", valida);
        } catch (Exception e) {
            valida = new Validacao(true, "Erro doInBackGround", e);
            Controller.gravaLogDeErros(valida);
            mensagem = new Pair<>("doInBackGround", valida);
        }
        return mensagem;
    }

    @Override
    protected Validacao processarLote(JSONObject jo, ProgressStatus status) throws JSONException {
        // Null is returned if the batch holds no items, and a non-numeric or absent id field
        // throws JSONException to the caller.
        Validacao valida = null;
        JSONArray ja = extrairFeedbackArray(jo);
        RegrasDescontoTabelaPrecoController regrasDescontoController = new RegrasDescontoTabelaPrecoController();
        for (int j = 0; j < ja.length(); j++) {
            JSONObject joItem = ja.getJSONObject(j);
            RegraDescontoTabelaPreco regraDesconto = gson.fromJson(joItem.toString(), RegraDescontoTabelaPreco.class);
            RegraDesconto rd = new RegraDesconto();
            rd.setId(joItem.getInt("regraDesconto_id"));
            regraDesconto.setRegraDesconto(rd);
            // Only the id is set on the price table, taken from tabelaPreco_id, so the saved
            // record refers to the table without loading it.
            TabelaPreco tabelaPreco = new TabelaPreco();
            tabelaPreco.setId(joItem.getInt("tabelaPreco_id"));
            regraDesconto.setTabelaPreco(tabelaPreco);
            valida = regrasDescontoController.gravar(regraDesconto);
            // Stops on the first save error; items saved before it stay saved and progress counts
            // only them.
            if (valida.getErro()) break;
            status.setProgresso(status.getProgresso() + 1);
            publishProgress(status);
        }
        return valida;
    }
}
