/*
 * Downloads due-date (Vencimento) records, each tied to a local client, and replaces the stored
 * set with them. doInBackground runs the inherited sincronizar with this service's remote names.
 * processarLote wipes the table on its first call, then for each feedback element maps the JSON
 * with gson, resolves the client by cliente_id and saves the record. The instance flag
 * vencimentosApagados keeps the wipe to one call, and onPostExecute afterwards stamps the last
 * due-date sync time in the access key.
 */
package com.jalrolia.web;

import android.util.Pair;

import com.jalrolia.controllers.ChaveAcessoController;
import com.jalrolia.controllers.ClienteController;
import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.VencimentosController;
import com.jalrolia.model.Vencimento;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives Vencimento records in batches. The first batch replaces every stored Vencimento.
 */
public class SyncServiceReceberVencimentos extends SyncService {

    /**
     * Set after the first destroyAll so that later batches add records instead of deleting again.
     * The flag belongs to the instance, so every new service instance wipes once more.
     */
    private boolean vencimentosApagados = false;

    public SyncServiceReceberVencimentos() {
        super("Vencimentos");
    }

    @Override
    protected Pair<String, Validacao> doInBackground(String... params) {
        super.doInBackground(params);

        Pair pair;
        Validacao validacao;

        try {
            pair = new Pair<>("receberVencimentos", sincronizar("receberLotesVencimentos", "receberVencimentos", "Vencimentos"));
        } catch (Exception e) {
            // Exceptions are logged and reported under the "doInBackGround" key.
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

        // Runs on the UI thread after the background work. It stamps the current time as the last
        // due-date sync whether the result was a success or an error, reloading the key before
        // saving it.
        ChaveAcessoController chaveAcessoController = new ChaveAcessoController();
        chaveAcesso = chaveAcessoController.getChaveAcesso();
        chaveAcesso.setDataUltimaSyncVenc(Calendar.getInstance().getTime());
        chaveAcessoController.gravarChaveAcesso(chaveAcesso);
    }

    @Override
    protected Validacao processarLote(JSONObject json, ProgressStatus progress) throws JSONException {
        Validacao valida = null;

        final JSONArray ja = extrairFeedbackArray(json);

        VencimentosController vencimentosController = new VencimentosController();
        ClienteController clienteController = new ClienteController();

        // On the first batch of this sync, deletes all stored records before writing.
        // If the batch stops partway, the deleted rows are not restored here.
        if (!vencimentosApagados) {
            vencimentosController.destroyAll();
            vencimentosApagados = true;
        }

        for (int i = 0; i < ja.length(); i++) {

            final JSONObject jsonObject = ja.getJSONObject(i);

            Vencimento vencimento = gson.fromJson(jsonObject.toString(), Vencimento.class);
            // cliente_id is matched as the client's web-service id, not the local one, and getInt
            // throws if it is absent.
            vencimento.setCliente(clienteController.getClienteByidWebService(jsonObject.getInt("cliente_id")));

            // Every received record is stored with an empty observation, discarding any value Gson
            // mapped.
            vencimento.setObservacao("");

            // A record whose client is not stored locally aborts the batch with an error. For
            // example, with three records where the second's client is unknown, the first is
            // saved, progress moves by one, and the error is returned.
            if(vencimento.getCliente() == null){

                valida = new Validacao(true, "Cliente não entrontrado", null);
                break;

            }

            // Save failures also stop the loop and become the batch result. An empty batch returns
            // null after the wipe.
            valida = vencimentosController.gravaVencimento(vencimento);

            if (valida.getErro()) {
                break;
            }

            progress.setProgresso(progress.getProgresso() + 1);
            publishProgress(progress);
        }

        return valida;
    }
}
