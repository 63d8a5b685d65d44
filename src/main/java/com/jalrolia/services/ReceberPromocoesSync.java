/*
 * Turns each batch of JSON results into CadernoPromocao records and stores each with its product
 * entries. processarLote maps each object to a book and points every entry at its locally read
 * Produto and back at the book. It then hands the book to the controller and adds one to the
 * shared progress. execute wraps the inherited sincronizar result, or any exception, in a Pair.
 */
package com.jalrolia.services;

import android.util.Pair;

import com.jalrolia.controllers.CadernosPromocoesController;
import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.ProdutoController;
import com.jalrolia.model.CadernoPromocao;
import com.jalrolia.model.CadernoPromocaoProduto;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceberPromocoesSync extends BackgroundSync {

	public ReceberPromocoesSync() {
		super("Promoções");
	}

	protected Pair<String, Validacao> execute() {
		try {
			// "receberPromocoes" labels the Pair when sincronizar returns; an exception gives
			// "doInBackGround" instead.
			return new Pair<>("receberPromocoes",sincronizar("receberLotesPromocoes", "receberPromocoes", "Promoções"));
		} catch (Exception e) {
			Validacao v = new Validacao(true, "Erro doInBackGround", e);
			Controller.gravaLogDeErros(v);
			return new Pair<>("doInBackGround",v);
		}
	}

	@Override
	protected Validacao processarLote(JSONObject jResult, ProgressStatus progresso) throws JSONException {
		Validacao valida = null;
		JSONArray ja = extrairFeedbackArray(jResult);
		CadernosPromocoesController cadernosPromocoesController = new CadernosPromocoesController();
		for (int i = 0; i < ja.length(); i++) {
			JSONObject jsonObject = ja.getJSONObject(i);
			CadernoPromocao cadernoPromocao = gson.fromJson(jsonObject.toString(), CadernoPromocao.class);
			ProdutoController produtoController = new ProdutoController();
			for(CadernoPromocaoProduto cadernoPromocaoProduto : cadernoPromocao.getCadernoPromocaoProdutos()){
				// The entry's produto_id is resolved to a stored product before the book is saved.
				cadernoPromocaoProduto.setProduto(produtoController.getProdutoById(cadernoPromocaoProduto.getProduto_id()));
				cadernoPromocaoProduto.setCadernoPromocao(cadernoPromocao);
			}
			// The first failed save stops the loop; an empty batch returns null.
			valida = cadernosPromocoesController.gravaCadernoPromocao(cadernoPromocao);
			if (valida.getErro()) {
				break;
			}
			progresso.setProgresso(progresso.getProgresso() + 1);
			publishProgress(progresso);
		}
		return valida;
	}
};
