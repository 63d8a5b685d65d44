/*
 * Sends locally saved orders to the web service. For each order that is not of type
 * TIPO_ORCAMENTO, it first asks the server to check stock and holds back any order that check
 * flags. enviarPedidos fills the foreign ids the JSON needs and runs the stock check. It then
 * either saves the held-back order with its stock messages, or submits it, stores the returned
 * number and date, and marks it sent. The first rejected submission ends the run, and orders
 * handled before it keep their state. doInBackground runs it and labels the outcome.
 */
package com.jalrolia.web;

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

public class SyncServiceEnviarPedidos extends SyncService {
    public Validacao enviarPedidos() {
        // Declared outside the try so the final error message can include the last raw server
        // reply. It stays empty if no call was made.
        String result = "";
        final PedidoController pc = new PedidoController();
        Validacao valida;
        try {
            final Gson gs = new GsonBuilder().setDateFormat("yyyy-MM-dd").excludeFieldsWithoutExposeAnnotation().create();
            final List<Pedido> lista = pc.getPedidos(false);
            // lista.size() is read directly, so a null list throws and ends in the generic error
            // at the bottom.
            final ProgressStatus progress = new ProgressStatus("enviarPedido", 0, lista.size(), "Iniciou o envio de Pedidos");
            publishProgress(progress);

            for (int i = 0; i < lista.size(); i++) {
                Pedido pedido = lista.get(i);
                // Orders without items are skipped but still advance progress. With four orders
                // where one has no items, progress still ends at 4 of 4.
                if (pedido.getItens().size() > 0) {
                    // A missing client or payment condition throws here. Collection portfolio and
                    // carrier are optional and copied only when present.
                    pedido.cliente_id = pedido.getCliente().getIdWebService();
                    pedido.condicao_pagamento_id = pedido.getCondPag().getId();
                    pedido.vendedor_id = chaveAcesso.getVendedor().getId();
                    if (pedido.getCarteiraCobranca() != null)
                        pedido.carteiraCobranca_id = pedido.getCarteiraCobranca().getId();
                    if (pedido.getTransportadora() != null)
                        pedido.transportadora_id = pedido.getTransportadora().getId();
                    for (ItemPedido item : pedido.getItens()) {
                        item.produto_id = item.getProduto().getId();
                        item.tabela_preco_id = item.getTabelaPreco().getId();
                        // evitar circular reference
                        item.setPedido(null);
                    }
                    // Serialized once with year-month-day dates, and reused for both the stock
                    // check and the submission.
                    String json = gs.toJson(pedido);
                    boolean temInvalidos = false;
                    // TIPO_ORCAMENTO orders skip the stock check and go straight to submission.
                    if (pedido.getTipo() != Pedido.TIPO_ORCAMENTO) {
                        try {
                            // validar pedido

                            ws.addParam("serial", String.valueOf(chaveAcesso.getSerial()));
                            ws.addParam("json", json);
                            ws.setFunction("validarEstoquePedido");

                            result = ws.call();

                            JSONObject res = new JSONObject(result);

                            valida = getValidacao(res);
                            if (!valida.getErro()) {
                                res = extrairFeedback(res);

                                // Each invalidos entry carries an item id, an available quantity
                                // and a message. A single entry is enough to hold the whole order
                                // back.
                                final JSONArray ja = res.getJSONArray("invalidos");
                                temInvalidos = ja.length() > 0;
                                // colocar no pedido a mensagem e o estoque disponivel
                                for (int j = 0; j < ja.length(); j++) {
                                    // Entries are matched to items by local id, and an entry with
                                    // no matching item is ignored.
                                    for (ItemPedido item : pedido.getItens()) {
                                        final JSONObject jo = ja.getJSONObject(j);
                                        if (item.getId() == jo.getInt("id")) {
                                            item.setQuantidadeDisponivel(jo.getDouble("disponivel"));
                                            item.setEstoqueValidado(true);
                                            item.setMensagemValidacao(jo.getString("msg"));
                                        }
                                    }
                                }

                            } else {
                                // A server error on the check also holds the order back, and the
                                // server's message is kept on the order.
                                temInvalidos = true;
                                pedido.setMensagem(valida.getMensagem());
                            }
                        } catch (Exception e) {
                            // The exception is only logged. If it happens before temInvalidos is
                            // assigned, the flag stays false and the order is submitted.
                            DebugUtil.log(e);
                        }
                    }
                    // Held-back orders are saved with their stock details and are not submitted.
                    if (temInvalidos) {
                        pc.gravaPedido(lista.get(i));

                    } else {
                        ws.addParam("serial", String.valueOf(chaveAcesso.getSerial()));
                        ws.addParam("json", json);
                        ws.setFunction("enviarPedido");

                        result = ws.call();

                        JSONObject j = new JSONObject(result);

                        valida = getValidacao(j);
                        // The first rejected submission ends the run without touching later
                        // orders.
                        if (valida.getErro()) {
                            return valida;
                        } else {
                            j = extrairFeedback(j);


                            try {
                                // Restores the item back-links cleared before serialization, so
                                // the order is saved with its items attached.
                                for (ItemPedido item : pedido.getItens()) {
                                    item.setPedido(pedido);
                                }
                                ConfimacaoPedido retorno;

                                // The feedback is read as a ConfimacaoPedido using the same date
                                // format. Its number becomes the server id and its date replaces
                                // the order date.
                                retorno = gs.fromJson(j.toString(), ConfimacaoPedido.class);
                                final Date data = retorno.getData();
                                lista.get(i).setData(data);
                                lista.get(i).setIdWebService(retorno.getNumero());
                                pc.gravaPedido(lista.get(i));
                                // The order is already saved before this check. A non-positive
                                // number therefore stays stored, but the run stops and the order
                                // is not marked sent.
                                if (retorno.getNumero() <= 0) {
                                    valida = new Validacao(true, "Erro enviar pedidos!", null);
                                    return valida;

                                }
                            } catch (Exception e) {
                                // The log keeps the raw server text, while the caller gets only
                                // the short message.
                                final Validacao v = new Validacao(true, "Erro enviar pedidos!\nRetorno do Servidor:\n" + result, null);
                                Controller.gravaLogDeErros(v);
                                valida = new Validacao(true, "Erro enviar pedidos!", null);
                                return valida;
                            }
                            // Reached only after the confirmation was read and held a positive
                            // number.
                            pc.setPedidoEnviado(lista.get(i));
                        }
                    }
                }
                progress.setProgresso(i + 1);
                publishProgress(progress);
            }
            // Zero max means the order list was empty.
            if (progress.getMax() == 0) {
                valida = new Validacao(false, "Não há pedidos pendentes", null);
                publishProgress(progress);

            } else {
                valida = new Validacao(false, "Pedidos Enviados com sucesso!", null);
                progress.setStatus("Pedidos enviados com sucesso!");

            }

        } catch (Exception e) {
            valida = new Validacao(true, "Erro enviar pedidos!\nRetorno do Servidor:\n" + result, e);
            Controller.gravaLogDeErros(valida);
        }
        return valida;
    }

    public SyncServiceEnviarPedidos() {
        super("Pedidos");
    }

    /**
     * Labels the outcome enviarPedidos. Failures escaping that method, such as creating the
     * controller, are labeled doInBackGround.
     */
    @Override
    protected Pair<String, Validacao> doInBackground(String... params) {
        super.doInBackground(params);
        Pair<String, Validacao> pair;
        try {
            pair = new Pair<>("enviarPedidos", enviarPedidos());
        } catch (Exception e) {
            final Validacao v = new Validacao(true, "Erro doInBackGround", e);
            Controller.gravaLogDeErros(v);
            pair = new Pair<>("doInBackGround", v);
        }
        return pair;
    }

    /**
     * Lifecycle overrides that only delegate to SyncService.
     */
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


    /**
     * Returns null. Orders are sent through enviarPedidos.
     */
    @Override
    protected Validacao processarLote(JSONObject json, ProgressStatus progress) throws JSONException {
        return null;
    }
}
