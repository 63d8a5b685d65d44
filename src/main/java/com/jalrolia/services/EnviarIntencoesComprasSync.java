/*
 * Uploads unsent purchase intentions one per request, then marks each as sent with its server id
 * and saves it through IntencoesComprasController. Each intention passes through prepareForSend
 * before serialization. preparaWs receives the function name before the json parameter is added to
 * the call. A thrown failure is logged and reported to the server through setSucesso.
 */
package com.jalrolia.services;

import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.IntencoesComprasController;
import com.jalrolia.model.IntencaoCompra;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EnviarIntencoesComprasSync extends BackgroundSync {

	public EnviarIntencoesComprasSync() {
		super("Intenções de Compra");
	}

	public Validacao enviarIntencoesCompras() {
		IntencoesComprasController ic = new IntencoesComprasController();
		Validacao validacao;
		try {
			Gson gs = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
			List<IntencaoCompra> lista = ic.getNotSended();
			if (lista != null) {
				JSONObject j;
				ProgressStatus progress = new ProgressStatus("enviarIntencoesCompras", 0, lista.size(), "Iniciou o envio de Intencoes de Compra");
				for (int i = 0; i < lista.size(); i++) {
					IntencaoCompra intencao = lista.get(i);
					// Runs before toJson, so whatever prepareForSend changes becomes part of the
					// serialized payload.
					intencao.prepareForSend();
					JSONObject json = new JSONObject(gs.toJson(intencao));
					preparaWs("enviarIntencoesCompras");
					ws.addParam("json", json.toString());
					String result = ws.call();
					j = new JSONObject(result);
					validacao = getValidacao(j);
					// Returns on the first reported error; intentions already sent stay marked,
					// and the rest remain pending.
					if (validacao.erro)
						return validacao;
					j = extrairFeedback(j);
					progress.setProgresso(i + 1);
					publishProgress(progress);
					intencao.setIsEnviado(true);
					// Here the server id is read from the "idWebService" key, not from "id" as in
					// the note and client senders.
					intencao.setIdWebService(j.getInt("idWebService"));
					ic.gravaIntencaoCompra(intencao);
				}
				// With no pending intentions the list size, and so max, is 0.
				if (progress.getMax() == 0) {
					validacao = new Validacao(false, "Não há visitas pendentes", null);
					publishProgress(progress);
				} else {
					validacao = new Validacao(false, "Visitas enviadas com sucesso!", null);
					progress.setStatus("Visitas enviados com sucesso!");
				}
			} else
				validacao = new Validacao(false, "Não há intencoes de compra pendentes", null);
		} catch (Exception e) {
			validacao = new Validacao(true, "Erro enviar Visitas!", e);
			Controller.gravaLogDeErros(validacao);
			// Failure is reported to the server with 0. If that report also fails, the returned
			// Validacao keeps only a message, because the exception was already logged.
			if (!setSucesso("enviarIntencoesCompras", 0))
				validacao = new Validacao(true, "Erro ao enviar aviso de fracasso ao servidor", null);
		}
		return validacao;
	}

	protected Pair<String, Validacao> execute() {
		Pair<String, Validacao> executeResult;
		try {
			executeResult = new Pair<String, Validacao>("enviarIntencoesCompras", enviarIntencoesCompras());
		} catch (Exception e) {
			Validacao validacao = new Validacao(true, "Erro doInBackGround", e);
			Controller.gravaLogDeErros(validacao);
			executeResult = new Pair<String, Validacao>("doInBackGround", validacao);
		}
		return executeResult;
	}

	@Override
	protected Validacao processarLote(JSONObject resposta, ProgressStatus status) throws JSONException {
		return null;
	}
}
