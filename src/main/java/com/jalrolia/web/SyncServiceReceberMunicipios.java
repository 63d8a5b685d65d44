/*
 * Brings municipality records from the web service into local storage along two paths.
 * doInBackground uses the inherited batched sincronizar, whose batches reach processarLote, and
 * returns the result under "receberMunicipios", or a logged error under "doInBackGround".
 * receberMunicipios instead fetches the whole list in one ws call and saves it itself. Both save
 * each Municipio through MunicipioController and stop at the first failed save.
 */
package com.jalrolia.web;

import android.util.Pair;

import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.MunicipioController;
import com.jalrolia.model.Municipio;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncServiceReceberMunicipios extends SyncService {
    public SyncServiceReceberMunicipios() {
        super("Municípios");
    }

    public Validacao receberMunicipios() {
        Validacao valida = null;
        try {
            MunicipioController municipioController = new MunicipioController();
            // Sets the serial and password parameters and the function name on the shared ws
            // client before call() sends them; the whole response is parsed as one JSON array.
            ws.addParam("serial", String.valueOf(chaveAcesso.getSerial()));
            ws.addParam("senha", "senha");
            ws.setFunction("receberMunicipios");
            String result = ws.call();
            JSONArray ja = new JSONArray(result);
            // Progress runs from 0 to the array length and is set to i + 1 after each saved
            // record, so three records report 1, 2, then 3.
            ProgressStatus progress = new ProgressStatus("receberMunicipios", 0, ja.length(), "Iniciou sincronização de Municipios");
            publishProgress(progress);

            for (int i = 0; i < progress.getMax(); i++) {
                JSONObject j = ja.getJSONObject(i);
                Municipio municipio = gson.fromJson(j.toString(), Municipio.class);
                // HTML entities in the text fields are converted before saving, a step
                // processarLote does not take.
                municipio.converteHtmlEntities();
                valida = municipioController.gravarMunicipio(municipio);
                if (valida.getErro()) {
                    return valida;
                }
                progress.setProgresso(i + 1);
                publishProgress(progress);
            }
            progress.setStatus("Sincronizacao de municipios concluída");
            // An empty list is reported as a non-error result with a message and one final
            // progress publish; with records, valida keeps the last save result.
            if (progress.getMax() == 0) {
                valida = new Validacao(false, "Não há municipios pendentes", null);
                publishProgress(progress);
            }
        } catch (Exception e) {
            valida = new Validacao(true, "Erro ao sincornizar municipios!", e);
            Controller.gravaLogDeErros(valida);
        }
        return valida;
    }

    @Override
    protected Pair<String, Validacao>doInBackground(String... params) {
        super.doInBackground(params);

        try {
            return new Pair<String, Validacao>("receberMunicipios", sincronizar("receberLotesMunicipios", "receberMunicipios", "municipios"));

        } catch (Exception e) {
            Validacao valida = new Validacao(true, "Erro doInBackGround", e);
            Controller.gravaLogDeErros(valida);
            return new Pair<String, Validacao>("doInBackGround", valida);
        }

    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Pair<String, Validacao> result) {
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(ProgressStatus... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected Validacao processarLote(JSONObject json, ProgressStatus progress) throws JSONException {

        Validacao valida = null;

        JSONArray ja = extrairFeedbackArray(json);

        MunicipioController municipioController = new MunicipioController();
        for (int i = 0; i < ja.length(); i++) {
            JSONObject jsonObject = ja.getJSONObject(i);
            Municipio municipio = gson.fromJson(jsonObject.toString(), Municipio.class);
            // codigo_ibge is read again straight from the JSON with getInt, which throws
            // JSONException when the key is missing or not numeric.
            municipio.setCodigoIbge(jsonObject.getInt("codigo_ibge"));
            valida = municipioController.gravarMunicipio(municipio);

            if (valida.getErro()) {
                break;
            }
            progress.setProgresso(progress.getProgresso() + 1);
            publishProgress(progress);
        }

        return valida;
    }
}
