/*
 * Turns each batch of JSON results into RegraDescontoCarteiraCliente records and stores each one.
 * processarLote maps each object to a rule and attaches a CarteiraClientes and a RegraDesconto
 * built from the object's id fields. It then stores the rule and adds one to the shared progress.
 * execute wraps the inherited sincronizar result, or any exception, in a Pair.
 */
package com.jalrolia.services;

import android.util.Pair;

import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.RegrasDescontoCarteirasClientesController;
import com.jalrolia.model.CarteiraClientes;
import com.jalrolia.model.RegraDesconto;
import com.jalrolia.model.RegraDescontoCarteiraCliente;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceberRegrasDescontoCarteirasClientesSync extends BackgroundSync {

    public ReceberRegrasDescontoCarteirasClientesSync() {
        super("Regras de Desconto Carteiras de Clientes");
    }

    protected Pair<String, Validacao> execute() {
        try {
            return new Pair<>("receberLotesRegrasDescontoCarteirasClientes", sincronizar("receberLotesRegrasDescontoCarteirasClientes", "receberRegrasDescontoCarteirasClientes", "Regras de Desconto Carteiras Clientes"));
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

        RegrasDescontoCarteirasClientesController regrasDescontoController = new RegrasDescontoCarteirasClientesController();
        for (int i = 0; i < ja.length(); i++) {
            JSONObject jsonObject = ja.getJSONObject(i);
            RegraDescontoCarteiraCliente regraDesconto = gson.fromJson(jsonObject.toString(), RegraDescontoCarteiraCliente.class);
            // Both related objects are new instances that hold only the id read from the JSON; no
            // other field is filled or loaded here.
            CarteiraClientes carteiraClientes = new CarteiraClientes();
            // getInt throws JSONException when the key is missing or not numeric, which leaves
            // this method and stops the rest of the batch.
            carteiraClientes.setId(jsonObject.getInt("carteiraCliente_id"));
            RegraDesconto rd = new RegraDesconto();
            rd.setId(jsonObject.getInt("regraDesconto_id"));
            regraDesconto.setRegraDesconto(rd);
            regraDesconto.setCarteiraClientes(carteiraClientes);
            // A failed save breaks the loop and its Validacao is returned, and progress is not
            // advanced for that item.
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
