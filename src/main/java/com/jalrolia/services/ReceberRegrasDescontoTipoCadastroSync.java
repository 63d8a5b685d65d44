/*
 * Receives the registration-type links of discount rules and saves them locally. execute hands
 * this entity's names to the inherited sincronizar and converts any exception into a logged error
 * Validacao under the "doInBackGround" key. processarLote maps each JSON item to
 * RegraDescontoTipoCadastro, sets the parent rule by id and the registration type as an int, then
 * saves the items in order with progress updates.
 */
package com.jalrolia.services;

import android.util.Pair;

import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.RegrasDescontoTipoCadastroController;
import com.jalrolia.model.RegraDesconto;
import com.jalrolia.model.RegraDescontoTipoCadastro;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceberRegrasDescontoTipoCadastroSync extends BackgroundSync {

    public ReceberRegrasDescontoTipoCadastroSync() {
        super("Regras de Desconto");
    }

    protected Pair<String,Validacao> execute() {
        Pair<String,Validacao> mensagem;
        Validacao valida;
        try{
            // The first string becomes the success key, so callers match results by it.
            valida = sincronizar("receberLotesRegrasDescontoTiposCadastro", "receberRegrasDescontoTiposCadastro", "Regras de Desconto Tipos Cadastros");
            mensagem = new Pair<>("receberLotesRegrasDescontoTiposCadastro",valida);
        }
        catch (Exception e){
            // The exception is kept inside the Validacao and logged through Controller before the
            // error pair is built.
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
        RegrasDescontoTipoCadastroController regrasDescontoController= new RegrasDescontoTipoCadastroController();
        for (int j = 0; j < ja.length(); j++) {
            JSONObject joItem = ja.getJSONObject(j);
            RegraDescontoTipoCadastro regraDesconto = gson.fromJson(joItem.toString(), RegraDescontoTipoCadastro.class);
            RegraDesconto rd = new RegraDesconto();
            rd.setId(joItem.getInt("regraDesconto_id"));
            regraDesconto.setRegraDesconto(rd);
            // The registration type is stored as a raw int from tipoCadastro, not as an object; an
            // absent or non-numeric value makes getInt throw.
            regraDesconto.setTipoCadastro(joItem.getInt("tipoCadastro"));
            valida = regrasDescontoController.gravar(regraDesconto);
            // A failed save ends the batch with its Validacao; earlier saves are not reverted
            // here. Example: four items with the fourth failing leave three saved and progress
            // raised by three.
            if (valida.getErro()) break;
            status.setProgresso(status.getProgresso() + 1);
            publishProgress(status);
        }
        return valida;
    }
}
