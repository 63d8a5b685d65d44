/*
 * Loads municipalities from the web service into local storage through MunicipioController.
 * receberMunicipios fetches the whole list in one call, converts HTML entities and saves it item
 * by item, using the loop index as progress. execute uses the inherited sincronizar for batches,
 * and processarLote saves each batch entry after copying codigo_ibge explicitly. Both paths stop
 * at the first failed save.
 */
package com.jalrolia.services;

import android.util.Pair;

import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.MunicipioController;
import com.jalrolia.model.Municipio;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceberMunicipiosSync extends BackgroundSync {

    public ReceberMunicipiosSync() {
        super("Municípios");
    }

    public Validacao receberMunicipios() {
        Validacao valida = null;
        try {
            MunicipioController municipioController = new MunicipioController();

            // The serial comes from the inherited chaveAcesso; the function name set next selects
            // the remote operation that ws.call runs.
            ws.addParam("serial", String.valueOf(super.chaveAcesso.getSerial()));
            ws.addParam("senha", "senha");

            ws.setFunction("receberMunicipios");

            String result = ws.call();

            JSONArray ja = new JSONArray(result);

            ProgressStatus progress = new ProgressStatus("receberMunicipios", 0, ja.length(), "Iniciou sincronização de Municipios");

            publishProgress(progress);

            // The loop bound is the progress maximum, which is the array length.
            for (int i = 0; i < progress.getMax(); i++) {
                JSONObject j = ja.getJSONObject(i);

                Municipio municipio = gson.fromJson(j.toString(), Municipio.class);
                municipio.converteHtmlEntities();

                valida = municipioController.gravarMunicipio(municipio);

                // The early return leaves the completion status unset and returns the failing
                // Validacao.
                if (valida.getErro()) {
                    return valida;
                } else {
                    progress.setProgresso(i + 1);
                    publishProgress(progress);
                }
            }

            progress.setStatus("Sincronizacao de municipios concluída");

            // Only an empty list reaches this point with valida still null; it is replaced by a
            // non-error "nothing pending" result.
            if (progress.getMax() == 0) {
                valida = new Validacao(false, "Não há municipios pendentes", null);
                publishProgress(progress);
            }
        } catch (Exception e) {
            // Exceptions are logged and returned as an error Validacao.
            valida = new Validacao(true, "Erro ao sincornizar municipios!", e);
            Controller.gravaLogDeErros(valida);
        }
        return valida;
    }

    @Override
    protected Pair<String, Validacao> execute() {
        Pair pair;

        try {
            pair = new Pair("receberMunicipios", sincronizar("receberLotesMunicipios", "receberMunicipios", "municipios"));
        } catch (Exception e) {
            Validacao v = new Validacao(true, "Erro doInBackGround", e);
            Controller.gravaLogDeErros(v);

            // The key "doInBackGround" signals that sincronizar threw instead of returning.
            pair = new Pair("doInBackGround", v);
        }

        return pair;
    }


    @Override
    protected Validacao processarLote(JSONObject json, ProgressStatus progress) throws JSONException {
        Validacao valida = null;

        JSONArray ja = extrairFeedbackArray(json);

        MunicipioController municipioController = new MunicipioController();
        for (int i = 0; i < ja.length(); i++) {
            JSONObject jsonObject = ja.getJSONObject(i);

            Municipio municipio = gson.fromJson(jsonObject.toString(), Municipio.class);
            // "codigo_ibge" is read by hand with getInt, which throws if the key is missing.
            municipio.setCodigoIbge(jsonObject.getInt("codigo_ibge"));

            valida = municipioController.gravarMunicipio(municipio);

            if (valida.getErro()) {
                break;
            } else {
                // Adds to the running count from earlier batches; for example, 100 before plus 50
                // saved gives 150.
                progress.setProgresso(progress.getProgresso() + 1);
                publishProgress(progress);
            }
        }


        // Null for an empty batch.
        return valida;
    }


}
