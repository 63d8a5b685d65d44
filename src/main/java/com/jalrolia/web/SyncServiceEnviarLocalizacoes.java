/*
 * Uploads every location not yet marked as sent in one web service request, then flags each one as
 * sent and saves it again once the server accepts the batch. enviarLocalizacoes does the work and
 * returns a Validacao instead of throwing. doInBackground runs it and pairs the result with the
 * operation name.
 */
package com.jalrolia.web;

import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.LocalizacaoController;
import com.jalrolia.model.Localizacao;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncServiceEnviarLocalizacoes extends SyncService {

    public Validacao enviarLocalizacoes() {
        final LocalizacaoController localizacaoController = new LocalizacaoController();
        Validacao valida;
        try {
            // Gson writes only fields marked with @Expose, and writes dates as year-month-day,
            // then a T, then the time to the second.
            final Gson gs = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").excludeFieldsWithoutExposeAnnotation().create();
            final List<Localizacao> lista = localizacaoController.getNotSended();
            // A null list means there is nothing to send, and it is reported with erro false
            // rather than as an error.
            if (lista == null) {
                valida = new Validacao(false, "Não há localizações pendentes", null);
            } else {
                final ProgressStatus progress = new ProgressStatus("enviarLocalizacoes", 0, lista.size(), "Iniciou o envio de Localizacoes");


                // Copies the server ids of the linked client and order into the plain id fields so
                // the serialized JSON carries them. A location without such a link keeps its id
                // field unchanged.
                for (Localizacao loc : lista) {
                    if (loc.getCliente() != null)
                        loc.setCliente_id(loc.getCliente().getIdWebService());
                    if (loc.getPedido() != null)
                        loc.setPedido_id(loc.getPedido().getIdWebService());
                }
                // The whole list goes out as one JSON array, so an empty list is still sent, as
                // [].
                final String json = gs.toJson(lista);
                preparaWs("enviarLocalizacoes");
                ws.addParam("json", json);
                String result = ws.call();
                JSONObject j = new JSONObject(result);
                valida = getValidacao(j);
                // Records are marked only on success. If the server reports an error, its
                // Validacao is returned and every record stays pending.
                if (!valida.erro) {
                    for (int i = 0; i < lista.size(); i++) {
                        Localizacao localizacao = lista.get(i);
                        localizacao.setSended(true);
                        localizacaoController.gravaLocalizacao(localizacao);
                    }
                    progress.setProgresso(lista.size());
                    // Max is the list size, so zero here means an empty list was sent and
                    // accepted.
                    if (progress.getMax() == 0) {
                        valida = new Validacao(false, "Não há Localizacoes pendentes", null);
                        publishProgress(progress);
                    } else {
                        valida = new Validacao(false, "Localizacoes enviadas com sucesso!", null);
                        progress.setStatus("Localizacoes enviados com sucesso!");

                    }
                }
            }
        } catch (Exception e) {
            // Covers failures while loading, serializing, calling or parsing the reply. Each one
            // is logged and returned with the exception attached.
            valida = new Validacao(true, "Erro enviar Localizacoes!", e);
            Controller.gravaLogDeErros(valida);
        }
        return valida;
    }

    public SyncServiceEnviarLocalizacoes() {
        super("Geolocalização");
    }

    /**
     * The catch only sees failures outside enviarLocalizacoes' own try, such as creating the
     * controller, and labels them doInBackGround.
     */
    @Override
    protected Pair<String, Validacao> doInBackground(String... params) {
        super.doInBackground(params);
        Pair<String, Validacao> pair;
        try {
            pair = new Pair<>("enviarLocalizacoes", enviarLocalizacoes());
        } catch (Exception e) {
            final Validacao v = new Validacao(true, "Erro doInBackGround", e);
            Controller.gravaLogDeErros(v);
            pair = new Pair<>("doInBackGround", v);
        }
        return pair;
    }


    /**
     * These lifecycle overrides only delegate to SyncService.
     */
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


    /**
     * Returns null. Sending here goes through enviarLocalizacoes.
     */
    @Override
    protected Validacao processarLote(JSONObject json, ProgressStatus progress) throws JSONException {
        return null;
    }
}
