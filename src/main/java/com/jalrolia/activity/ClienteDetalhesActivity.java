/*
 * Shows the client of the current order (PedidoController.pedidoAtual) across three action-bar
 * tabs: client details, products the client has bought, and the client's orders. Each tab swaps
 * the whole content view with setContentView and rebuilds its views, so view references are only
 * valid for the layout currently shown. Otto events drive the other screens: a product event opens
 * that product's purchase history, which Back returns from, and an order event either lists the
 * order's items or lets the user edit or copy it. Editing or copying replaces
 * PedidoController.pedidoAtual and closes the activity.
 */
package com.jalrolia.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.quarara.jalrolia.R;
import com.jalrolia.adapter.CarrinhoAdapter;
import com.jalrolia.adapter.HistoricoAdapter;
import com.jalrolia.adapter.PedidoAdapter;
import com.jalrolia.adapter.ProdutoAdapter;
import com.jalrolia.controllers.AppController;
import com.jalrolia.controllers.PedidoController;
import com.jalrolia.event.OnOpenHistoricoProdutoEvent;
import com.jalrolia.event.OnPedidoSelectedEvent;
import com.jalrolia.model.Cliente;
import com.jalrolia.model.ItemPedido;
import com.jalrolia.model.Pedido;
import com.jalrolia.model.Produto;
import com.jalrolia.utils.MaskFormatter;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ClienteDetalhesActivity extends UPActivity {

    /**
     * Read from the current order only in carregaComponentesDetalhes, which onCreate calls, so the
     * other loaders and the Edit menu use the client captured at that point.
     */
    private Cliente cliente;
    /**
     * True only until the first onTabSelected callback, which is skipped because onCreate already
     * loads the details layout.
     */
    private boolean inicial;
    /**
     * True while the single-product history layout is shown; onBackPressed then returns to the
     * product list instead of leaving the activity.
     */
    private boolean historico;
    /**
     * Set only when the orders tab is built in selecionaTab, so carregaItensPedido works only
     * while that layout is on screen.
     */
    private RecyclerView mContentItensPedido;

    /**
     * Fills the details layout; if the order has no client, the text views keep whatever the
     * layout defines.
     */
    public void carregaComponentesDetalhes(){

        TextView tvRazao = (TextView) findViewById(R.id.tvRazaoDetalhes);
        TextView tvFantasia = (TextView) findViewById(R.id.tvFantasiaDetalhes);
        TextView tvCpfCnpj = (TextView) findViewById(R.id.tvCpfCnpj);
        TextView tvEndereco = (TextView) findViewById(R.id.tvEnderecoDetalhes);
        TextView tvFone = (TextView) findViewById(R.id.tvFoneDetalhes);
        TextView tvCelular = (TextView) findViewById(R.id.tvCelularDetalhes);
        TextView tvBairro = (TextView) findViewById(R.id.tvBairroDetalhes);
        TextView tvCep = (TextView) findViewById(R.id.tvCepDetalhes);
        TextView tvNumero = (TextView) findViewById(R.id.tvNumeroDetalhes);
        TextView tvObservacao = (TextView) findViewById(R.id.tvObservacaoDetalhesCliente);


        // Also stores the client for the other tabs and the Edit menu.
        cliente = PedidoController.pedidoAtual.getCliente();


        if(cliente!=null){
            tvRazao.setText(cliente.getNome());
            tvFantasia.setText(cliente.getNomeFantasia());
            MaskFormatter formatter = new MaskFormatter();

            // A 14-character value gets the company-number mask; any other length gets the shorter
            // personal-number mask.
            if(this.cliente.getCnpjCpf().length() == 14){
                formatter.setMask("##.###.###/####-##");
            }else {
                formatter.setMask("###.###.###-##");
            }

            tvCpfCnpj.setText(formatter.valueToString(cliente.getCnpjCpf()));
            tvEndereco.setText(cliente.getLogradouro());
            tvFone.setText(cliente.getTelefone());
            tvCelular.setText(cliente.getCelular());
            tvBairro.setText(cliente.getBairro());
            tvCep.setText(cliente.getCep());
            tvNumero.setText(String.valueOf(cliente.getNumero()));
            tvObservacao.setText(cliente.getObservacao());

        }
    }

    /**
     * Lists the products taken from the client's order history. The list is copied into a new
     * ArrayList before it goes to the adapter.
     */
    public void carregaListaProdutos(){

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView_default);
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        PedidoController pedidoController = new PedidoController();

        List<Produto> produtos = new ArrayList<Produto>();
        produtos.addAll(pedidoController.getHistoricoItensPedidos(cliente));
        ProdutoAdapter adapter = new ProdutoAdapter(this, produtos);
        // Flags the adapter as used from the client detail screen.
        adapter.setDetalheCliente(true);
        recyclerView.setAdapter(adapter);

    }

    /**
     * Shows the items of a tapped order in the second list of the orders layout, using a copy of
     * the order's item list.
     */
    public void carregaItensPedido(Pedido pedido) {

        List<ItemPedido> itensPedido = new ArrayList<ItemPedido>();
        itensPedido.addAll(pedido.getItens());
        CarrinhoAdapter carrinhoAdapter = new CarrinhoAdapter(itensPedido, this);
        mContentItensPedido.setAdapter(carrinhoAdapter);
   }

    /**
     * Loads the client's orders into the orders layout; tapping or long-pressing a row arrives
     * back here as OnPedidoSelectedEvent.
     */
    public void carregaListaPedidos(){

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView_pedidos);
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        PedidoController pc = new PedidoController();

        // Both numeric arguments are passed as 0L.
        List<Pedido> listaPedidos = pc.getPedidos(cliente, 0L, 0L);

        PedidoAdapter pedidoAdapter = new PedidoAdapter(this, listaPedidos);
        recyclerView.setAdapter(pedidoAdapter);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so it applies to the action bar and views.
        setTheme(R.style.Theme_Sherlock_Light);
        super.onCreate(savedInstanceState);
        // Starts in the details view with no history screen open.
        inicial = true;
        historico = false;
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Each tab's tag (0, 1, 2) is the key selecionaTab switches on.
        ActionBar.Tab tab = getSupportActionBar().newTab();
        tab.setText("Detalhamento");
        tab.setTag(0);
        tab.setTabListener(this);
        getSupportActionBar().addTab(tab);

        tab = getSupportActionBar().newTab();
        tab.setText(getStringValue(R.string.historico));
        tab.setTag(1);
        tab.setTabListener(this);
        getSupportActionBar().addTab(tab);

        tab = getSupportActionBar().newTab();
        tab.setText("Pedidos");
        tab.setTag(2);
        tab.setTabListener(this);
        getSupportActionBar().addTab(tab);

        // The content view is set after the tabs are added, so the skipped first tab callback
        // never touches a missing layout.
        setContentView(R.layout.detalhes_cliente);
        carregaComponentesDetalhes();

    }

    /**
     * Rebuilds the screen for the chosen tab, clearing historico so Back from any tab leaves the
     * activity.
     */
    public void selecionaTab(ActionBar.Tab tab) {
        historico = false;
        switch ((Integer)tab.getTag())
        {

            case 0:
                setContentView(R.layout.detalhes_cliente);
                carregaComponentesDetalhes();
                break;
            case 1:
                setContentView(R.layout.recycler_view_default);
                carregaListaProdutos();
                break;
            case 2:
                setContentView(R.layout.pedidos_cliente);
                // The item RecyclerView is kept in a field so later order taps can fill it without
                // looking it up again.
                mContentItensPedido = (RecyclerView) findViewById(R.id.recyclerView_carrinho);
                mContentItensPedido.setHasFixedSize(true);
                RecyclerView.LayoutManager layoutManager1 = new LinearLayoutManager(this);
                mContentItensPedido.setLayoutManager(layoutManager1);
                carregaListaPedidos();
                break;
        }


    }

    /**
     * Posted when a product in the history tab is opened. It replaces the product list with that
     * product's description, reference and the client's past items for it.
     */
    @Subscribe
    public void onOpenHistoricoProduto(OnOpenHistoricoProdutoEvent event) {

        final Produto p = event.getProduto();
        // Marks the history screen as open so Back rebuilds the product list.
        historico = true;
        setContentView(R.layout.historico_item);

        TextView tvDescricao = (TextView) findViewById(R.id.tvHistoricoItemDescricao);
        TextView tvReferencia = (TextView) findViewById(R.id.tvHistoricoItemReferencia);

        tvDescricao.setText(p.getDescricao());
        tvReferencia.setText(String.valueOf(p.getReferencia()));


        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView_historico);
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        PedidoController pedidoController = new PedidoController();

        List<ItemPedido> itens = new ArrayList<ItemPedido>();
        itens.addAll(pedidoController.getHistoricoItensCliente(cliente, p));
        HistoricoAdapter adapter = new HistoricoAdapter(this, itens);
        recyclerView.setAdapter(adapter);
    }

    /**
     * A short tap lists the order's items. A long press starts editing, but first asks for
     * confirmation when the current order already has items, since editing replaces it.
     */
    @Subscribe
    public void onPedidoSelected(final OnPedidoSelectedEvent event) {

        if (event.isLongClicked()) {
            if (PedidoController.pedidoAtual.getItens().size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle("Cuidado!")
                        .setMessage(getStringValue(R.string.alert_pedido_atual_com_itens))
                        .setPositiveButton(getStringValue(R.string.continuar),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        testaEditarPedido(event.getPedido());
                                    }
                                })
                        .setNegativeButton(getStringValue(R.string.cancelar), null);
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                // Empty current order: nothing to lose, so go straight to the edit options.
                testaEditarPedido(event.getPedido());
            }
        } else {
            carregaItensPedido(event.getPedido());
        }
    }


    /**
     * Offers Edit or Load Items for an unsent order. For an order already sent to the server, it
     * warns first and offers to continue editing or load items. Both Load Items buttons run the
     * same steps.
     */
    private void testaEditarPedido(final Pedido pedido){
        if (!pedido.getEnviado()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getStringValue(R.string.opcoes))
                .setPositiveButton(getStringValue(R.string.botao_editar),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                editarPedido(pedido);
                            }
                        })
                .setNeutralButton("Carregar Itens",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // Clears the order's ids and stamps the current time, then does
                                // the same for each item's id before handing the order on. The
                                // Pedido is changed in place, not copied.
                                pedido.setId(0);
                                pedido.setIdErp(0);
                                pedido.setIdWebService(0);
                                pedido.setData(Calendar.getInstance().getTime());

                                // The cast requires getItens to return an ArrayList; any other
                                // List type throws ClassCastException here.
                                ArrayList<ItemPedido> lista = (ArrayList) pedido.getItens();
                                ItemPedido item;
                                for(int i = 0; i < lista.size(); i++){
                                    item = lista.get(i);
                                    item.setId(0);
                                    // Each item is pointed back at the same order object.
                                    item.setPedido(pedido);


                                }
                                editarPedido(pedido);
                            }
                        })
                .setNegativeButton(getStringValue(R.string.botao_cancelar), null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Cuidado!")
                .setMessage("Pedido Atual ja foi enviado ao servidor.")
                .setPositiveButton("Continuar Editando",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                editarPedido(pedido);
                            }
                        })
                .setNeutralButton("Carregar Itens",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                pedido.setId(0);
                                pedido.setIdErp(0);
                                pedido.setIdWebService(0);
                                pedido.setData(Calendar.getInstance().getTime());

                                ArrayList<ItemPedido> lista = (ArrayList) pedido.getItens();
                                ItemPedido item;
                                for(int i = 0; i < lista.size(); i++){
                                    item = lista.get(i);
                                    item.setId(0);
                                    item.setPedido(pedido);


                                }
                                editarPedido(pedido);
                            }
                        })
                .setNegativeButton("Cancelar",
                        null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Makes the chosen order the current one and leaves. historico is false whenever the orders
     * tab is shown, so onBackPressed finishes the activity rather than rebuilding the product
     * list.
     */
    public void editarPedido(Pedido pedido) {

        PedidoController.pedidoAtual = pedido;
        onBackPressed();
    }

    /**
     * The first call, made while onCreate adds the tabs, only clears inicial; later selections
     * rebuild the content.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        if (!inicial)
            selecionaTab(tab);
        inicial = false;
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // A single item, so getItem(0) below is the Edit entry.
        menu.add("Editar").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Opens the client registration screen for the client shown here.
                AppController.openCadastroCliente(ClienteDetalhesActivity.this, cliente);
                return false;
            }
        });
        return true;
    }

    /**
     * From a product's history, Back rebuilds the product list and clears the flag. Otherwise it
     * performs the normal back behaviour.
     */
    @Override
    public void onBackPressed() {
        if (historico) {
            setContentView(R.layout.recycler_view_default);
            carregaListaProdutos();

            historico = false;
        } else
            super.onBackPressed();
    }

}
