/*
 * Base for background sync tasks that talk to the server through one shared HttpService client.
 * The constructor loads the access key that supplies the server URL and serial, then builds the
 * client and a Gson instance. sincronizar runs the download path: it asks the server for a list of
 * batches, fetches each one, hands it to the subclass's processarLote and confirms it, then
 * confirms the extra PDA batch. Tasks can depend on each other with putWait, addListener and
 * notifyTerminate, and doInBackground also waits until SyncManager reports fewer than three
 * running tasks. Progress and final results are passed on to SyncManager.
 */
package com.jalrolia.web;

import android.os.AsyncTask;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalrolia.controllers.ChaveAcessoController;
import com.jalrolia.controllers.Controller;
import com.jalrolia.model.ChaveAcesso;
import com.jalrolia.model.FeedbackLotes;
import com.jalrolia.utils.DateSerializer;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SyncService extends AsyncTask<String, ProgressStatus, Pair<String, Validacao>> {

  /**
   * Shared by every request this task makes. Parameters added with addParam stay on it between
   * calls; setSucesso is the one method here that clears them first.
   */
  protected HttpService ws;
  protected GsonBuilder gsonb;
  protected Gson gson;
  /**
   * Supplies the server URL used to build ws and the serial sent with each request.
   */
  protected ChaveAcesso chaveAcesso;
  private ProgressStatus progressStatus;
  /**
   * Tasks to notify when this one finishes or is cancelled.
   */
  protected ArrayList<SyncService> listeners;
  /**
   * Tasks this one still waits for; it is started once this list becomes empty.
   */
  protected ArrayList<SyncService> waitingFor;
  /**
   * Set to true only after doInBackground's waits finish, and back to false in onPostExecute.
   */
  private Boolean executando;
  private String label;

  public ProgressStatus getProgressStatus() {
    return this.progressStatus;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  /**
   * Hook that sincronizar calls once, after publishing the first progress and before fetching any
   * batch; by default it does nothing.
   */
  protected void antesDeProcessar() {
  }

  /**
   * Failures here are logged, not thrown, so chaveAcesso, ws or gson can stay null and later calls
   * will fail on them.
   */
  public SyncService(String label) {
    this.setLabel(label);
    this.executando = false;
    this.listeners = new ArrayList<SyncService>();
    this.waitingFor = new ArrayList<SyncService>();
    try {
      ChaveAcessoController chaveAcessoController = new ChaveAcessoController();
      this.chaveAcesso = chaveAcessoController.getChaveAcesso();
      this.ws = new HttpService(chaveAcesso.getUrl());
      // Dates in server JSON are parsed and written by DateSerializer, and extrairFeedbackLote
      // relies on this gson instance.
      gsonb = new GsonBuilder().registerTypeAdapter(Date.class, new DateSerializer());
      gson = gsonb.create();
    } catch (Exception ex) {
      Controller.gravaLogDeErros(new Validacao(true, "Erro Construtor " + this.getClass().getName(), ex));
    }
  }

  protected JSONObject extrairFeedback(JSONObject json) throws JSONException {

    return json.getJSONObject("feedback");

  }

  protected JSONArray extrairFeedbackArray(JSONObject json) throws JSONException {

    return json.getJSONArray("feedback");

  }

  /**
   * Splits the batch list: the first hash becomes lotePda and the rest stay in lotes for download.
   * For example, lotes [a, b, c] becomes lotePda a with lotes [b, c]. An empty list leaves lotePda
   * unset.
   */
  protected FeedbackLotes extrairFeedbackLote(JSONObject json) throws JSONException {

    FeedbackLotes l = gson.fromJson(json.getJSONObject("feedback").toString(), FeedbackLotes.class);
    if (l.lotes.size() > 0) {
      l.lotePda = l.lotes.get(0);
      l.lotes.remove(0);
    }
    return l;

  }

  /**
   * Captura, traduz as partes importantes para nossa classe e retorna uma instancia de Validacao.
   */
  protected Validacao getValidacao(JSONObject json) {

    // erro is the negation of "success", so success false gives erro true. If "success" or "msg"
    // is missing or has the wrong type, the whole result is replaced by a decode error.
    Validacao validacao = new Validacao();
    try {

      validacao.setErro(!json.getBoolean("success"));
      validacao.setMensagem(json.getString("msg"));

      if (json.has("errors")) {
        validacao.setDetalhes("Errors: " + json.getString("errors"));
      }
      if (json.has("debug")) {
        validacao.setDetalhes(validacao.getDetalhes() + "\n Debug: " + json.getString("debug"));
      }


    } catch (JSONException e) {
      validacao = new Validacao(true, "Não foi possível decodificar retorno do servidor", e);
    }


    return validacao;
  }

  /**
   * Adds serial and sets the function, but keeps any parameters already on ws.
   */
  protected void preparaWs(String function) {

    ws.addParam("serial", String.valueOf(chaveAcesso.getSerial()));
    ws.setFunction(function);

  }

  protected void preparaWs(String function, String hash) {

    ws.addParam("serial", String.valueOf(chaveAcesso.getSerial()));
    ws.addParam("hash", hash);
    ws.setFunction(function);

  }

  /**
   * Only transport failures give an error result, and the server's reply body is never read. The
   * method returns no error whenever the call itself completes.
   */
  protected Validacao confirmaLote(String lote) {

    ws.addParam("serial", String.valueOf(chaveAcesso.getSerial()));
    ws.addParam("hash", lote);
    ws.setFunction("confirmaLote");

    try {

      ws.call();

    } catch (KeyManagementException e) {
      return new Validacao(true, "Erro de handshake com o servidor", e);
    } catch (NoSuchAlgorithmException e) {
      return new Validacao(true, "Erro NoSuchAlgorithm com o servidor", e);
    } catch (IOException e) {
      return new Validacao(true, "Houve um problema ao conectar-se com o servidor", e);
    }

    return new Validacao(false, "", null);

  }

  /**
   * Same as confirmaLote but with the PDA function; sincronizar does not check its result.
   */
  protected Validacao confirmaLotePda(String lote) {

    ws.addParam("serial", String.valueOf(chaveAcesso.getSerial()));
    ws.addParam("hash", lote);
    ws.setFunction("confirmaLotePda");

    try {

      ws.call();

    } catch (KeyManagementException e) {
      return new Validacao(true, "Erro de handshake com o servidor", e);
    } catch (NoSuchAlgorithmException e) {
      return new Validacao(true, "Erro NoSuchAlgorithm com o servidor", e);
    } catch (IOException e) {
      return new Validacao(true, "Houve um problema ao conectar-se com o servidor", e);
    }

    return new Validacao(false, "", null);

  }

  /**
   * funcao is the server function that lists the batches, funcaoProgress tags the progress, and
   * entidade is used only in messages. The first batch that fails to fetch, process or confirm
   * ends the run with that batch's Validacao.
   */
  protected Validacao sincronizar(String funcao, String funcaoProgress, String entidade) {
    String result = null;
    Validacao validacao;
    try {

      preparaWs(funcao);

      result = ws.call();

      // processa retorno e captura a lista de lotes disponíveis
      FeedbackLotes feedback = extrairFeedbackLote(new JSONObject(result));

      // prepara valores do status e publica o progresso
      ProgressStatus progress = new ProgressStatus(funcaoProgress, 0, feedback.count, "Iniciou sincronização de " + entidade + "(s)");
      publishProgress(progress);

      this.antesDeProcessar();
      // itera sobre a lista processando os lotes
      for (String lote : feedback.lotes) {

        // Each batch is fetched by its hash. The server's success flag is checked before the
        // subclass sees the data.
        preparaWs("receberLote");
        ws.addParam("hash", lote);
        result = ws.call();

        JSONObject j = new JSONObject(result);
        validacao = getValidacao(j);

        if (validacao.erro) {
          return validacao;
        }
        // chama o metodo filho para processar o lote que deve ser populado de acordo com
        // a entidade
        validacao = processarLote(j, progress);

        // confirma o recebimento do lote para o servidor se processar sem erros
        if (!validacao.erro) {
          // A failed confirmation ends the sync with its Validacao.
          validacao = confirmaLote(lote);
          if (validacao.erro) {
            return validacao;
          }
        } else {
          return validacao;
        }
      }

      // The PDA batch is confirmed only when the server reported at least one batch, and its
      // result is ignored.
      if (feedback.count > 0) {
        confirmaLotePda(feedback.lotePda);
      }

      progress.setStatus("Sincronizacao concluída");

      // A count of zero publishes the final status and returns "none pending". With a count of 3,
      // for example, the final status is not published here and the success message at the end is
      // returned.
      if (progress.getMax() == 0) {
        validacao = new Validacao(false, "Não há " + entidade + "(s) pendentes", null);

        publishProgress(progress);
        return validacao;
      }

    } catch (KeyManagementException e) {
      return new Validacao(true, "Erro de handshake com o servidor", e);
    } catch (NoSuchAlgorithmException e) {
      return new Validacao(true, "Erro NoSuchAlgorithm com o servidor", e);
    } catch (IOException e) {
      // A connection failure marks the server as offline in SyncManager. result can still be null
      // if the first call failed, so the details then read "Retorno do Servidor: null".
      SyncManager.statusAtual = SyncManager.STATUS_SERVER_OFFLINE;
      validacao = new Validacao(true, "Houve um problema ao conectar-se com o servidor", e);
      validacao.setDetalhes("Retorno do Servidor: " + result);
      return validacao;
    } catch (Exception e) {
      Validacao valida = new Validacao(true, "Erro ao sincornizar " + entidade + "!", e);
      valida.setDetalhes("Retorno do Servidor: " + result);
      Controller.gravaLogDeErros(valida);

      // The failure notice uses funcao as its hash. If the server accepts it, the logged error
      // is returned.
      if (!this.setSucesso(funcao, 0)) {
        return new Validacao(true, "Erro ao enviar aviso de fracasso ao servidor", null);
      }
      return valida;
    }
    return new Validacao(false, "Sincronizacao de " + entidade + "(s) concluída", null);
  }

  public void addListener(SyncService listener) {
    listeners.add(listener);
  }

  /**
   * Called by a finished or cancelled dependency; the last one to report starts this task with
   * execute().
   */
  public void notifyTerminate(SyncService father) {

    waitingFor.remove(father);
    if (this.waitingFor.size() == 0) {

      execute();
    }
  }

  public void putWait(SyncService father) {
    waitingFor.add(father);
  }

  abstract protected Validacao processarLote(JSONObject result, ProgressStatus progressStatus) throws JSONException;

  /**
   * Sends a success or failure flag for hash, but only while SyncManager reports a connection. It
   * returns true only when the reply body is exactly "true". Transport errors are dropped
   * silently, other errors are logged, and every failure returns false.
   */
  public boolean setSucesso(String hash, int sucesso) {
    try {
      if (SyncManager.isConectado()) {
        this.ws.paramClear();
        this.ws.addParam("hash", hash);
        this.ws.addParam("sucesso", String.valueOf(sucesso));
        this.ws.setFunction("setSucesso");
        String result = this.ws.call();
        return result.equals("true");
      }
    } catch (KeyManagementException e) {
    } catch (NoSuchAlgorithmException e) {
    } catch (IOException e) {
    } catch (Exception e) {
      Controller.gravaLogDeErros(new Validacao(true, "Erro setSucesso SyncService", e));
    }
    return false;
  }

  @Override
  protected Pair<String, Validacao> doInBackground(String... params) {
    try {
      // aguarda as tarefas das quais depende e o limite de tarefas simultâneas
      while (waitingFor.size() > 0) {
        Thread.sleep(5000);
      }
      while (SyncManager.getThreadCount() >= 3) {
        Thread.sleep(5000);
      }

      this.executando = true;

    } catch (Exception e) {
      Validacao v = new Validacao(true, "Erro doInBackGround", e);
      Controller.gravaLogDeErros(v);
      return new Pair<String, Validacao>("doInBackGround", v);
    }
    return null;

  }

  @Override
  protected void onCancelled() {

    super.onCancelled();
    for (SyncService ss : listeners) {
      ss.notifyTerminate(this);
    }
  }

  public Boolean isExecuting() {
    return this.executando;
  }

  @Override
  protected void onPostExecute(Pair<String, Validacao> result) {
    try {
      super.onPostExecute(result);
      this.executando = false;
      for (SyncService ss : listeners) {
        ss.notifyTerminate(this);
      }
      SyncManager.addValidacao(result.second);
      SyncManager.notifyThreadPosted(this);
    } catch (Exception e) {
      Controller.gravaLogDeErros(new Validacao(true, "onPostExecute", e));
    }
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
  }

  @Override
  protected void onProgressUpdate(ProgressStatus... values) {
    try {
      super.onProgressUpdate(values);
      this.progressStatus = values[0];
      SyncManager.notifyStatus(values[0]);
    } catch (Exception e) {
      Controller.gravaLogDeErros(new Validacao(true, "onProgressUpdate", e));
    }
  }

}
