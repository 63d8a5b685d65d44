/*
 * Turns each batch of JSON results into RegraDescontoEstado records and stores each one.
 * processarLote maps each object to a rule and attaches a RegraDesconto holding only its id. It
 * also attaches the Estado that EstadoController returns for estado_id, then stores the rule and
 * advances the shared progress. execute wraps the inherited sincronizar result, or any exception,
 * in a Pair.
 */
package com.jalrolia.services;

import android.util.Pair;

import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.EstadoController;
import com.jalrolia.controllers.RegrasDescontoEstadoController;
import com.jalrolia.model.Estado;
import com.jalrolia.model.RegraDesconto;
import com.jalrolia.model.RegraDescontoEstado;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceberRegrasDescontoEstadoSync extends BackgroundSync {

    public ReceberRegrasDescontoEstadoSync() {
        // This progress label is the same as the one used by the supplier and product-group rule
        // syncs, so the label alone does not tell them apart.
        super("Regras de Desconto");
    }

    protected Pair<String, Validacao> execute() {
        try {
            return new Pair<>("receberLotesRegrasDescontoEstados", sincronizar("receberLotesRegrasDescontoEstados", "receberRegrasDescontoEstados", "Regras de Desconto Estados"));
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

        RegrasDescontoEstadoController regrasDescontoController = new RegrasDescontoEstadoController();
        for (int i = 0; i < ja.length(); i++) {
            JSONObject jsonObject = ja.getJSONObject(i);
            RegraDescontoEstado regraDesconto = gson.fromJson(jsonObject.toString(), RegraDescontoEstado.class);
            RegraDesconto rd = new RegraDesconto();
            rd.setId(jsonObject.getInt("regraDesconto_id"));
            regraDesconto.setRegraDesconto(rd);
            // A new EstadoController is made for every item; the state is looked up, while the
            // rule is given only as an id.
            EstadoController estadoController = new EstadoController();
            Estado estado = estadoController.getEstado(jsonObject.getInt("estado_id"));
            regraDesconto.setEstado(estado);
            valida = regrasDescontoController.gravar(regraDesconto);
            // The first failed save ends the loop and is returned.
            if (valida.getErro()) {
                break;
            }
            progresso.setProgresso(progresso.getProgresso() + 1);
            publishProgress(progresso);
        }
        return valida;
    }
}
