/*
 * Receives the municipality links of discount rules and saves them locally. execute runs the
 * inherited sincronizar with this entity's request names and converts any exception into a logged
 * error Validacao. processarLote maps each JSON item with Gson, replaces the rule and municipality
 * with objects that carry only an id, then saves each record through one controller and publishes
 * progress after each save.
 */
package com.jalrolia.services;

import android.util.Pair;

import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.RegrasDescontoMunicipioController;
import com.jalrolia.model.Municipio;
import com.jalrolia.model.RegraDesconto;
import com.jalrolia.model.RegraDescontoMunicipio;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceberRegrasDescontoMunicipioSync extends BackgroundSync {

    public ReceberRegrasDescontoMunicipioSync() {
        super("Regras de Desconto");
    }

    protected Pair<String, Validacao> execute() {
        Pair<String, Validacao> mensagem;
        Validacao valida;
        try {

            // The three strings are passed as-is to the inherited sincronizar; the first also
            // becomes the key of the success pair.
            valida = sincronizar("receberLotesRegrasDescontoMunicipios", "receberRegrasDescontoMunicipios", "Regras de Desconto Municipios");
            mensagem = new Pair<>("receberLotesRegrasDescontoMunicipios", valida);
        } catch (Exception e) {
            valida = new Validacao(true, "Erro doInBackGround", e);
            Controller.gravaLogDeErros(valida);
            mensagem = new Pair<>("doInBackGround", valida);
        }
        return mensagem;
    }

    /**
     * With an empty array the loop never runs and null is returned, so callers must not assume a
     * non-null Validacao.
     */
    @Override
    protected Validacao processarLote(JSONObject jo, ProgressStatus status) throws JSONException {
        Validacao valida = null;
        JSONArray ja = extrairFeedbackArray(jo);
        RegrasDescontoMunicipioController regrasDescontoController = new RegrasDescontoMunicipioController();
        for (int j = 0; j < ja.length(); j++) {
            JSONObject joItem = ja.getJSONObject(j);
            RegraDescontoMunicipio regraDesconto = gson.fromJson(joItem.toString(), RegraDescontoMunicipio.class);
            RegraDesconto rd = new RegraDesconto();
            rd.setId(joItem.getInt("regraDesconto_id"));
            regraDesconto.setRegraDesconto(rd);
            // The municipality is only a stub holding the municipio_id value, so the saved link
            // stores that reference rather than a loaded municipality.
            Municipio municipio = new Municipio();
            municipio.setId(joItem.getInt("municipio_id"));
            regraDesconto.setMunicipio(municipio);
            valida = regrasDescontoController.gravar(regraDesconto);
            // The first failed gravar ends the batch and its Validacao is returned; records
            // already passed to gravar are not undone here, and progress is not advanced for the
            // failed one.
            if (valida.getErro()) break;
            status.setProgresso(status.getProgresso() + 1);
            publishProgress(status);
        }
        return valida;
    }
}
