/*
 * Receives price tables and saves them locally. execute runs the inherited sincronizar and returns
 * its Validacao in a keyed pair, or a logged error result when an exception is thrown.
 * processarLote maps each JSON item to TabelaPreco, resolves its optional promotion booklet
 * through CadernosPromocoesController when an id is present, and saves each table, stopping at the
 * first error.
 */
package com.jalrolia.services;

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

public class ReceberTabelasPrecosSync extends BackgroundSync {

    public ReceberTabelasPrecosSync() {
        super("Tabelas de Preços");
    }

    protected Pair<String,Validacao> execute() {
        Pair<String,Validacao> mensagem;
        Validacao valida;
        try{
            valida = sincronizar("receberLotesTabelasPrecos", "receberTabelasPrecos", "Tabelas de Preços");
            // Unlike the rule syncs, the success key is the second string, "receberTabelasPrecos",
            // not the first.
            mensagem = new Pair<>("receberTabelasPrecos",valida);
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
        Validacao valida = null;
        JSONArray ja = extrairFeedbackArray(jo);
        TabelaPrecoController tabelaPrecoController = new TabelaPrecoController();
        for (int j = 0; j < ja.length(); j++) {
            JSONObject joItem = ja.getJSONObject(j);
            TabelaPreco tabelaPreco = gson.fromJson(joItem.toString(), TabelaPreco.class);
            // The booklet id is optional: it is looked up only when the key exists and is not JSON
            // null, so both an absent key and a null value lead to the else branch.
            if(joItem.has("caderno_promocao_id") && !joItem.isNull("caderno_promocao_id")){
                // A new controller is created for each item that has a booklet id; the table then
                // holds whatever getCadernoPromocaoById returns.
                CadernosPromocoesController cadernosPromocoesController = new CadernosPromocoesController();
                tabelaPreco.setCadernoPromocao(cadernosPromocoesController.getCadernoPromocaoById(joItem.getInt("caderno_promocao_id")));
            }
            else tabelaPreco.setCadernoPromocao(null);
            valida = tabelaPrecoController.gravaTabPreco(tabelaPreco);
            // Example: a batch of five with the third save failing saves two tables, raises
            // progress by two and returns the third table's Validacao.
            if (valida.getErro()) break;
            status.setProgresso(status.getProgresso() + 1);
            publishProgress(status);
        }
        return valida;
    }
}
