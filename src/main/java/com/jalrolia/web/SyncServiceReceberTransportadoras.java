/*
 * Downloads carrier (Transportadora) records from the web service and stores them locally.
 * doInBackground passes the remote function names and a label to the inherited sincronizar, then
 * wraps the resulting Validacao in a Pair keyed by the operation. processarLote handles one
 * received JSON batch. It turns each element of the batch's feedback array into a Transportadora,
 * links it to any stored row with the same web-service id, saves it through
 * TransportadorasController and advances the shared ProgressStatus.
 */
package com.jalrolia.web;

import android.util.Pair;

import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.TransportadorasController;
import com.jalrolia.model.Transportadora;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncServiceReceberTransportadoras extends SyncService {

    public SyncServiceReceberTransportadoras() {
        super("Transportadoras");
    }

    @Override
    protected Pair<String, Validacao> doInBackground(String... params) {
        super.doInBackground(params);

        Pair pair;
        Validacao validacao;

        try {

            pair = new Pair<>("receberTransportadoras", sincronizar("receberLotesTransportadoras", "receberTransportadoras", "transportadora"));
        } catch (Exception e) {
            // Any exception is logged and returned under the "doInBackGround" key instead of the
            // operation name, so the caller can tell a crash from a sync result.
            validacao = new Validacao(true, "Erro doInBackGround", e);
            Controller.gravaLogDeErros(validacao);
            pair = new Pair<>("doInBackGround", validacao);
        }

        return pair;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onProgressUpdate(ProgressStatus... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Pair<String, Validacao> result) {
        super.onPostExecute(result);
    }

    @Override
    protected Validacao processarLote(JSONObject json, ProgressStatus progress) throws JSONException {

        // Rebuilds the inherited gson to parse dates without a time part. The GsonBuilder is
        // shared and mutable, so any later create() on gsonb also keeps yyyy-MM-dd.
        gson = gsonb.setDateFormat("yyyy-MM-dd").create();

        Validacao valida = null;

        final JSONArray ja = extrairFeedbackArray(json);

        TransportadorasController transportadorasController = new TransportadorasController();

        for (int i = 0; i < ja.length(); i++) {

            final JSONObject jsonObject = ja.getJSONObject(i);



            final String jsonString = jsonObject.toString();



            Transportadora transportadora = gson.fromJson(jsonObject.toString(), Transportadora.class);

            // These three fields are read straight from the JSON and override whatever Gson
            // mapped, and a missing key throws JSONException out of the batch. isAtivo is an
            // integer flag, so only 1 becomes true.
            transportadora.setIdErp(jsonObject.getInt("idErp"));

            transportadora.setAtivo(jsonObject.getInt("isAtivo") == 1);

            transportadora.setIdWebService(jsonObject.getInt("id"));

            // When a stored record has the same web-service id, its local id is copied onto the
            // incoming one, so the save carries that row's id.
            Transportadora transAux = transportadorasController.getByidWebService(transportadora.getIdWebService());

            if(transAux != null){

                transportadora.setId(transAux.getId());

            }

            valida = transportadorasController.gravar(transportadora);

            // The first failed save stops the batch and is returned, and records saved before it
            // stay written. An empty feedback array returns null.
            if (valida.getErro()) {
                break;
            }

            // Progress counts only records that were saved successfully.
            progress.setProgresso(progress.getProgresso() + 1);
            publishProgress(progress);
        }

        return valida;
    }
}
