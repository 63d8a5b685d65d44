/*
 * Uploads pending clients one "enviarCliente" request at a time, after the base class's waits in
 * doInBackground. Each accepted client stores the web-service id and ERP id the server returns,
 * gets alterado reset to 0 and is saved. The first error reply stops the upload.
 */
package com.jalrolia.web;

import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalrolia.controllers.ClienteController;
import com.jalrolia.controllers.Controller;
import com.jalrolia.model.Cliente;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncServiceEnviarClientes extends SyncService {

  public SyncServiceEnviarClientes() {
    super("Clientes");
  }

  public Validacao enviarClientes() {

    ClienteController cc = new ClienteController();
    Validacao valida;

    try {

      // Plain Gson with no @Expose filter, so all serializable fields of Cliente are sent.
      Gson gs = new GsonBuilder().create();

      List<Cliente> lista = cc.getClientePendentes();

      if (lista != null) {
        String json;
        JSONObject j;
        ProgressStatus progress = new ProgressStatus("enviarClientes", 0, lista.size(), "Iniciou o envio de Clientes");
        for (int i = 0; i < lista.size(); i++) {
          json = gs.toJson(lista.get(i));
          this.ws.addParam("serial", String.valueOf(this.chaveAcesso.getSerial()));
          this.ws.addParam("json", json);
          this.ws.setFunction("enviarCliente");
          String result = this.ws.call();
          j = new JSONObject(result);

          valida = this.getValidacao(j);

          // Clients before the rejected one are already saved, and the rest stay as they were.
          if (valida.erro) {
            return valida;
          }

          j = this.extrairFeedback(j);

          progress.setProgresso(i + 1);
          this.publishProgress(progress);
          // The reply's feedback must hold both "id" and "idErp". A missing key throws and goes to
          // the catch.
          lista.get(i).setIdWebService(j.getInt("id"));
          lista.get(i).setIdErp(j.getInt("idErp"));
          lista.get(i).setAlterado(0);
          cc.gravaCliente(lista.get(i));
        }
        // Zero only for an empty list. In that case the status is published, otherwise only set.
        if (progress.getMax() == 0) {
          valida = new Validacao(false, "Não há clientes pendentes", null);
          this.publishProgress(progress);
        } else {
          valida = new Validacao(false, "Clientes enviados com sucesso!", null);
          progress.setStatus("Clientes enviados com sucesso!");

        }

        return valida;
      } else {
        // A null list is not an error; this result is returned at the end.
        valida = new Validacao(false, "Não há clientes pendentes", null);
      }
    } catch (Exception ex) {

      // After logging, a failure notice is sent with hash "enviarCliente". If the server does not
      // answer "true", or there is no connection, that outcome replaces the logged error.
      valida = new Validacao(true, "Erro enviar clientes!", ex);
      Controller.gravaLogDeErros(valida);
      if (!this.setSucesso("enviarCliente", 0)) {
        valida = new Validacao(true, "Erro ao enviar aviso de fracasso ao servidor", null);
      }
    }
    return valida;
  }

  @Override
  protected Pair<String, Validacao> doInBackground(String... params) {
    // Waits for dependencies and the task limit; its return value is ignored.
    super.doInBackground(params);
    try {
      return new Pair<String, Validacao>("enviarClientes", this.enviarClientes());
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
    // Returns null; this task never calls sincronizar.
    return null;
  }

}
