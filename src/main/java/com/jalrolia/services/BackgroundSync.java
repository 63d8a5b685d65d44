package com.jalrolia.services;

import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalrolia.controllers.ChaveAcessoController;
import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.LogDeErrosController;
import com.jalrolia.interfaces.GenericCallBack;
import com.jalrolia.model.ChaveAcesso;
import com.jalrolia.model.FeedbackLotes;
import com.jalrolia.utils.DateSerializer;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;
import com.jalrolia.web.HttpService;
import com.jalrolia.web.SyncManager;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class BackgroundSync {

    protected ChaveAcesso chaveAcesso;
    protected Gson gson;
    protected GsonBuilder gsonb;
    protected HttpService ws;
    private String label;
    ProgressStatus mProgressStatus;
    private GenericCallBack<ProgressStatus> mCallBack;

    protected BackgroundSync(String label) {
        this.label = label;

        // Runs during construction, before any subclass field initializers, so an overriding
        // init() must not rely on them.
        init();
    }

    public void setCallBack(GenericCallBack<ProgressStatus> mCallBack) {
        this.mCallBack = mCallBack;
    }

    /**
     * <p>Inicializa a chave de acesso, o WebService e o Gson.</p>
     */
    protected void init() {

        final ChaveAcessoController chaveAcessoController = new ChaveAcessoController();
        this.chaveAcesso = chaveAcessoController.getChaveAcesso();
        // Assumes a stored access key exists; a null key fails here with NullPointerException.
        this.ws = new HttpService(this.chaveAcesso.getUrl());
        this.gsonb = new GsonBuilder().registerTypeAdapter(Date.class, new DateSerializer());
        this.gson = gsonb.create();
    }

    /**
     * <p>Executar algumas discisões antes da devida sincronização.</p>
     */
    protected void antesDeProcessar() {

    }

    /**
     * Retora um objeto JSON com o feedback
     *
     * @param retorno
     * @return JSONObject com o feedback
     * @throws JSONException
     */
    protected JSONObject extrairFeedback(JSONObject retorno) throws JSONException {
        return retorno.getJSONObject("feedback");
    }

    /**
     * Retora um Array JSON com o feedback
     *
     * @param retorno
     * @return JSONArray com o feedback
     * @throws JSONException
     */
    protected JSONArray extrairFeedbackArray(JSONObject retorno) throws JSONException {
        return retorno.getJSONArray("feedback");
    }

    /**
     * <p>Retorna um Objeto com o feedback dos lotes; o primeiro lote é separado como lote do PDA.</p>
     *
     * @param retorno
     * @return FeedbackLotes
     * @throws JSONException
     */
    protected FeedbackLotes extrairFeedbackLote(JSONObject retorno) throws JSONException {
        // The first lot is the PDA lot. It is removed so the loop sees only data lots: [A,B,C]
        // gives lotePda A and lotes [B,C]. An empty list leaves lotePda unset.
        FeedbackLotes feedback = this.gson.fromJson(retorno.getJSONObject("feedback").toString(), FeedbackLotes.class);

        if (feedback.lotes.size() > 0) {
            feedback.lotePda = feedback.lotes.get(0);
            feedback.lotes.remove(0);
        }

        return feedback;
    }

    /**
     * Reotorna um objeto com a validacao do feeedback.
     *
     * @param retorno
     * @return Validacao com o feedback do lote.
     */
    protected Validacao getValidacao(JSONObject retorno) {
        Validacao v = new Validacao();
        try {
            // A missing "success" or "msg" key throws JSONException. The result is then a logged
            // error instead of a partial one.
            v.setErro(!retorno.getBoolean("success"));
            v.setMensagem(retorno.getString("msg"));
            if (retorno.has("errors")) {
                v.setDetalhes("Errors: " + retorno.getString("errors"));
            }
            if (retorno.has("debug")) {
                // Debug text is appended after any errors text.
                v.setDetalhes(v.getDetalhes() + "\n Debug: " + retorno.getString("debug"));
            }
        } catch (JSONException e) {
            Validacao valida = new Validacao(true, "Não foi possível decodificar retorno do servidor", e);
            LogDeErrosController.gravaLogDeErros(valida);
            v = valida;
        }
        return v;
    }


    /**
     * <p>Método responsável por preparar as informações para que o WebService possa reagir de forma adequada.</p>
     *
     * @param function
     */
    protected void preparaWs(String function) {
        this.ws.addParam("serial", String.valueOf(chaveAcesso.getSerial()));
        this.ws.setFunction(function);
    }

    /**
     * <p><b>Sobrecarga do método preparaWS().</b></p>
     * <p>Método responsável por preparar as informações para que o WebService possa reagir de forma adequada.</p>
     *
     * @param function
     * @param hash
     */
    protected void preparaWs(String function, String hash) {
        this.ws.addParam("serial", String.valueOf(chaveAcesso.getSerial()));
        this.ws.addParam("hash", hash);
        this.ws.setFunction(function);
    }

    /**
     * <p>Confirma o lote para o servidor.</p>
     *
     * @param lote
     * @return Validacao com o feedback.
     */
    protected Validacao confirmaLote(String lote) {

        // Transport failures come back as an error Validacao instead of being thrown. The response
        // body is not read.
        this.ws.addParam("serial", String.valueOf(chaveAcesso.getSerial()));
        this.ws.addParam("hash", lote);
        this.ws.setFunction("confirmaLote");

        try {
            this.ws.call();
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
     * <p>Confirma o lote do PDA para o servidor.</p>
     *
     * @param hash
     * @return Validacao com o feedback.
     */
    protected Validacao confirmaLotePda(String hash) {

        this.ws.addParam("serial", String.valueOf(chaveAcesso.getSerial()));
        this.ws.addParam("hash", hash);
        this.ws.setFunction("confirmaLotePda");

        try {
            this.ws.call();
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
     * <p>Informa ao servidor o resultado (sucesso ou fracasso) do envio.</p>
     *
     * @param hash
     * @param sucesso
     * @return true se o servidor confirmou
     */
    public boolean setSucesso(String hash, int sucesso) {
        boolean sucess = false;
        try {
            if (SyncManager.isConectado()) {
                // Parameters are cleared first, so only hash and sucesso are sent here, without
                // the serial.
                this.ws.paramClear();
                this.ws.addParam("hash", hash);
                this.ws.addParam("sucesso", String.valueOf(sucesso));
                this.ws.setFunction("setSucesso");
                String retorno = this.ws.call();
                // Only a response of exactly "true" counts as confirmed. Returns false without
                // calling when not connected.
                if (retorno.equals("true")) {
                    sucess = true;
                }
            }
        } catch (KeyManagementException e) {
        } catch (NoSuchAlgorithmException e) {
        } catch (IOException e) {
        } catch (Exception e) {
            Controller.gravaLogDeErros(new Validacao(true, "Erro setSucesso SyncService", e));
        }
        return sucess;
    }

    /**
     * <p>Método responsavel por realizar a sincronização de lotes com o servidor.</p>
     *
     * @param funcao
     * @param funcaoProgress
     * @param entidade
     * @return Validacao
     */
    protected Validacao sincronizar(String funcao, String funcaoProgress, String entidade) {

        Validacao validacao;
        String retorno = null;

        try {
            // Realiza uma requisição e retora o feedback
            preparaWs(funcao);
            retorno = this.ws.call();
            FeedbackLotes feedback = extrairFeedbackLote(new JSONObject(retorno));

            ProgressStatus progress = new ProgressStatus(funcaoProgress, 0, feedback.count, "Iniciou sincronização de " + entidade + "(s)");
            publishProgress(progress);

            // The hook runs after the lot list is known and before any lot is received.
            antesDeProcessar();

            for (String lote : feedback.lotes) {

                preparaWs("receberLote");
                this.ws.addParam("hash", lote);
                retorno = this.ws.call();
                JSONObject jsonRetorno = new JSONObject(retorno);

                // Any server-reported or processing error returns at once. That lot, later lots
                // and the PDA lot stay unconfirmed.
                validacao = getValidacao(jsonRetorno);
                if (validacao.erro) {
                    return validacao;
                }

                validacao = processarLote(jsonRetorno, progress);
                if (validacao.erro) {
                    return validacao;
                }

                // A lot is confirmed only after it was processed. A failed confirmation ends the
                // sync with its Validacao.
                validacao = confirmaLote(lote);
                if (validacao.erro) {
                    return validacao;
                }
            }

            // Confirmação do lote
            if (feedback.count > 0) {
                // Reached only when every data lot succeeded.
                confirmaLotePda(feedback.lotePda);
            }

            progress.setStatus("Sincronizacao de " + this.label.toLowerCase() + " concluída");
            // Progress is published again here only when nothing was pending.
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
            SyncManager.statusAtual = SyncManager.STATUS_SERVER_OFFLINE;
            validacao = new Validacao(true, "Houve um problema ao conectar-se com o servidor", e);
            // retorno holds the last response received, or null if the first call failed.
            validacao.setDetalhes("Retorno do Servidor: " + retorno);
            return validacao;
        } catch (Exception e) {
            Validacao valida = new Validacao(true, "Erro ao sincornizar " + entidade + "!", e);
            valida.setDetalhes("Retorno do Servidor: " + retorno);
            Controller.gravaLogDeErros(valida);
            // Reports failure to the server with the function name as hash. If that report fails,
            // that error is returned instead of the sync error.
            if (!setSucesso(funcao, 0)) {
                return new Validacao(true, "Erro ao enviar aviso de fracasso ao servidor", e);
            }
            return valida;
        }

        return new Validacao(false, "Sincronizacao de " + this.label.toLowerCase() + " concluída", null);
    }

    /**
     * Método responsavel por processar os lotes, esse método é abstrato cada entidade deve ter um implementação especifica.
     * Responsavel pelo devido processamento do retorno lote de informações.
     *
     * @param lote
     * @param progress
     * @return Validacao
     * @throws JSONException
     */
    protected abstract Validacao processarLote(JSONObject lote, ProgressStatus progress) throws JSONException;

    /**
     * Runs the step and returns its name with the result. Each step overrides it; a step that does
     * not has nothing to run and returns null.
     */
    protected Pair<String, Validacao> execute() {
        return null;
    }

    /**
     * Notifica a interface gráfica sobre o andamento da sincronização.
     *
     * @param progressStatus
     */
    protected void publishProgress(ProgressStatus progressStatus) {
        mProgressStatus = progressStatus;
        // setCallBack must be called before syncing; mCallBack is otherwise null.
        mCallBack.callBack(mProgressStatus);
    }
}
