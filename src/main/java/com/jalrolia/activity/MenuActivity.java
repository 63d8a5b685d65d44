/*
 * Hosts the main sales screen. Three action-bar tabs (products, clients, agenda) each swap a
 * content fragment into the main frame and a matching filter fragment into the side drawer, while
 * a cart fragment sits in its own frame. Searches typed in the action bar are routed by the static
 * selectedTab to a product or client lookup. Each lookup fills a static list in its controller and
 * broadcasts a reload. onCreate must run before onPostCreate builds the drawer toggle. The current
 * order in PedidoController is created up front because replace and onResume read its client.
 */
package com.jalrolia.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.InputType;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.SearchView;
import com.quarara.jalrolia.R;
import com.jalrolia.controllers.AppController;
import com.jalrolia.controllers.ChaveAcessoController;
import com.jalrolia.controllers.ClienteController;
import com.jalrolia.controllers.PedidoController;
import com.jalrolia.controllers.ProdutoController;
import com.jalrolia.fragments.AdicionarProdutoFragment;
import com.jalrolia.fragments.AgendaFragment;
import com.jalrolia.fragments.AnotacoesFragment;
import com.jalrolia.fragments.CarrinhoFragment;
import com.jalrolia.fragments.ClientesDetalhesFragment;
import com.jalrolia.fragments.ClientesTabletFragment;
import com.jalrolia.fragments.FiltrosFragment;
import com.jalrolia.fragments.MunicipiosFragment;
import com.jalrolia.fragments.ProdutosTabletFragment;
import com.jalrolia.model.Produto;
import com.sherlock.navigationdrawer.compat.SherlockActionBarDrawerToggle;

import java.util.ArrayList;

public class MenuActivity extends UPActivity {

