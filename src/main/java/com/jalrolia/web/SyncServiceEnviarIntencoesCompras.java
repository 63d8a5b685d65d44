/*
 * Uploads unsent purchase intentions one request each with function "enviarIntencoesCompras",
 * after the base class's waits in doInBackground. Each intention is prepared, serialized with only
 * @Expose fields and sent with the serial. On success it is marked as sent, given the returned id
 * and saved. The first error reply stops the upload, and an exception also sends a failure notice.
 */
package com.jalrolia.web;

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

public class SyncServiceEnviarIntencoesCompras extends SyncService {

	public SyncServiceEnviarIntencoesCompras(){
		super("Intenções de Compra");
	}

	public Validacao enviarIntencoesCompras(){
		
		IntencoesComprasController ic = new IntencoesComprasController();
		Validacao valida;
		
		
		
		try {

			Gson gs = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
			
			List<IntencaoCompra> lista = ic.getNotSended();
			IntencaoCompra intencao;

			if (lista != null) {
				JSONObject j;
				ProgressStatus progress = new ProgressStatus("enviarIntencoesCompras", 0, lista.size(), "Iniciou o envio de Intencoes de Compra");
				for (int i = 0; i < lista.size(); i++) {
					
					intencao = lista.get(i);
					// prepareForSend runs before serialization, so whatever it changes is what
					// gets sent.
					intencao.prepareForSend();
					j = new JSONObject(gs.toJson(intencao));
					
					// Adds serial and sets the function on ws before the JSON parameter.
					preparaWs("enviarIntencoesCompras");
					ws.addParam("json",j.toString());
					String result =  ws.call();
					
					j = new JSONObject(result);
					valida = getValidacao(j);
					// Intentions sent before the rejected one are already saved as sent.
					if (valida.erro) return valida;
					
					j = extrairFeedback(j);
					
					progress.setProgresso(i + 1);
					this.publishProgress(progress);
					
					intencao.setIsEnviado(true);
					// The id is read from the key "idWebService", not "id" as in the other upload
					// tasks.
					intencao.setIdWebService(j.getInt("idWebService"));
					
					ic.gravaIntencaoCompra(intencao);
									
				}
				// Zero only when the list was empty, and only then is the final status published.
				if (progress.getMax() == 0) {
					valida = new Validacao(false, "Não há visitas pendentes", null);
					this.publishProgress(progress);
				}
				else {
					valida = new Validacao(false, "Visitas enviadas com sucesso!", null);
					progress.setStatus("Visitas enviados com sucesso!");
					
				}
				
				return valida;
			} else {
				// A null list counts as nothing to send, not as an error.
				valida = new Validacao(false, "Não há intencoes de compra pendentes", null);
				return valida;
			}
		} catch (Exception ex) {

			valida = new Validacao(true, "Erro enviar Visitas!",ex);
			Controller.gravaLogDeErros(valida);
			// The failure notice goes out with hash "enviarIntencoesCompras".
			if (!setSucesso("enviarIntencoesCompras",0)){
			  valida = new Validacao(true, "Erro ao enviar aviso de fracasso ao servidor", null);
			}
		}
		return valida;
	}
	
	@Override
	protected Pair<String, Validacao> doInBackground(String... params){
	  // Blocks until dependencies finish and fewer than three tasks run; the base return value is
	  // ignored.
	  super.doInBackground(params);
		try{
			return new Pair<String, Validacao>("enviarIntencoesCompras",enviarIntencoesCompras());
		}
		catch(Exception e){
			Validacao v = new Validacao(true,"Erro doInBackGround",e);
			Controller.gravaLogDeErros(v);
			return new Pair<String, Validacao>("doInBackGround",v);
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
	protected Validacao processarLote(JSONObject json,ProgressStatus progress) throws JSONException {
		// Returns null; batch download through sincronizar is not used here.
		return null;
	}
	

	
}
