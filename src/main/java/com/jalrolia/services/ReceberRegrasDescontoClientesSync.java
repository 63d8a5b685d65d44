/*
 * Turns each batch of JSON results into RegraDescontoCliente records and stores each one.
 * processarLote maps each object to a rule and gives it a RegraDesconto holding only the
 * regraDesconto_id value. It then stores the rule and adds one to the shared progress. execute
 * passes three names to the inherited sincronizar and wraps its result, or any exception, in a
 * Pair.
 */
package com.jalrolia.services;

import android.util.Pair;

import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.RegrasDescontoClienteController;
import com.jalrolia.model.RegraDesconto;
import com.jalrolia.model.RegraDescontoCliente;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceberRegrasDescontoClientesSync extends BackgroundSync {

    public ReceberRegrasDescontoClientesSync() {
        super("Regras de Desconto Clientes");
    }

    protected Pair<String, Validacao> execute() {
        try {
            // The Pair is labelled with the batch name passed first to sincronizar; an exception
            // is passed to Controller.gravaLogDeErros and labelled "doInBackGround".
            return new Pair<>("receberLotesRegrasDescontoClientes", sincronizar("receberLotesRegrasDescontoClientes", "receberRegrasDescontoClientes", "Regras de Desconto Clientes"));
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

        RegrasDescontoClienteController regrasDescontoController = new RegrasDescontoClienteController();
        for (int i = 0; i < ja.length(); i++) {
            JSONObject jsonObject = ja.getJSONObject(i);
            RegraDescontoCliente regraDesconto = gson.fromJson(jsonObject.toString(), RegraDescontoCliente.class);
            RegraDesconto rd = new RegraDesconto();
            rd.setId(jsonObject.getInt("regraDesconto_id"));
            regraDesconto.setRegraDesconto(rd);
            // The loop stops at the first failed save; an empty batch leaves valida null.
            valida = regrasDescontoController.gravar(regraDesconto);
            if (valida.getErro()) {
                break;
            }
            progresso.setProgresso(progresso.getProgresso() + 1);
            publishProgress(progresso);
        }
        return valida;
    }
}
