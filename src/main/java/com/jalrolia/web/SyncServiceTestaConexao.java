/*
 * Tests whether the server accepts this device's access key and records the result. testaConexao
 * calls the remote testaConexao function with the serial and reads either a JSON object with a
 * "feedback" entry or a bare Boolean. It updates the stored ChaveAcesso's active flag to match.
 * doInBackground stores the outcome in SyncManager and signals the optional Handler. No batches
 * are handled here, so processarLote returns null.
 */
package com.jalrolia.web;

import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import com.jalrolia.controllers.ChaveAcessoController;
import com.jalrolia.controllers.Controller;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncServiceTestaConexao extends SyncService {

    private Handler mHandler;

    /**
     * Without a Handler, no message is sent after the test.
     */
    public SyncServiceTestaConexao() {
        super("Connectando");
    }

    public SyncServiceTestaConexao(Handler handler) {
        super("Connectando");
        this.mHandler = handler;
    }

    public boolean testaConexao() {
        return testaConexao(mHandler);
    }

    /**
     * Returns true only when the reply parses as a bare true. Every exception, including the one
     * thrown for false, becomes false.
     */
    public boolean testaConexao(Handler handler) {
        boolean sucesso;
        try {
            sucesso = true;

            ws.setUrl(chaveAcesso.getUrl());
            ws.setFunction("testaConexao");
            ws.addParam("serial", chaveAcesso.getSerial());

            String result = ws.call();

            JSONObject json = null;
            try {
                // A reply that is not a JSON object leaves json null and falls through to parsing
                // the raw text as a Boolean.
                json = new JSONObject(result);
            } catch (Exception e) {
            }

            Boolean conectado = false;
            // When feedback is present, a false isAtivo marks the key inactive and saves it.
            // conectado stays false in this branch, so the method returns false even when isAtivo
            // is true.
            if (json != null && json.has("feedback")) {
                Boolean isAtivo = json.getJSONObject("feedback").getBoolean("isAtivo");
                if (!isAtivo) {
                    chaveAcesso.setAtivo(isAtivo);
                    ChaveAcessoController cac = new ChaveAcessoController();
                    cac.gravarChaveAcesso(chaveAcesso);
                }
            } else {
                // A reply that Gson reads as null fails on unboxing at the next check and is
                // caught, giving false.
                conectado = gson.fromJson(result, Boolean.class);
            }
            if (conectado) {
                // A successful reply reactivates a key stored as inactive and saves it.
                if (!chaveAcesso.getAtivo()) {
                    chaveAcesso.setAtivo(true);
                    ChaveAcessoController cac = new ChaveAcessoController();
                    cac.gravarChaveAcesso(chaveAcesso);
                }
            } else {
                throw new Exception();
            }
        } catch (Exception e) {
            sucesso = false;
        }

        return sucesso;
    }

    @Override
    protected Pair<String, Validacao> doInBackground(String... params) {

        Pair pair;
        Validacao validacao;

        try {

            // The connection result goes only to SyncManager. Once this line runs, the Pair below
            // always carries the success message, whatever testaConexao returned.
            SyncManager.setConectado(testaConexao());

            if (mHandler != null) {
                Message msg = new Message();
                // what = 1 only signals completion and the message carries no result, so the
                // Handler must read the outcome from SyncManager.
                msg.what = 1;
                mHandler.sendMessage(msg);
            }

            validacao = new Validacao();
            validacao.setErro(false);
            validacao.setMensagem("Conectado com sucesso!");
            pair = new Pair<>("testaConexao", validacao);
        } catch (Exception e) {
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

    /**
     * Overrides without calling super, so the base post-execution handling does not run for this
     * service.
     */
    @Override
    protected void onPostExecute(Pair<String, Validacao> result) {

    }

    @Override
    protected Validacao processarLote(JSONObject json, ProgressStatus progress) throws JSONException {
        return null;
    }
}
