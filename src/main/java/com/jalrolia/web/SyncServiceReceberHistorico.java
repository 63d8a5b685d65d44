/*
 * Receives order history in batches from the web service and stores each order locally, linked to
 * local client, payment condition, seller, product and price table records. doInBackground hands
 * this data set's names to the inherited sincronizar and returns its Validacao under
 * "receberLotesHistoricos". If anything throws, it logs the error and returns it under
 * "doInBackGround". processarLote is the override that turns one batch JSON into saved Pedido rows
 * and advances the shared ProgressStatus by one per order.
 */
package com.jalrolia.web;

import android.util.Pair;

import com.jalrolia.controllers.ClienteController;
import com.jalrolia.controllers.CondPagController;
import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.PedidoController;
import com.jalrolia.controllers.ProdutoController;
import com.jalrolia.controllers.TabelaPrecoController;
import com.jalrolia.controllers.VendedorController;
import com.jalrolia.model.ItemPedido;
import com.jalrolia.model.Pedido;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncServiceReceberHistorico extends SyncService {

    public SyncServiceReceberHistorico() {
        super("Histórico");
    }

    @Override
    protected Pair<String, Validacao> doInBackground(String... params) {
        super.doInBackground(params);

        try {
            return new Pair<String, Validacao>("receberLotesHistoricos", sincronizar("receberLotesHistoricos", "receberLotesHistoricos", "historico"));

        } catch (Exception e) {
            Validacao valida = new Validacao(true, "Erro doInBackGround", e);
            Controller.gravaLogDeErros(valida);
            return new Pair<String, Validacao>("doInBackGround", valida);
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
    protected Validacao processarLote(JSONObject json, ProgressStatus progress) throws JSONException {
        // Rebuilds the shared gson from the builder with a year-month-day date pattern, so date
        // fields of these orders are parsed in that form. The assignment stays on the shared field
        // after this batch.
        gson = gsonb.setDateFormat("yyyy-MM-dd").create();

        Validacao valida = null;

        // pulicar status inicial
        JSONArray ja = extrairFeedbackArray(json);
        // Publishes the progress as received, before any order is handled.
        publishProgress(progress);
        PedidoController pc = new PedidoController();
        ClienteController cc = new ClienteController();
        CondPagController cpc = new CondPagController();
        TabelaPrecoController tpc = new TabelaPrecoController();
        ProdutoController produtoController = new ProdutoController();

        for (int i = 0; i < ja.length(); i++) {
            JSONObject jsonObject = ja.getJSONObject(i);
            Pedido pedido = gson.fromJson(jsonObject.toString(), Pedido.class);
            if (jsonObject.has("vendedor_id") && !jsonObject.isNull("vendedor_id")) {
                pedido.setVendedor(
                        new VendedorController()
                                .getById(jsonObject.getInt("vendedor_id"))
                );
            }
            // The lookup has to use the server id still held in getId(), because the next lines
            // move it to idWebService and replace it. For example, server id 57 matched by a local
            // order with id 3 ends as idWebService 57 and id 3; with no match the id becomes 0.
            Pedido pedidoAux = pc.getPedidoByIdWebService(pedido.getId());
            pedido.setIdWebService(pedido.getId());
            if (pedidoAux != null)
                pedido.setId(pedidoAux.getId());
            else
                pedido.setId(0);

            if (jsonObject.has("idErp") && !jsonObject.isNull("idErp"))
                pedido.setIdErp(jsonObject.getInt("idErp"));

            // Orders whose item list is null are not saved, but they still advance the progress
            // count.
            if (pedido.getItens() != null) {
                pedido.setCliente(cc.getClienteByidWebService(pedido.cliente_id));
                pedido.setCondPag(cpc.getCondPagById(pedido.condicao_pagamento_id));
                for (ItemPedido item : pedido.getItens()) {
                    // Each item's id is zeroed, and the item is pointed at its parent order and at
                    // local product and price table records before the whole order is written.
                    item.setId(0);
                    item.setProduto(produtoController.getProdutoById(item.produto_id));
                    item.setTabelaPreco(tpc.getTabelaPrecoById(item.tabela_preco_id));
                    item.setPedido(pedido);
                }

                valida = pc.gravaPedido(pedido, true);
                if (valida.erro) {
                    return valida;
                }
            }

            progress.setProgresso(progress.getProgresso() + 1);
            publishProgress(progress);
        }

        // Null when no order in the batch had an item list; otherwise the last save result.
        return valida;
    }
}
