/*
 * Activates the device's license. receberChaveAcesso asks the web service for the access key tied
 * to the serial and copies its settings into the inherited chaveAcesso. It then fetches the seller
 * for that serial, saves seller and key, rebuilds the seller's price-table links and reports the
 * activation back. All three calls go through the shared ws object, each after adding the serial
 * parameter and setting the function name. doInBackground runs this method rather than
 * sincronizar, processarLote just returns null, and onPostExecute hands the Validacao to the
 * MainUpMarket screen.
 */
package com.jalrolia.web;

import android.util.Pair;

import com.jalrolia.activity.MainUpMarket;
import com.jalrolia.controllers.AppController;
import com.jalrolia.controllers.ChaveAcessoController;
import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.TabelaPrecoController;
import com.jalrolia.controllers.TabelaPrecoVendedorController;
import com.jalrolia.controllers.VendedorController;
import com.jalrolia.model.TabelaPreco;
import com.jalrolia.model.TabelaPrecoVendedor;
import com.jalrolia.model.Vendedor;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncServiceReceberChaveAcesso extends SyncService {

	/**
	 * Screen notified in onPostExecute. When it is null, nothing is notified.
	 */
	private MainUpMarket act;
	/**
	 * Sent as the "serial" parameter of every call in receberChaveAcesso.
	 */
	private String serial;

	public SyncServiceReceberChaveAcesso(MainUpMarket act, String serial) {
		super("Licença de uso");
		this.act = act;
		this.serial = serial;
	}

	public Validacao receberChaveAcesso() {
		Validacao valida;
		String result;
		JSONObject j;
		JSONArray ja;
		int id;

		try {
			ChaveAcessoController cac = new ChaveAcessoController();

			ws.addParam("serial", serial);

			ws.setFunction("receberChaveAcesso");

			result = ws.call();
			j = new JSONObject(result);

			// Testar parse erro
			valida = super.getValidacao(j);

			// If the service reports an error, that Validacao is returned untouched and nothing is
			// saved.
			if (!valida.getErro()) {

				// Extrair objeto do retorno feedback
				j = super.extrairFeedback(j);

				if (j.has("identificacao")) {

					String identificacao = j.getString("identificacao");

					// A non-empty identificacao together with an inactive local key is rejected
					// before any setting is copied. With an empty or absent identificacao the code
					// goes straight to copying the settings.
					if (!identificacao.equals("")) {

						if (!chaveAcesso.getAtivo()) {

							valida = new Validacao(
									true,
									"Sarial já utilizado por outro dispositivo",
									null);

							return valida;
						}
						
					}
				}

				chaveAcesso.setSerial(serial);
				chaveAcesso.setAtivo(true);
				// The service sends flags as integers, and only 1 maps to true, so 0 or 2 give
				// false. getInt throws if a key is missing, which lands in the catch below.
				chaveAcesso.setApenasClientesVendedor((j
						.getInt("apenasClientesVendedor") == 1) ? true : false);
				chaveAcesso.setIsLocalizadorObrigatorio((j
						.getInt("localizacao") == 1) ? true : false);
				chaveAcesso.setPoliticaPreco(j.getInt("politicaPreco"));
				chaveAcesso.setPoliticaPrecoMinimo(j
						.getInt("politicaPrecoMinimo"));
				chaveAcesso.setLayoutPda(j.getInt("layoutPda"));
				chaveAcesso.setTipoSincronizacao(j.getInt("sincronizacao"));
				chaveAcesso
						.setUsaCarteiraDeClientes((j.getInt("usaCarteiraClientes") == 1) ? true
								: false);
				chaveAcesso
						.setBloquearDescontoPromocao((j
								.getInt("bloquearDescontoPromocao") == 1) ? true
								: false);
				chaveAcesso.setUsaCalculoImpostos((j
						.getInt("usaCalculoImpostos") == 1) ? true : false);
				chaveAcesso.setIpServerExternal(j.getString("ipServerExternal"));
				chaveAcesso.setIpServerInternal(j.getString("ipServerInternal"));
				chaveAcesso.setCadastroCliente(j.getInt("cadastroCliente"));
				chaveAcesso.setBloqueiaAcrescimo(j.getInt("bloqueiaAcrescimo"));

				// casasDecimais is optional: 2 switches on four decimal places, while 1 or an
				// absent key leaves it off.
				if (j.has("casasDecimais")) {
					chaveAcesso
							.setUsaQuatroCasasDecimais((j
									.getInt("casasDecimais") == 2) ? true
									: false);
				} else {
					chaveAcesso.setUsaQuatroCasasDecimais(false);
				}

				// Receber Vendedor

				ws.addParam("serial", serial);

				ws.setFunction("receberVendedor");

				// Second call on the same ws, with the serial added again before the function name
				// is set.
				String resultVendedor = ws.call();

				JSONObject jVendedor = new JSONObject(resultVendedor);

				// Testar parse erro
				valida = super.getValidacao(jVendedor);

				// The copied key settings are stored only on this branch. If the seller call
				// reports an error, that error is returned and this method does not save the key.
				if (!valida.getErro()) {

					// Extrair objeto do retorno feedback
					jVendedor = super.extrairFeedback(jVendedor);

					Vendedor v = gson.fromJson(jVendedor.toString(),
							Vendedor.class);

					VendedorController vc = new VendedorController();
					vc.gravaVendedor(v);

					chaveAcesso.setVendedor(v);
					chaveAcesso.setAtivo(true);
					// The seller was saved just before, so the key is stored already pointing at
					// it.
					cac.gravarChaveAcesso(chaveAcesso);
					TabelaPrecoController tbc = new TabelaPrecoController();
					ja = jVendedor.getJSONArray("tabelaPreco_ids");

					// Recebe todas tabelas de preço vinculadas ao vendedor.

					// Antes de receber as permissões novas deve deletar as
					// antigas no banco para não duplicar

					TabelaPrecoVendedorController tabelaPrecoVendedorController = new TabelaPrecoVendedorController();

					// Existing links are deleted before the loop, so the stored links end up
					// matching tabelaPreco_ids.
					tabelaPrecoVendedorController.deletarTabelasPrecosVendedor();

					for (int i = 0; i < ja.length(); i++) {

						id = ja.getInt(i);

						// Ids with no locally stored price table are skipped and get no link.
						TabelaPreco tabela = tbc.getTabelaPrecoById(id);

						// Só inclui a tabela de preço se ainda não estiver
						// vinculada ao vendedor

						if (tabela != null) {

							TabelaPrecoVendedor tabelaPrecoVendedor = tabelaPrecoVendedorController
									.getTabelaPrecoByTabelaPrecoAndVendedor(
											tabela, v);
							// If an id appears twice in the array, the second pass finds the link
							// already saved and adds nothing.
							if (tabelaPrecoVendedor == null) {
								TabelaPrecoVendedor novaTabelaPrecoVendedor = new TabelaPrecoVendedor();
								novaTabelaPrecoVendedor.setTabelaPreco(tabela);
								novaTabelaPrecoVendedor.setVendedor(v);
								tabelaPrecoVendedorController
										.gravaTabelaPrecoVendedor(novaTabelaPrecoVendedor);
							}
						}
					}

					// Enviar identificação da instituição

					ws.addParam("serial", serial);
					ws.addParam("identificacao",
							AppController.IDENTIFICACAO);

					// The reply to enviarAtivacao is not read, so the returned Validacao stays the
					// one from the seller call.
					ws.setFunction("enviarAtivacao");

					ws.call();

				}
			}

		} catch (Exception e) {

			// Retorna erro caso falhe o parse json ou causa adversa!
			valida = new Validacao(true, "Erro ao receber Chave de Acesso!", e);

			// Any exception, from a failed call to a missing JSON key, becomes a logged error
			// result.
			Controller.gravaLogDeErros(valida);
		}
		return valida;
	}

	
	@Override
	protected Pair<String, Validacao> doInBackground(String... params) {
		super.doInBackground(params);

		Pair<String, Validacao> pair;
		try {

			if (params.length > 0) {
				if (params[0].equals("isTestEnv")) {
				}
			}

			Validacao valida = receberChaveAcesso();
			pair = new Pair<String, Validacao>("receberChaveAcesso", valida);
		} catch (Exception e) {

			Validacao v = new Validacao(true, "Erro doInBackGround", e);

			Controller.gravaLogDeErros(v);

			pair = new Pair<String, Validacao>("doInBackGround", v);
		}

		return pair;
	}

	@Override
	protected void onCancelled() {

		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Pair<String, Validacao> result) {

		// Only notifies the screen. The superclass onPostExecute is not called here.
		if (act != null) {
			act.notifyAtivation(result.second);
		}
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
	protected Validacao processarLote(JSONObject json, ProgressStatus progress)
			throws JSONException {
		return null;
	}

	
}
