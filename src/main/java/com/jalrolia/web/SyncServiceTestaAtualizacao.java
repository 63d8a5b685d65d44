/*
 * Checks whether the server offers a different app version and, if so, downloads the update in the
 * background, then reports the outcome to a Handler. The constructor loads the access key and
 * builds the HttpService and Gson. getVersao asks the server for its version through preparaWs,
 * and doInBackground compares it with AppController.VERSAO_ATUAL and triggers the download.
 * onPostExecute then sends the Boolean result to the Handler on the UI thread.
 */
package com.jalrolia.web;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalrolia.controllers.AppController;
import com.jalrolia.controllers.ChaveAcessoController;
import com.jalrolia.controllers.Controller;
import com.jalrolia.model.ChaveAcesso;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONObject;

public class SyncServiceTestaAtualizacao extends AsyncTask<String, ProgressStatus, Boolean> {


    protected ChaveAcesso chaveAcesso;
    protected HttpService ws;
    protected Gson gson;
    protected GsonBuilder gsonb;
    /**
     * Receives the result message. If it is null, onPostExecute catches and logs the resulting
     * exception.
     */
    private Handler mHandler;

    public SyncServiceTestaAtualizacao(Handler handler) {
        super();
        try {
            this.mHandler = handler;
            ChaveAcessoController chaveAcessoController = new ChaveAcessoController();
            chaveAcesso = chaveAcessoController.getChaveAcesso();
            ws = new HttpService(chaveAcesso.getUrl());
            gsonb = new GsonBuilder();
            gson = gsonb.setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

        } catch (Exception e) {
            Controller.gravaLogDeErros(new Validacao(true, "Erro Construtor " + this.getClass().getName(), e));
        }
    }

    /**
     * Both overloads add the device serial and select the remote function on the shared
     * HttpService. The second overload also sends a hash.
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

    public String getVersao() {
        String versao;
        try {
            preparaWs("getVersao");

            final JSONObject json = new JSONObject(ws.call());
            versao = json.getString("versao");
        } catch (Exception e) {
            DebugUtil.log(e);
            Controller.gravaLogDeErros(new Validacao(true, "Erro getVersao SyncService", e));
            versao = AppController.VERSAO_ATUAL;
        }

        return versao;
    }

    @Override
    protected Boolean doInBackground(String... params) {

        try {

            // Updates only when the versions differ ignoring case and a local version is defined.
            // For example, server "1.3" against local "1.2" downloads, while "1.2" against "1.2"
            // returns false.
            if (!getVersao().equalsIgnoreCase(AppController.VERSAO_ATUAL) && !AppController.VERSAO_ATUAL.equals("")) {
                // The status is switched to updating before the download starts, and true is
                // returned only when downloadUpdate ends without throwing.
                SyncManager.statusAtual = SyncManager.STATUS_UPDATING;
                preparaWs("getUpdate");

                ws.downloadUpdate();

                return true;
            }

        } catch (Exception e) {

            Validacao validacao = new Validacao(true, "Erro doInBackGround", e);
            Controller.gravaLogDeErros(validacao);
            return false;
        }

        return false;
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
    protected void onPostExecute(Boolean result) {
        try {
            Message msg = new Message();
            msg.obj = result;
            // what = 1 marks the message, and obj carries the Boolean so the Handler can tell
            // whether an update was downloaded.
            msg.what = 1;
            mHandler.sendMessage(msg);

        } catch (Exception e) {
            Controller.gravaLogDeErros(new Validacao(true, "onPostExecute", e));
        }
    }
}
