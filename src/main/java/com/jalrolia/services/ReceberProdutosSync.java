/*
 * Turns each batch of JSON product results into Produto records and stores each with the group,
 * subgroup and unit of measure it carries. execute passes three names to the inherited sincronizar
 * and wraps its Validacao, or any exception, in a Pair. processarLote maps each JSON object to a
 * Produto and sets its creation time. It then stores the related records before the product and
 * adds one to the shared ProgressStatus for each stored product.
 */
package com.jalrolia.services;

import android.util.Pair;

import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.GrupoController;
import com.jalrolia.controllers.ProdutoController;
import com.jalrolia.controllers.SubGrupoController;
import com.jalrolia.controllers.UnidadeMedidaController;
import com.jalrolia.model.Produto;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceberProdutosSync extends BackgroundSync {

	public ReceberProdutosSync() {
		super("Produtos");
	}

	protected Pair<String, Validacao> execute() {
		try {
			return new Pair<>("receberProdutos",sincronizar("receberLotesProdutos", "receberProdutos", "produto"));

		} catch (Exception e) {
			DebugUtil.log(e);
			Validacao v = new Validacao(true, "Erro doInBackGround", e);
			Controller.gravaLogDeErros(v);
			return new Pair<>("doInBackGround",v);
		}
	}
	
	@Override
	protected Validacao processarLote(JSONObject jResult, ProgressStatus progresso) throws JSONException {
		Validacao valida = null;
		// With an empty array the loop never runs and null is returned.
		JSONArray ja = extrairFeedbackArray(jResult);
		publishProgress(progresso);
		ProdutoController pc = new ProdutoController();
		GrupoController gc = new GrupoController();
		UnidadeMedidaController unc = new UnidadeMedidaController();
		SubGrupoController sgc = new SubGrupoController();
		Date data;
		for (int i = 0; i < ja.length(); i++) {
			JSONObject jsonObject = ja.getJSONObject(i);
			Produto produto = gson.fromJson(jsonObject.toString(), Produto.class);
			// The pattern has no zone, so the time is read in the device's default time zone.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", new Locale("pt", "BR"));
			data = null;
			try {
				data = dateFormat.parse(jsonObject.getString("created_at"));
			} catch (ParseException e) {
				DebugUtil.log(e);
			}
			produto.setDataCadastro(data);
			if (produto.getGrupo() != null) {
				produto.getGrupo().converteHtmlEntities();
				valida = gc.gravarGrupo(produto.getGrupo());
				// A failed group or subgroup save returns at once, which gives the same result the
				// breaks below reach.
				if (valida.getErro()) {
					return valida;
				}
			}
			if (produto.getSubGrupo() != null) {
				produto.getSubGrupo().converteHtmlEntities();
				valida = sgc.gravarSubGrupo(produto.getSubGrupo());
				if (valida.getErro()) {
					return valida;
				}
			}
			valida = unc.gravarUnidadeMedida(produto.getUnidadeMedida());
			if (valida.getErro()) {
				break;
			}
			valida = pc.gravaProduto(produto);
			if (valida.getErro()) {
				break;
			}
			// Only fully stored products are counted, so after a failure progress shows how many
			// succeeded.
			progresso.setProgresso(progresso.getProgresso() + 1);
			publishProgress(progresso);
		}
		return valida;
	}
	
}