    /**
     * Recreated on every onCreateOptionsMenu call; the query listener below reads and changes its
     * input type.
     */
    public SearchView searchView;
    public static final String ACTION_UNSELECT_CLIENTE = "ACTION_UNSELECT_CLIENTE";
    /**
     * Static, so it outlives this instance; set in onTabSelected and read by the search handler to
     * pick products (0) or clients (1).
     */
    private static int selectedTab;
    /**
     * Content fragment last handed to replace; replaceCarrinho also stores the cart here, and the
     * ADICIONAR_PRODUTO and default branches of onTabSelected read it.
     */
    private SherlockFragment mFragment;
    private SherlockFragment mMenuFragment;
    private DrawerLayout mMainDrawer;
    private SherlockActionBarDrawerToggle mToggle;
    /**
     * These four are created lazily in onTabSelected and reused on later selections, so the same
     * instances come back across tab switches.
     */
    private ProdutosTabletFragment mProdutosFragment;
    private ClientesDetalhesFragment mClientesDetalhesFragment;
    private ClientesTabletFragment mClientesFragment;
    private AgendaFragment mAgendaFragment;
    /**
     * Registered only between onResume and onPause; while the clients tab (position 1) is showing
     * it swaps in a fresh client list.
     */
    private BroadcastReceiver unselectClienteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (getSupportActionBar().getSelectedTab().getPosition() == 1) {
                replace(new ClientesTabletFragment());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Sherlock_Light);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // replace and onResume call pedidoAtual.getCliente(), so an order must exist before the
        // tabs are built.
        if (PedidoController.pedidoAtual == null) {
            PedidoController.pedidoAtual = PedidoController.novoPedido();
        }
        mMenuFragment = new FiltrosFragment();
        // The drawer starts with the product filters to match the first tab.
        replaceMenu(mMenuFragment);
        mMainDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        replaceCarrinho(new CarrinhoFragment());
        // Runs last so the drawer and cart are in place before tab selection starts swapping
        // fragments.
        createTabs();

    }

    /**
     * Stores name search results in the static ClienteController.listaClientes and announces them
     * with a system-wide broadcast, unlike the local QUERY broadcast.
     */
    public void carregaListaClientes(String arg) {
        ClienteController cc = new ClienteController();
        ClienteController.listaClientes = cc.getClientesByNames(arg);
        sendBroadcast(new Intent("ACTION_RELOAD_CLIENTE"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setQueryHint("buscar");
        menu.add("Pesquisar").setIcon(R.drawable.abs__ic_search)
                .setActionView(searchView)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Every submission goes out as a local QUERY broadcast first, even one then
                // rejected as too short.
                Intent intent = new Intent("QUERY");
                intent.putExtra("query", query);
                LocalBroadcastManager.getInstance(MenuActivity.this).sendBroadcast(intent);
                // Numeric means Integer.parseInt accepts it: "12" passes, while "#12" or a value
                // past the int range does not.
                boolean numerico = true;
                try {
                    Integer.parseInt(query);
                } catch (Exception e) {
                    numerico = false;
                }
                // Example: "ab" shows the toast, "7" is accepted as numeric, "#12" passes on
                // length; on tab 2 (agenda) an accepted query loads nothing here.
                if ((query.length() >= 3) || numerico) {
                    switch (selectedTab) {
                        case 0:
                            fechaTeclado();
                            carregaListaProdutos(query);
                            break;
                        case 1:
                            fechaTeclado();
                            carregaListaClientes(query);
                            break;
                        default:
                            break;
                    }
                } else {
                    toast("Digite no mínimo 3 caracteres");
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // A leading "#" means a search by reference, so switch to numeric input
                if (selectedTab != 1) {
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
        // Items are looked up by insertion index, so the listeners at 0, 1 and 2 depend on the add
        // order above them.
        subMenu1.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                AppController.openSincroniza(MenuActivity.this);
                return true;
            }
        });
        subMenu1.add("Cadastrar Cliente");
        subMenu1.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean res = false;
                ChaveAcessoController cac = new ChaveAcessoController();
                // A cadastroCliente value of 2 blocks creation; any other value clears the static
                // current client before opening the registration screen.
                if (cac.getChaveAcesso().getCadastroCliente().equals(2)) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(MenuActivity.this);
                    alert.setTitle("Alerta").setMessage("Você não tem permissão para cadastrar novos clientes!")
                            .setPositiveButton(R.string.ok, null).create().show();
                } else {
                    ClienteController.clienteAtual = null;
                    AppController.openCadastroCliente(MenuActivity.this);
                    res = true;
                }
                return res;
            }
        });

        subMenu1.add("Sair");
        subMenu1.getItem(2).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                new AlertDialog.Builder(MenuActivity.this)
                        .setTitle("Tem certeza que deseja fechar o JalroLia?")
                        .setPositiveButton(getStringValue(R.string.sim), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Sets the static exit flag on MainUpMarket before sair() runs.
                                MainUpMarket.finalizar = true;
                                sair();
                            }
                        }).setNegativeButton(getStringValue(R.string.nao), null).create().show();

                return true;
            }
        });

        // getItem() with no index returns the submenu's own entry, the "Menu" button, pinned to
        // the bar with its label.
        subMenu1.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        SubMenu subMenu2 = menu.addSubMenu(getStringValue(R.string.licenca));
        subMenu2.getItem().setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                AppController.openLicenca(MenuActivity.this);
                // Returning false leaves the click unconsumed, so it can continue on to
                // onOptionsItemSelected and the drawer toggle.
                return false;
            }
        });

        SubMenu subMenu4 = menu.addSubMenu("Pedidos");
        subMenu4.add("Pedidos Pendentes");
        subMenu4.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                AppController.openPedidosPendentes(MenuActivity.this);
                return false;
            }
        });
        subMenu4.add("Pedidos Período");
        subMenu4.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(MenuActivity.this, PedidosPeriodoActivity.class);
                startActivity(intent);
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * removeAllTabs first keeps a repeat call from duplicating tabs; the add order fixes positions
     * 0, 1 and 2, which replace and the search handler rely on, and the tags set here drive
     * onTabSelected.
     */
    private void createTabs() {
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        getSupportActionBar().removeAllTabs();
        ActionBar.Tab tab = getSupportActionBar().newTab();

        tab.setText("Produtos");
        tab.setTag(TabType.PRODUTOS);
        tab.setTabListener(this);
        getSupportActionBar().addTab(tab);
        tab = getSupportActionBar().newTab();
        tab.setText("Clientes");
        tab.setTag(TabType.CLIENTES);
        tab.setTabListener(this);
        getSupportActionBar().addTab(tab);
        tab = getSupportActionBar().newTab();
        tab.setText("Agenda");
        tab.setTag(TabType.AGENDA);
        tab.setTabListener(this);
        getSupportActionBar().addTab(tab);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toggle needs mMainDrawer from onCreate, and syncState after restore matches the
        // indicator to the drawer's open state.
        syncDrawer();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item that reaches here goes to the drawer toggle; items whose own listener
        // returned true never arrive.
        return mToggle.onOptionsItemSelected(item);
    }

    /**
     * Tab tags: createTabs uses only the first three, replace reuses ADICIONAR_PRODUTO and
     * CLIENTE_DETALHES as the tag of an existing tab, and HISTORICO falls to the default branch of
     * onTabSelected.
     */
    public enum TabType {
        PRODUTOS, CLIENTES, AGENDA, HISTORICO, ADICIONAR_PRODUTO, CLIENTE_DETALHES
    }

    public void replace(SherlockFragment fr) {

        // Selecting the tab first and setting its tag afterwards means the tag records which
        // content the tab brings back the next time onTabSelected reads it.
        if (fr instanceof AdicionarProdutoFragment) {
            getSupportActionBar().selectTab(getSupportActionBar().getTabAt(0));
            getSupportActionBar().getSelectedTab().setTag(TabType.ADICIONAR_PRODUTO);
        } else if (fr instanceof ProdutosTabletFragment) {
            getSupportActionBar().selectTab(getSupportActionBar().getTabAt(0));
            getSupportActionBar().getSelectedTab().setTag(TabType.PRODUTOS);
        } else if (fr instanceof ClientesTabletFragment) {
            getSupportActionBar().selectTab(getSupportActionBar().getTabAt(1));
            getSupportActionBar().getSelectedTab().setTag(TabType.CLIENTES);
        } else if (fr instanceof ClientesDetalhesFragment) {
            getSupportActionBar().selectTab(getSupportActionBar().getTabAt(1));
            // Without a client on the current order, the details view is replaced by the client
            // list and the tab keeps its previous tag.
            if (PedidoController.pedidoAtual.getCliente() != null) {
                getSupportActionBar().getSelectedTab().setTag(TabType.CLIENTE_DETALHES);
            } else {
                fr = new ClientesTabletFragment();
            }
        }
        mFragment = fr;
        // Any current occupant is detached before the replace; commitAllowingStateLoss lets the
        // swap go through even after the activity's state was saved, as when called from a
        // receiver.
        Fragment fraux = getSupportFragmentManager().findFragmentById(R.id.frameLayout_fragmentContent);
        if (fraux == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_fragmentContent, fr)
                    .commitAllowingStateLoss();
        } else {
            getSupportFragmentManager().beginTransaction().detach(fraux)
                    .replace(R.id.frameLayout_fragmentContent, fr).attach(fr).commitAllowingStateLoss();
        }
    }

    /**
     * Re-shows content for a tag without a tab click: PRODUTOS reuses the cached list only if one
     * exists, CLIENTE_DETALHES builds its cached fragment on demand, and any other type re-shows
     * whatever mFragment holds.
     */
    public void replace(TabType type) {

        switch (type) {
            case PRODUTOS:
                if (mProdutosFragment != null) {
                    mFragment = mProdutosFragment;
                }
                break;
            case CLIENTE_DETALHES:
                if (mClientesDetalhesFragment == null) {
                    mClientesDetalhesFragment = new ClientesDetalhesFragment();
                }
                mFragment = mClientesDetalhesFragment;
                break;
            default:
                break;
        }
        replace(mFragment);
    }

    /**
     * Same swap as replace but for the drawer frame; the first fill uses a plain commit, later
     * ones allow state loss.
     */
    public void replaceMenu(SherlockFragment fr) {
        mMenuFragment = fr;
        Fragment fraux = getSupportFragmentManager().findFragmentById(R.id.fragment_drawerContent);
        if (fraux == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_drawerContent, fr).commit();
        } else {
            getSupportFragmentManager().beginTransaction().detach(fraux)
                    .replace(R.id.fragment_drawerContent, fr).attach(fr).commitAllowingStateLoss();
        }
    }

    /**
     * Also overwrites mFragment with the cart, which onTabSelected reads when the tag is
     * ADICIONAR_PRODUTO or unlisted.
     */
    private void replaceCarrinho(SherlockFragment fr) {
        mFragment = fr;
        Fragment fraux = getSupportFragmentManager().findFragmentById(R.id.frameLayout_fragmentCarrinho);
        if (fraux == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_fragmentCarrinho, fr).commit();
        } else {
            getSupportFragmentManager().beginTransaction().detach(fraux)
                    .replace(R.id.frameLayout_fragmentCarrinho, fr).attach(fr).commit();
        }
    }

    private void syncDrawer() {
        // Both string resources are the app name, passed as the open and close descriptions; the
        // anonymous subclass adds nothing.
        mToggle = new SherlockActionBarDrawerToggle(this, mMainDrawer, R.drawable.ic_drawer_light, R.string.app_name,
                R.string.app_name) {
        };
        mMainDrawer.setDrawerListener(mToggle);
        mToggle.syncState();
    }

    /**
     * Empty body: the back key does nothing on this screen, so leaving goes through the "Sair"
     * item.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // The position is stored statically for the search handler.
        selectedTab = tab.getPosition();
        // The tag, not the position, picks the content; each branch sets the main fragment and a
        // fresh drawer fragment.
        switch ((TabType) tab.getTag()) {
            case PRODUTOS:
                if (mProdutosFragment == null) {
                    mProdutosFragment = new ProdutosTabletFragment();
                }
                mFragment = mProdutosFragment;
                mMenuFragment = new FiltrosFragment();
                break;
            case CLIENTE_DETALHES:
                if (mClientesDetalhesFragment == null) {
                    mClientesDetalhesFragment = new ClientesDetalhesFragment();
                }
                mFragment = mClientesDetalhesFragment;
                mMenuFragment = new AnotacoesFragment();
                break;
            case CLIENTES:
                if (mClientesFragment == null) {
                    mClientesFragment = new ClientesTabletFragment();
                }
                mMenuFragment = new MunicipiosFragment();
                mFragment = mClientesFragment;
                break;
            case AGENDA:
                if (mAgendaFragment == null) {
                    mAgendaFragment = new AgendaFragment();
                }
                mFragment = mAgendaFragment;
                mMenuFragment = new MunicipiosFragment();
                break;
            case ADICIONAR_PRODUTO:
                // Keeps an existing add-product fragment and otherwise makes a new one; if
                // mFragment still holds the cart from onCreate, a new one is created.
                if (mFragment == null) {
                    mFragment = new AdicionarProdutoFragment();
                } else if (!(mFragment instanceof AdicionarProdutoFragment)) {
                    mFragment = new AdicionarProdutoFragment();
                }
                mMenuFragment = new FiltrosFragment();
                break;
            default:
                // Reached for HISTORICO; keeps the current content and falls back to the cached
                // product list only when nothing is set.
                if (mFragment == null) {
                    mFragment = mProdutosFragment;
                }
                mMenuFragment = new FiltrosFragment();
                break;
        }
        // The content swap runs before the drawer swap, and replace may still adjust the tab tag
        // or substitute the client list.
        replace(mFragment);
        replaceMenu(mMenuFragment);
    }

    /**
     * Picks one of three lookups by the shape of arg and stores the result in the static
     * ProdutoController.listaProdutos. Example: "12" (numeric, under 3 chars) finds the product
     * with reference 12, "#45" lists by reference 45, and "123" or "abc" search descriptions.
     */
    public void carregaListaProdutos(String arg) {
        ProdutoController pc = new ProdutoController();
        boolean numerico = true;
        try {
            Integer.parseInt(arg);
        } catch (Exception e) {
            numerico = false;
        }
        if ((arg.length() < 3) && numerico) {
            // A fresh list is made even when nothing is found, so an unknown short reference gives
            // an empty result.
            ProdutoController.listaProdutos = new ArrayList<Produto>();
            Produto p = pc.getProdutoByRef(Long.parseLong(arg));
            if (p != null) {
                ProdutoController.listaProdutos.add(p);
            }
        } else if (arg.indexOf("#") == 0) {
            // A non-numeric part after the "#", such as "#ab", shows a warning and leaves the
            // previous list in place.
            try {
                ProdutoController.listaProdutos = pc.getProdutosByRef(Long.parseLong(arg.replace("#", "")));
            } catch (Exception e) {
                messageWarning("Referência Inválida");
            }
        } else {
            ProdutoController.listaProdutos = pc.getProdutosByDesc(arg);
        }
        // Only warns; the full result is still kept and broadcast.
        if (ProdutoController.listaProdutos.size() > 100) {
            messageWarning("Esta busca retornou muitos resultados.\n"
                    + "Isso pode prejudicar o desempenho do aparelho.\n" + "Por Favor especifique melhor sua busca.");
        }

        // Sent after the list is stored, so receivers of ACTION_RELOAD see the new contents.
        Intent intent = new Intent();
        intent.setAction("ACTION_RELOAD");
        sendBroadcast(intent);
    }

    public void closeMenuIfRequired() {
        // Closes all drawers without checking whether any is open.
        mMainDrawer.closeDrawers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause.
        registerReceiver(unselectClienteReceiver, new IntentFilter(MenuActivity.ACTION_UNSELECT_CLIENTE));
        // Repeats the receiver's check on return: with no client on the order, the clients tab
        // falls back to the list.
        if (PedidoController.pedidoAtual.getCliente() == null) {
            if (this.getSupportActionBar().getSelectedTab().getPosition() == 1) {
                replace(new ClientesTabletFragment());
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(unselectClienteReceiver);
    }


}
