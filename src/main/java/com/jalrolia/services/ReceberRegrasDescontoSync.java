/*
 * Receives the discount rules themselves and saves them locally. execute runs the inherited
 * sincronizar and wraps its outcome, or a logged error from any exception, in a keyed pair.
 * processarLote saves each JSON item exactly as Gson maps it to RegraDesconto, with no extra id
 * fields filled in by hand, and publishes progress after each successful save.
 */
package com.jalrolia.services;

import android.util.Pair;

import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.RegrasDescontoController;
import com.jalrolia.model.RegraDesconto;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceberRegrasDescontoSync extends BackgroundSync {

    public ReceberRegrasDescontoSync() {
        super("Regras de Desconto");
    }

    protected Pair<String, Validacao> execute() {
        Pair<String, Validacao> mensagem;
        Validacao valida;
        try {
            // The success key is the first string, "receberLotesRegrasDesconto", unchanged.
            valida = sincronizar("receberLotesRegrasDesconto", "receberRegrasDesconto", "Regras de Desconto");
            mensagem = new Pair<>("receberLotesRegrasDesconto", valida);
        } catch (Exception e) {
            valida = new Validacao(true, "Erro doInBackGround", e);
            Controller.gravaLogDeErros(valida);
            mensagem = new Pair<>("doInBackGround", valida);
        }
        return mensagem;
    }

    @Override
    protected Validacao processarLote(JSONObject jo, ProgressStatus status) throws JSONException {
        Validacao valida = null;
        JSONArray ja = extrairFeedbackArray(jo);
        // A single controller is created per batch and reused for every item in it.
        RegrasDescontoController regrasDescontoController = new RegrasDescontoController();
        for (int j = 0; j < ja.length(); j++) {
            JSONObject joItem = ja.getJSONObject(j);
            RegraDesconto regraDesconto = gson.fromJson(joItem.toString(), RegraDesconto.class);
            valida = regrasDescontoController.gravar(regraDesconto);
            // Breaks at the first error, so the returned Validacao is that failure and later items
            // stay unsaved; null comes back when the array is empty.
            if (valida.getErro()) break;
            status.setProgresso(status.getProgresso() + 1);
            publishProgress(status);
        }
        return valida;
    }
}
