/*
 * Turns each batch of JSON results into RegraDescontoGrupoCliente records and stores each one.
 * processarLote maps each object to a rule, sets a RegraDesconto carrying only regraDesconto_id,
 * and sets grupoClienteId read as an int. It then stores the rule and adds one to the shared
 * progress. execute wraps the inherited sincronizar result, or any exception, in a Pair.
 */
package com.jalrolia.services;

import android.util.Pair;

import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.RegrasDescontoGrupoClienteController;
import com.jalrolia.model.RegraDesconto;
import com.jalrolia.model.RegraDescontoGrupoCliente;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceberRegrasDescontoGrupoClienteSync extends BackgroundSync {

    public ReceberRegrasDescontoGrupoClienteSync() {
        super("Regras de Desconto Grupo Clientes");
    }

    protected Pair<String, Validacao> execute() {
        try {
            // The Pair label is the same batch name given first to sincronizar; on an exception
            // the error Validacao goes to Controller.gravaLogDeErros and is labelled
            // "doInBackGround".
            return new Pair<>("receberLotesRegrasDescontoGruposClientes", sincronizar("receberLotesRegrasDescontoGruposClientes",
					"receberRegrasDescontoGruposClientes", "Regras de Desconto Grupos Clientes"));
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

        RegrasDescontoGrupoClienteController regrasDescontoController = new RegrasDescontoGrupoClienteController();
        for (int i = 0; i < ja.length(); i++) {
            JSONObject jsonObject = ja.getJSONObject(i);
            RegraDescontoGrupoCliente regraDesconto = gson.fromJson(jsonObject.toString(), RegraDescontoGrupoCliente.class);
            RegraDesconto rd = new RegraDesconto();
            rd.setId(jsonObject.getInt("regraDesconto_id"));
            regraDesconto.setRegraDesconto(rd);
            // grupoClienteId comes straight from the JSON as an int, and a missing key throws
            // JSONException.
            regraDesconto.setGrupoClienteId(jsonObject.getInt("grupoClienteId"));
            valida = regrasDescontoController.gravar(regraDesconto);
            // The first failed save breaks out of the loop; an empty batch returns null.
            if (valida.getErro()) {
                break;
            }
            progresso.setProgresso(progresso.getProgresso() + 1);
            publishProgress(progresso);
        }
        return valida;
    }
}
