/*
 * Uploads locally stored annotations not yet sent, one "enviarAnotacao" request each, after the
 * base class's waits in doInBackground. Each accepted annotation gets the server's id, is marked
 * as sent and is saved. The first error reply stops the upload.
 */
package com.jalrolia.web;

import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalrolia.controllers.AnotacoesController;
import com.jalrolia.controllers.Controller;
import com.jalrolia.model.Anotacao;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncServiceEnviarAnotacoes extends SyncService {

  public SyncServiceEnviarAnotacoes() {
    super("Anotações");
  }

  public Validacao enviarAnotacoes() {

    AnotacoesController ac = new AnotacoesController();
    Validacao valida;

    try {

      // Only fields marked with @Expose are serialized.
      Gson gs = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

      List<Anotacao> lista = ac.getNotSended();
      Anotacao anotacao;

      if (lista != null) {
        JSONObject j;
        ProgressStatus progress = new ProgressStatus("enviarAnotacoes", 0, lista.size(), "Iniciou o envio de Anotações");
        for (int i = 0; i < lista.size(); i++) {
          anotacao = lista.get(i);
          j = new JSONObject(gs.toJson(anotacao));

          // cliente_id is added to the JSON as the client's web-service id.
          j.put("cliente_id", anotacao.getCliente().getIdWebService());
          this.ws.addParam("serial", String.valueOf(this.chaveAcesso.getSerial()));
          this.ws.addParam("json", j.toString());
          this.ws.setFunction("enviarAnotacao");
          String result = this.ws.call();

          j = new JSONObject(result);
          valida = this.getValidacao(j);

          // Stops at the first rejected annotation; earlier ones are already saved as sent and
          // later ones stay pending.
          if (valida.erro) {
            return valida;
          }

          j = this.extrairFeedback(j);

          // Progress counts annotations finished, so after the third of five it shows 3 of 5.
          progress.setProgresso(i + 1);
          this.publishProgress(progress);
          anotacao.setIdWebService(j.getInt("id"));
          anotacao.setIsEnviado(true);
          ac.gravaAnotacao(anotacao);
        }
        // getMax is zero only when the list was empty. Otherwise the final status is set but not
        // published.
        if (progress.getMax() == 0) {
          valida = new Validacao(false, "Não há não anotações pendentes", null);
          this.publishProgress(progress);
        } else {
          valida = new Validacao(false, "Anotações enviadas com sucesso!", null);
          progress.setStatus("Anotações enviadas com sucesso!");

        }

        return valida;
      } else {
        valida = new Validacao(false, "Não há anotações pendentes", null);
        return valida;
      }
    } catch (Exception ex) {

      valida = new Validacao(true, "Erro enviar Anotações!", ex);
      Controller.gravaLogDeErros(valida);
    }
    return valida;
  }

  @Override
  protected Pair<String, Validacao> doInBackground(String... params) {
    // Waits for dependencies and the task limit; the base return value is ignored.
    super.doInBackground(params);
    try {
      return new Pair<String, Validacao>("enviarAnotacoes", this.enviarAnotacoes());
    } catch (Exception e) {
      Validacao v = new Validacao(true, "Erro doInBackGround", e);
      Controller.gravaLogDeErros(v);
      return new Pair<String, Validacao>("doInBackGround", v);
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
    // Returns null; this task uploads directly and never calls sincronizar.
    return null;
  }

}
