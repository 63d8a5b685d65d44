/*
 * Runs the app's main screen as three action-bar tabs: products, clients and the shopping cart for
 * the current order. Tab selection flows through onTabSelected to selecionaTab, which calls
 * updateContentView to swap in that tab's layout and then restores search text or refills the
 * cart. Search submits from the action-bar SearchView go to carregaListaProdutos or
 * carregaListaClientes, depending on the static selectedTab. The activity and its menus share the
 * current order through the static PedidoController.pedidoAtual; the cart list, its adapter and
 * the total label are rebuilt each time the cart tab is shown.
 */
package com.jalrolia.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.SearchView;
import com.quarara.jalrolia.R;
import com.jalrolia.adapter.CarrinhoAdapter;
import com.jalrolia.controllers.AppController;
import com.jalrolia.controllers.ChaveAcessoController;
import com.jalrolia.controllers.ClienteController;
import com.jalrolia.controllers.PedidoController;
import com.jalrolia.controllers.ProdutoController;
import com.jalrolia.controllers.ProdutoFiltroController;
import com.jalrolia.event.OnRecalcularTotaisEvent;
import com.jalrolia.fragments.ClientesFragment;
import com.jalrolia.fragments.ProdutosFragment;
import com.jalrolia.model.ItemPedido;
import com.jalrolia.model.Produto;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.GenericUtils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class PrincipalActivity extends UPActivity {
    /**
     * Index of the visible tab, matching the tab tags: 0 products, 1 clients, 2 cart. It is
     * static, so a new instance in the same process reopens the last tab.
     */
    public static int selectedTab;
    private ClientesFragment clientesFragments;
    private ProdutosFragment produtosFragments;
    private SearchView searchView;
    private ClienteController clienteController;
    private String queryProduto;
    private String queryCliente;
    /**
     * True from onCreate until the first onTabSelected call, which it causes to be ignored so that
     * onCreate's own selecionaTab call builds the first screen.
     */
    private boolean inicial;

    // Para Carrinho!
    private CarrinhoAdapter mAdapter;
    /**
     * Copy of the current order's items backing mAdapter; null until the cart tab has been built,
     * which atualizaSoma checks before touching it.
     */
    private List<ItemPedido> mList;
    private TextView tvSoma;

    /**
     * Tags are read back as Integer by updateContentView, selecionaTab and onTabSelected, so each
     * tag must stay an Integer equal to the tab's position for getTabAt(selectedTab) to pick the
     * matching tab.
     */
    private void createTabs() {
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        getSupportActionBar().removeAllTabs();

        com.actionbarsherlock.app.ActionBar.Tab tab = getSupportActionBar().newTab();
        tab.setText("Produtos");
        tab.setTag(0);
        tab.setTabListener(this);
        getSupportActionBar().addTab(tab);

        tab = getSupportActionBar().newTab();
        tab.setText("Clientes");
        tab.setTag(1);
        tab.setTabListener(this);
        getSupportActionBar().addTab(tab);

        tab = getSupportActionBar().newTab();
        tab.setText("Carrinho");
        tab.setTag(2);
        tab.setTabListener(this);
        getSupportActionBar().addTab(tab);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            inicial = true;
            // The theme is set before super.onCreate so that it applies to the views created from
            // then on.
            setTheme(R.style.Theme_Sherlock_Light);
            AppController.setContextPrincipal(this);
            super.onCreate(savedInstanceState);
            AppController.IDENTIFICACAO = Settings.Secure.getString(this.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

            // Clears any client view left selected from an earlier instance, since
            // PedidoController keeps it in a static field.
            PedidoController.selectedClienteView = null;
            AppController.createFonts();
            createTabs();

            clienteController = new ClienteController();

            // Keeps an order already in memory; otherwise tries the saved one and only creates a
            // blank order when nothing was saved.
            if (PedidoController.pedidoAtual == null) {
                PedidoController.carregaPedidoAtual();
                if (PedidoController.pedidoAtual == null) {
                    PedidoController.pedidoAtual = PedidoController.novoPedido();
                }
            }

            // Failure to read the access key is only logged, so startup goes on without it.
            try {
                ChaveAcessoController chaveAcessoController = new ChaveAcessoController();
                chaveAcessoController.getChaveAcesso();
            } catch (Exception e) {
                Log.i("Chave de Acesso", "uma nova chave será gerada");
            }

            // Reselects the remembered tab, then builds its content directly, because inicial
            // makes the first onTabSelected call do nothing.
            getSupportActionBar().selectTab(getSupportActionBar().getTabAt(selectedTab));
            selecionaTab(getSupportActionBar().getTabAt(selectedTab));

        } catch (Exception e) {
            // Any startup failure becomes a warning dialog instead of a crash, which can leave the
            // screen partly set up.
            messageWarning("Erro na inicialização do sistema \n" + e.getMessage());
        }
    }

    /**
     * Swaps the content view for the given tab. The fragments declared in the products and clients
     * layouts are removed first, so that after setContentView the findFragmentById calls return
     * the fragment of the new layout. The fragment field of the tab not shown is set to null, so
     * later refreshes skip it.
     */
    protected void updateContentView(ActionBar.Tab t) {
        try {
            FragmentManager fgtManager = this.getSupportFragmentManager();
            Fragment fragment = null;
            // Throws if the tag is not an Integer; the outer catch only logs it, leaving the old
            // screen in place.
            int tabTag = ((Integer) t.getTag()).intValue();

            try {
                fragment = fgtManager.findFragmentById(R.id.fragmentProdutos);
            } catch (Exception e) {
                DebugUtil.log(e);
            }


            if (fragment != null && fragment.isInLayout()) {
                FragmentTransaction transact = fgtManager.beginTransaction();
                transact.remove(fragment);
                transact.commit();
                fragment = null;
            }

            try {
                fragment = fgtManager.findFragmentById(R.id.fragmentClientes);
            } catch (Exception e) {
                DebugUtil.log(e);
            }
            if (fragment != null && fragment.isInLayout()) {
                FragmentTransaction transact = fgtManager.beginTransaction();
                transact.remove(fragment);
                transact.commit();
            }

            switch (tabTag) {
                case 0:
                    setContentView(R.layout.list_produto);
                    produtosFragments = (ProdutosFragment) fgtManager.findFragmentById(R.id.fragmentProdutos);
                    clientesFragments = null;
                    produtosFragments.carregaListaProdutos();
                    break;
                case 1:
                    setContentView(R.layout.list_cliente);
                    produtosFragments = null;
                    clientesFragments = (ClientesFragment) fgtManager.findFragmentById(R.id.fragmentClientes);
                    clientesFragments.carregaListaClientes();
                    break;
                // The cart gets a fresh list and adapter on each visit; the list stays empty until
                // carregaListaItens copies the order's items into it.
                case 2:
                    setContentView(R.layout.carrinho_compras);
                    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
                    RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView_carrinho);
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setLayoutManager(layoutManager);
                    mList = new ArrayList<ItemPedido>();
                    mAdapter = new CarrinhoAdapter(mList, this);
                    recyclerView.setAdapter(mAdapter);

                    tvSoma = (TextView) findViewById(R.id.tvSoma);
                    tvSoma.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With items in the cart, tapping the total shows the order's profit
                            // and margin. For example, a profit of 3.5 with the five-wide format
                            // prints "R$ 3.50".
                            if (mList != null && mList.size() > 0) {
                                Toast.makeText(PrincipalActivity.this, "LB:" + String.format("R$%5.2f", PedidoController.pedidoAtual.getLucro()) + "\n MK:" + String.format("%5.2f", PedidoController.pedidoAtual.getMargem()) + "%", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(PrincipalActivity.this, "Não há produtos em seu carrinho!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    atualizaSoma();
                    break;
            }
        } catch (Exception e) {
            DebugUtil.log(e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        try {
            // Both block flags are cleared on every return to this screen, before the lists are
            // refreshed.
            AppController.bloquearProdutos = false;
            AppController.bloquearCarrinho = false;
            super.onResume();

            // Refreshes only the visible tab so that returning from other screens shows the
            // current state of the static order and lists.
            if (selectedTab == 2) {
                carregaListaItens();
            }

            if (selectedTab == 1 && clientesFragments != null)
                clientesFragments.carregaListaClientes();

            if (selectedTab == 0 && produtosFragments != null)
                produtosFragments.carregaListaProdutos();
        } catch (Exception e) {
            DebugUtil.log(e);
        }
    }

    /**
     * With items, the label shows the formatted order total and the item count, e.g. three items
     * give a count of 3; an empty cart shows the plain summary text. Nothing happens before the
     * cart tab has set mList and tvSoma.
     */
    private void atualizaSoma() {
        if (mList != null) {
            if (tvSoma != null && mList.size() > 0) {
                tvSoma.setTextSize(14f);
                tvSoma.setText(getResources().getString(
                        R.string.somatorio_qtd,
                        GenericUtils.formatCurrency(PedidoController.pedidoAtual.getValorTotal()),
                        mList.size())
                );
            } else if (tvSoma != null && mList.size() == 0) {
                tvSoma.setText(getResources().getString(R.string.somatorio));
            }
        }
    }

    /**
     * Checks the client before the items, so an order missing both reports only the missing
     * client.
     */
    public void finalizarPedido() {
        if (PedidoController.pedidoAtual.getCliente() == null) {
            messageWarning(getStringValue(R.string.validacao_selecao_de_clientes));
        } else if (PedidoController.pedidoAtual.getItens().size() == 0) {
            messageWarning(getStringValue(R.string.validacao_carrinho_vazio));
        } else {
            AppController.openFinalizarPedido(this);
        }
    }

    /**
     * Picks the lookup from the shape of the argument. Up to two digits, e.g. "12", fetch the
     * single product with reference 12. A leading "#", e.g. "#345", lists products by reference
     * 345. Anything else searches descriptions. The result replaces the static
     * ProdutoController.listaProdutos.
     */
    public void carregaListaProdutos(String arg) {
        ProdutoController pc = new ProdutoController();
        boolean numerico = true;
        try {
            Integer.parseInt(arg);
        } catch (Exception e) {
            numerico = false;
        }

        // Integer.parseInt accepts a leading minus sign, so "-5" also counts as numeric here and
        // reaches getProdutoByRef.
        if (arg.length() < 3 && numerico) {
            ProdutoController.listaProdutos = new ArrayList<Produto>();
            ProdutoController.queryProduto = null;
            Produto p = pc.getProdutoByRef(Long.parseLong(arg));
            if (p != null)
                ProdutoController.listaProdutos.add(p);
        } else if (arg.indexOf("#") == 0) {
            // A non-numeric part after "#" ends in the warning, and the previous product list
            // stays in place.
            try {
                ProdutoController.listaProdutos = pc.getProdutosByRef(Long.parseLong(arg.replace("#", "")));
                ProdutoController.queryProduto = null;
            } catch (Exception e) {
                messageWarning("Referência Inválida");
            }
        } else {

            ProdutoController.listaProdutos = pc.getProdutosByDesc(arg);
        }

        // More than 100 results still load; the user is only warned.
        if (ProdutoController.listaProdutos.size() > 100) {
            messageWarning("Esta busca retornou muitos resultados.\nIsso pode prejudicar o desempenho do aparelho.\nPor Favor especifique melhor sua busca.");
        }

        if (produtosFragments != null)
            produtosFragments.carregaListaProdutos();
    }

    /**
     * Copies the order's items into the existing list instead of replacing it, so the adapter
     * keeps the same backing list. It returns quietly when there is no order or item list.
     */
    public void carregaListaItens() {
        if (PedidoController.pedidoAtual == null || PedidoController.pedidoAtual.getItens() == null)
            return;
        try {
            mList.clear();
            mList.addAll(PedidoController.pedidoAtual.getItens());
            mAdapter.notifyDataSetChanged();
            atualizaSoma();
        } catch (Exception e) {
            Toast.makeText(this, "Erro ao Carregar Carrinho de Compras", Toast.LENGTH_SHORT).show();
            DebugUtil.log(e);
        }
    }

    @Override
    public void finish() {
        // Raises the shared MainUpMarket.finalizar flag before finishing, as the Sair confirmation
        // does.
        MainUpMarket.finalizar = true;
        super.finish();
    }

    /**
     * Back does nothing on this screen; it is left through the Sair menu item.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void sair() {
        super.sair();
    }

    public void carregaListaClientes(String arg) {
        // Replaces the static client list with the name search result, then redraws the fragment
        // only when the clients tab is shown.
        ClienteController.listaClientes = clienteController.getClientesByNames(arg);
        if (clientesFragments != null)
            clientesFragments.carregaListaClientes();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setQueryHint("buscar");
        menu.add("Search")
                .setIcon(R.drawable.abs__ic_search)
                .setActionView(searchView)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                // The QUERY broadcast goes out before the length check, so local receivers get
                // every submitted text, including ones rejected below.
                Intent intent = new Intent("QUERY");
                intent.putExtra("query", query);
                LocalBroadcastManager.getInstance(PrincipalActivity.this).sendBroadcast(intent);

                boolean numerico = true;
                try {
                    Integer.parseInt(query);
                } catch (Exception e) {
                    numerico = false;
                }

                // Non-numeric text shorter than three characters is refused. A short number such
                // as "7" is let through for the reference lookup.
                if (query.length() < 3 && !numerico)
                    toast("Digite no mínimo 3 caracteres");
                else
                    switch (PrincipalActivity.selectedTab) {
                        case 0:
                            // A new product search drops the active filter and resets the stored
                            // scroll position before loading.
                            ProdutoFiltroController.filtroAtual = null;
                            AppController.scrollYProdutos = 0;
                            fechaTeclado();
                            carregaListaProdutos(query);
                            break;
                        case 1:
                            fechaTeclado();
                            carregaListaClientes(query);
                            break;

                    }
                return true;
            }

            // Keeps the typed text per tab so selecionaTab can restore it. A leading "#" on the
            // products side switches to a numeric keyboard, and the text keyboard comes back once
            // the "#" is gone. Returning false leaves the default handling in place.
            public boolean onQueryTextChange(String query) {
                if (PrincipalActivity.selectedTab == 1)
                    queryCliente = query;
                else {

                    queryProduto = query;
                    if (query.indexOf("#") == 0) {
                        searchView.setInputType(InputType.TYPE_CLASS_NUMBER);
                    } else if (searchView.getInputType() == InputType.TYPE_CLASS_NUMBER) {
                        searchView.setInputType(InputType.TYPE_CLASS_TEXT);
                    }

                }
                return false;
            }
        });

        SubMenu subMenu1 = menu.addSubMenu("Menu");
        subMenu1.add("Sincronizar");
        // Listeners are attached by position with getItem(n), so reordering or inserting add calls
        // shifts which action each item runs.
        subMenu1.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                AppController.openSincroniza(PrincipalActivity.this);
                return true;
            }
        });

        subMenu1.add("Finalizar Pedido");
        subMenu1.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                finalizarPedido();
                return true;
            }
        });
        subMenu1.add("Cadastrar Cliente");
        subMenu1.getItem(2).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                ChaveAcessoController cac = new ChaveAcessoController();
                // When the access key's cadastro value equals 2, a dialog is shown and no form
                // opens. Otherwise clienteAtual is cleared so the form starts as a new client.
                if (cac.getChaveAcesso().getCadastroCliente().equals(2)) {
                    new AlertDialog.Builder(PrincipalActivity.this)
                            .setTitle("Alerta")
                            .setMessage("Você não tem permissão para cadastrar novos clientes!")
                            .setPositiveButton(R.string.ok, null)
                            .create().show();
                    return false;
                }
                ClienteController.clienteAtual = null;
                AppController.openCadastroCliente(PrincipalActivity.this);
                return true;
            }
        });

        subMenu1.add("Limpar");
        subMenu1.getItem(3).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                new AlertDialog.Builder(PrincipalActivity.this)
                        .setTitle("Deseja limpar este pedido?")
                        .setPositiveButton(getStringValue(R.string.sim), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Replaces the order with a blank one and saves that state at
                                // once. The cart list is redrawn only when it is on screen.
                                PedidoController.pedidoAtual = PedidoController.novoPedido();
                                PedidoController.gravaEstadoAtual();
                                if (selectedTab == 2) {
                                    carregaListaItens();
                                }
                            }
                        })
                        .setNegativeButton(getStringValue(R.string.nao), null)
                        .create().show();
                return true;
            }
        });

        subMenu1.add("Agenda");
        subMenu1.getItem(4).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(PrincipalActivity.this, AgendaActivity.class);
                startActivityForResult(intent, 0);
                return true;
            }
        });

        subMenu1.add("Sair");
        subMenu1.getItem(5).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                new AlertDialog.Builder(PrincipalActivity.this)
                        .setTitle("Tem certeza que deseja fechar o JalroLia?")
                        .setPositiveButton(getStringValue(R.string.sim), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                MainUpMarket.finalizar = true;
                                sair();

                            }
                        })
                        .setNegativeButton(getStringValue(R.string.nao), null)
                        .create().show();
                return true;
            }
        });

        // The getItem() call returns the submenu's own action-bar entry, which is always shown
        // with its text.
        subMenu1.getItem().setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        SubMenu subMenu2 = menu.addSubMenu(getStringValue(R.string.licenca));
        subMenu2.getItem().setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                AppController.openLicenca(PrincipalActivity.this);
                return false;
            }
        });

        SubMenu subMenu4 = menu.addSubMenu("Pedidos");
        subMenu4.add("Pedidos Pendentes");
        subMenu4.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                AppController.openPedidosPendentes(PrincipalActivity.this);
                return false;
            }
        });

        subMenu4.add("Pedidos Período");
        subMenu4.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(PrincipalActivity.this, PedidosPeriodoActivity.class);
                startActivity(intent);
                return false;
            }
        });

        SubMenu subMenu5 = menu.addSubMenu("Configurações");
        subMenu5.getItem().setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(PrincipalActivity.this, ConfigActivity.class);
                startActivity(intent);
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The content is rebuilt first, so the cart branch works on the list and adapter that
     * updateContentView has just created.
     */
    public void selecionaTab(ActionBar.Tab tab) {
        updateContentView(tab);
        switch (((Integer) tab.getTag()).intValue()) {
            case 0:
                if (queryProduto != null)
                    searchView.setQuery(queryProduto, false);
                break;
            case 1:
                if (queryCliente != null)
                    searchView.setQuery(queryCliente, false);
                break;
            case 2:
                carregaListaItens();
                break;
        }
    }


    /**
     * Otto calls this for each OnRecalcularTotaisEvent posted while the activity is registered.
     * Only the total label is refreshed here, not the list.
     */
    @Subscribe
    public void onRecalcularTotais(OnRecalcularTotaisEvent event) {
        atualizaSoma();
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Rebuilds only when the tag differs from selectedTab, so repeated notifications for the
        // visible tab do not recreate its layout.
        if (!inicial && selectedTab != ((Integer) tab.getTag()).intValue()) {
            selectedTab = (Integer) tab.getTag();
            selecionaTab(tab);
        }

        inicial = false;
    }

    /**
     * Unselecting and reselecting a tab do nothing; all tab switching goes through onTabSelected.
     */
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onSearchRequested() {
        return super.onSearchRequested();
    }
}
