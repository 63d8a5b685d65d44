/*
 * Loads the product list, client list and current order into static controller fields on a
 * background thread, reporting each step as status text to a MainUpMarket activity. doInBackground
 * always returns null and onPostExecute calls iniciar whatever happened, so the activity starts
 * even after a failed step.
 */
package com.jalrolia.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.jalrolia.activity.MainUpMarket;
import com.jalrolia.controllers.AppController;
import com.jalrolia.controllers.ClienteController;
import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.PedidoController;
import com.jalrolia.controllers.ProdutoController;
import com.jalrolia.controllers.ProdutoFiltroController;
import com.jalrolia.model.ProdutoFiltro;

public class LoadingTask extends AsyncTask<Context, String, String> {

    private MainUpMarket act;

    public LoadingTask(MainUpMarket act) {
        this.act = act;
    }

    @Override
    protected String doInBackground(Context... arg0) {
        try {

            publishProgress("Carregando Produtos");
            AppController app = new AppController();
            ProdutoController pc = new ProdutoController();
            ProdutoFiltro filtro = app.getUltimoFiltroUtilizado();
            try {
                // Without a saved filter the plain product list is loaded with the argument 20;
                // with one, the filtered list is loaded and that filter becomes the current
                // filter, and an error there is only logged and shows no message.
                if (filtro == null) {
                    ProdutoController.listaProdutos = pc.getAllProdutos(20);
                } else {
                    try {
                        ProdutoController.listaProdutos = pc.getProdutosByFilter(filtro, "");
                        ProdutoFiltroController.filtroAtual = filtro;
                    } catch (Exception e) {
                        DebugUtil.log(e);
                    }
                }
            } catch (Exception e) {
                // The error text is published as status and the thread then sleeps five seconds
                // before the next step publishes new text.
                publishProgress("Erro ao carregar lista de produtos\n" + e.getMessage());
                try {
                    Thread.sleep(5 * 1000);
                } catch (InterruptedException f) {
                    DebugUtil.log(e);
                }
            }

            publishProgress("Carregando Clientes");
            try {
                ClienteController.listaClientes = new ClienteController().getAllClientes(20);
            } catch (Exception e) {
                publishProgress("Erro ao carregar lista de clientes\n" + e.getMessage());
                try {
                    Thread.sleep(5 * 1000);
                } catch (InterruptedException f) {
                    DebugUtil.log(e);
                }
            }

            publishProgress("Carregando Pedido Atual");
            try {
                PedidoController.carregaPedidoAtual();
            } catch (Exception e) {
                // A failure here is treated as there being no current order and is only logged at
                // info level.
                Log.i("Não ha pedido atual", "Não ha pedido atual para ser carregado", e);
            }
        } catch (Exception e) {
            Controller.gravaLogDeErros(new Validacao(true, "erro no carregamento inicial", e));
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // Only the first published string is shown; each call above passes exactly one.
        act.setStatus(values[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        act.iniciar();
    }

}
