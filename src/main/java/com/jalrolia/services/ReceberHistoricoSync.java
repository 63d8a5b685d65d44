/*
 * Imports order history in batches. execute delegates to the inherited sincronizar, using
 * "receberLotesHistoricos" as both function names. processarLote maps each JSON entry to a Pedido
 * and swaps the server id for the local one found by web-service id, or 0 when there is none. It
 * then resolves the vendor, client, payment condition, products and price tables by id and saves
 * each order that carries items. Most controllers are created once per batch.
 */
package com.jalrolia.services;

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

public class ReceberHistoricoSync extends BackgroundSync {

    public ReceberHistoricoSync() {
        super("Histórico");
    }

    @Override
    protected Pair<String, Validacao> execute() {

        Pair pair;

        try {
            pair = new Pair("receberLotesHistoricos", sincronizar("receberLotesHistoricos", "receberLotesHistoricos", "historico"));
        } catch (Exception e) {
            Validacao v = new Validacao(true, "Erro doInBackGround", e);
            Controller.gravaLogDeErros(v);
            pair = new Pair("doInBackGround", v);
        }

        return pair;
    }


    @Override
    protected Validacao processarLote(JSONObject json, ProgressStatus progress) throws JSONException {
        gson = gsonb.setDateFormat("yyyy-MM-dd").create();

        Validacao valida = null;

        JSONArray ja = extrairFeedbackArray(json);
        // Published before any order is handled, so the current count is shown even for an empty
        // batch.
        publishProgress(progress);

        PedidoController pc = new PedidoController();
        ClienteController cc = new ClienteController();
        CondPagController cpc = new CondPagController();
        TabelaPrecoController tpc = new TabelaPrecoController();
        ProdutoController produtoController = new ProdutoController();

        for (int i = 0; i < ja.length(); i++) {
            JSONObject jsonObject = ja.getJSONObject(i);
            Pedido pedido = gson.fromJson(jsonObject.toString(), Pedido.class);

            // vendedor_id is optional; a missing or null value leaves the vendor as gson set it.
            if (jsonObject.has("vendedor_id") && !jsonObject.isNull("vendedor_id")) {
                VendedorController vendedorController = new VendedorController();
                pedido.setVendedor(vendedorController.getById(jsonObject.getInt("vendedor_id")));
            }

            // The id received is the web service id; the local id is looked up from it
            Pedido pedidoAux = pc.getPedidoByIdWebService(pedido.getId());

            // Must run before the id is overwritten below, because getId still holds the server id
            // here.
            pedido.setIdWebService(pedido.getId());

            if (pedidoAux != null) {
                pedido.setId(pedidoAux.getId());
            } else
                pedido.setId(0);

            if (jsonObject.has("idErp") && !jsonObject.isNull("idErp"))
                pedido.setIdErp(jsonObject.getInt("idErp"));

            // Orders without an item list are neither linked nor saved, but they still count
            // toward progress.
            if (pedido.getItens() != null) {
                pedido.setCliente(cc.getClienteByidWebService(pedido.cliente_id));
                pedido.setCondPag(cpc.getCondPagById(pedido.condicao_pagamento_id));

                for (ItemPedido item : pedido.getItens()) {
                    // Each item's id is cleared, and its product and price table are resolved from
                    // the raw ids that gson read.
                    item.setId(0);
                    item.setProduto(produtoController.getProdutoById(item.produto_id));
                    item.setTabelaPreco(tpc.getTabelaPrecoById(item.tabela_preco_id));
                    item.setPedido(pedido);
                }

                valida = pc.gravaPedido(pedido, true);
                // Returns at once on failure, so progress is not advanced for the failing order.
                if (valida.erro) {
                    return valida;
                }
            }
            progress.setProgresso(progress.getProgresso() + 1);
            publishProgress(progress);
        }

        // Null if no order in the batch had items, otherwise the Validacao of the last save.
        return valida;
    }

}
