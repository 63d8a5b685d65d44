/*
 * Sends the orders returned by getPedidos(false), one request per order, after resolving related
 * entities into the id fields the server expects. Orders whose tipo is not Pedido.TIPO_ORCAMENTO
 * are first checked with validarEstoquePedido. Any order with a rejected item or a validation
 * error is only saved locally along with its item messages, while the rest go to enviarPedido. The
 * server's confirmation supplies the date and number saved on the order before setPedidoEnviado
 * runs. The last server response is kept in result so that error logs can include it.
 */
package com.jalrolia.services;

import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.PedidoController;
import com.jalrolia.model.ConfimacaoPedido;
import com.jalrolia.model.ItemPedido;
import com.jalrolia.model.Pedido;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnviarPedidosSync extends BackgroundSync {

	public EnviarPedidosSync() {
		super("Pedidos");
	}

	public Validacao enviarPedidos() {
		Validacao validacao;
		String result = "";
		PedidoController pc = new PedidoController();
		try {
			// The yyyy-MM-dd pattern applies both to order dates written out and to the
			// confirmation date read back with fromJson.
			Gson gs = new GsonBuilder().setDateFormat("yyyy-MM-dd").excludeFieldsWithoutExposeAnnotation().create();
			List<Pedido> lista = pc.getPedidos(false);
			ProgressStatus progress = new ProgressStatus("enviarPedido", 0, lista.size(), "Iniciou o envio de Pedidos");
			publishProgress(progress);
			JSONObject j;
			for (int i = 0; i < lista.size(); i++) {
				Pedido pedido = lista.get(i);
				// Orders without items are neither validated nor sent, but they still advance the
				// progress count.
				if (pedido.getItens().size() > 0) {
					// Prepara dados do Pedido
					pedido.cliente_id = pedido.getCliente().getIdWebService();
					pedido.condicao_pagamento_id = pedido.getCondPag().getId();
					pedido.vendedor_id = chaveAcesso.getVendedor().getId();
					if (pedido.getCarteiraCobranca() != null)
						pedido.carteiraCobranca_id = pedido.getCarteiraCobranca().getId();
					if (pedido.getTransportadora() != null)
						pedido.transportadora_id = pedido.getTransportadora().getId();

					// Prepara dados dos Itens do Pedido para enviar
					for (ItemPedido itemPedido : pedido.getItens()) {
						itemPedido.produto_id = itemPedido.getProduto().getId();
						itemPedido.tabela_preco_id = itemPedido.getTabelaPreco().getId();
						// The item's back reference to its order is cleared before toJson so that
						// serialization does not follow it. It is restored only after a successful
						// send.
						itemPedido.setPedido(null);
					}

					boolean possuiInvalido = false;
					// Converte pedido para enviá-lo
					String json = gs.toJson(pedido);

					// Antes de enviar o pedido, verifica se possui algum item inválido (somente se tipo != 0)
					if (pedido.getTipo() != Pedido.TIPO_ORCAMENTO) {
						try {
							ws.addParam("serial", String.valueOf(chaveAcesso.getSerial()));
							ws.addParam("json", json);
							ws.setFunction("validarEstoquePedido");
							result = ws.call();
							j = new JSONObject(result);
							validacao = getValidacao(j);
							// A validation error from the server counts as invalid: the order
							// keeps the server's message and is saved instead of sent.
							if (validacao.getErro()) {
								possuiInvalido = true;
								pedido.setMensagem(validacao.getMensagem());
							} else {
								j = extrairFeedback(j);
								// Each invalid entry is matched to items by local id. For example,
								// an entry with id 7, disponivel 2.0 and a msg sets item 7's
								// available quantity to 2.0, flags it as validated and stores the
								// msg.
								JSONArray array = j.getJSONArray("invalidos");
								// Caso possua invalido, grava localmente o pedido em aberto
								if (array.length() > 0)
									possuiInvalido = true;

								// Preenche dados de mensagem de validacao
								for (int invalidos = 0; invalidos < array.length(); invalidos++)
									for (ItemPedido itemPedido : pedido.getItens()) {
										JSONObject jo = array.getJSONObject(invalidos);
										if (itemPedido.getId() == jo.getInt("id")) {
											itemPedido.setQuantidadeDisponivel(jo.getDouble("disponivel"));
											itemPedido.setEstoqueValidado(true);
											itemPedido.setMensagemValidacao(jo.getString("msg"));
										}
									}
							}
						} catch (Exception e1) {
							// An exception during the stock check is only logged. possuiInvalido
							// keeps whatever value it had, so the order may still be sent below.
							DebugUtil.log(e1);
						}
					}

					if (possuiInvalido) {
						// Pedido com item inválido é apenas gravado localmente
						pc.gravaPedido(lista.get(i));

					} else {
						ws.addParam("serial", String.valueOf(chaveAcesso.getSerial()));
						ws.addParam("json", json);
						ws.setFunction("enviarPedido");
						result = ws.call();
						j = new JSONObject(result);
						validacao = getValidacao(j);
						// A reported send error returns immediately, and orders later in the list
						// are not processed.
						if (validacao.getErro())
							return validacao;
						j = extrairFeedback(j);
						try {
							for (ItemPedido itemPedido: pedido.getItens()){
								itemPedido.setPedido(pedido);
							}
							// The feedback is read as a ConfimacaoPedido; its numero becomes the
							// order's web service id.
							ConfimacaoPedido confimacaoPedido = gs.fromJson(j.toString(), ConfimacaoPedido.class);
							Date data= confimacaoPedido.getData();
							lista.get(i).setData(data);
							lista.get(i).setIdWebService(confimacaoPedido.getNumero());
							pc.gravaPedido(lista.get(i));
							// The order is saved before this check, so a non-positive number still
							// leaves the date and id stored but skips setPedidoEnviado.
							if (confimacaoPedido.getNumero() <= 0)
								return validacao = new Validacao(true, "Erro enviar pedidos!", null);
						} catch (Exception ex) {
							// Any failure in this block logs the raw server response and ends the
							// run with an error.
							Controller.gravaLogDeErros(new Validacao(true, "Erro enviar pedidos!\nRetorno do Servidor:\n" + result, null));
							return validacao = new Validacao(true, "Erro enviar pedidos!", null);
						}
						pc.setPedidoEnviado(lista.get(i));
					}
				}
				progress.setProgresso(i + 1);
				publishProgress(progress);
			}
			if (progress.getMax() == 0) {
				validacao = new Validacao(false, "Não há pedidos pendentes", null);
				publishProgress(progress);
			} else {
				validacao = new Validacao(false, "Pedidos Enviados com sucesso!", null);
				progress.setStatus("Pedidos enviados com sucesso!");
			}
		} catch (Exception e) {
			validacao = new Validacao(true, "Erro enviar pedidos!\nRetorno do Servidor:\n" + result, e);
			Controller.gravaLogDeErros(validacao);
		}
		return validacao;
	}

	protected Pair<String, Validacao> execute() {
		Pair<String, Validacao> executeResult;
		try {
			executeResult = new Pair<String, Validacao>("enviarPedidos", enviarPedidos());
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
