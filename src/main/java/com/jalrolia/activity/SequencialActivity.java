/*
 * Runs the sales order flow on one screen with three areas, main content, a cart pane and a
 * navigation drawer, and swaps fragments among them as the order moves from the start screen to
 * choosing a client to entering products. The flow reads the static current order in
 * PedidoController: when it has both a client and a payment condition, three action bar tabs are
 * built and tab selection picks the fragments. Broadcasts received while resumed, an Otto event,
 * activity results, the back key and menu items all route into the same replace, replaceMenu and
 * replaceCarrinho helpers.
 */
package com.jalrolia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.InputType;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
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
import com.jalrolia.event.OnCondicaoPagamentoSelectedEvent;
import com.jalrolia.fragments.AdicionarProdutoFragment;
import com.jalrolia.fragments.AgendaFragment;
import com.jalrolia.fragments.AnotacoesFragment;
import com.jalrolia.fragments.CarrinhoFragment;
import com.jalrolia.fragments.ClientesDetalhesFragment;
import com.jalrolia.fragments.ClientesTabletFragment;
import com.jalrolia.fragments.CondPagFragment;
import com.jalrolia.fragments.FiltrosFragment;
import com.jalrolia.fragments.MenuSequencialFragment;
import com.jalrolia.fragments.MunicipiosFragment;
import com.jalrolia.fragments.ProdutosTabletFragment;
import com.sherlock.navigationdrawer.compat.SherlockActionBarDrawerToggle;
import com.squareup.otto.Subscribe;

public class SequencialActivity extends UPActivity {

	/**
	 * Fragment last sent to the main content area; onTabSelected and replace(TabType) read and
	 * overwrite it.
	 */
	private SherlockFragment mFragment;
	/**
	 * Fragment onTabSelected hands to the drawer; it keeps its last value when a tab case does not
	 * set it.
	 */
	private SherlockFragment mMenuFragment;
	private DrawerLayout mMainDrawer;
	private SherlockActionBarDrawerToggle mToggle;
	
	/**
	 * Cached content fragments, created lazily in onTabSelected and reused so switching tabs back
	 * keeps the same instance.
	 */
	private ProdutosTabletFragment mProdutosFragment;
	private ClientesTabletFragment mClientesFragment;
	private AgendaFragment mAgendaFragment;
	private ClientesDetalhesFragment mClientesDetalhesFragment;
	
	/**
	 * Created in onCreateOptionsMenu, so it is null until the options menu has been built.
	 */
	public SearchView searchView;
	
	public static final String ACTION_UNSELECT_CLIENTE = "ACTION_UNSELECT_CLIENTE";
	public static final String ACTION_NEW_ORDER = "ACTION_UNSELECT_CLIENTE";
	public static final String ACTION_RESTART = "ACTION_RESTART";
	
	public enum TabType {PRODUTOS, CLIENTES, AGENDA, HISTORICO, ADICIONAR_PRODUTO, CLIENTE_DETALHES, COND_PAG};
	
	/**
	 * Returns to the client list, empties the cart pane and shows the municipality list in the
	 * drawer.
	 */
	private BroadcastReceiver unselectClienteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			replace(new ClientesTabletFragment());
			replaceCarrinho(null);
			
			replaceMenu(new MunicipiosFragment());
		}
	};
	
	/**
	 * With tabs present the Clientes tab shows client details; without tabs the cart pane shows
	 * payment conditions instead.
	 */
	private BroadcastReceiver clienteSelectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			replaceMenu(new AnotacoesFragment());
			if(getSupportActionBar().getTabCount() > 0)
				replace(TabType.CLIENTE_DETALHES);
			else
				replaceCarrinho(new CondPagFragment());
		}
	};
	
	private BroadcastReceiver newOrderReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			replace(new ClientesTabletFragment());
			
			replaceMenu(new MunicipiosFragment());
		}
	};
	
	/**
	 * Drops all tabs and rebuilds the start layout; the drawer gets a plain empty SherlockFragment
	 * rather than being removed.
	 */
	private BroadcastReceiver restartReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			getSupportActionBar().setNavigationMode(8);
			getSupportActionBar().removeAllTabs();
			replace(new MenuSequencialFragment());
			replaceCarrinho(new AgendaFragment());
			replaceMenu(new SherlockFragment());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so views built from here on use it.
		setTheme(R.style.Theme_Sherlock_Light);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);

		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// Guarantees a current order exists, since the getCliente check further down dereferences
		// it.
		if(PedidoController.pedidoAtual == null){
			PedidoController.pedidoAtual = PedidoController.novoPedido();
		}
		
		mMenuFragment = new SherlockFragment();
		
		replaceMenu(mMenuFragment);

		mMainDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		
		// onSaveInstanceState always stores recreate as false, so a restored activity skips this
		// reset and keeps the fragments the FragmentManager restored; a missing bundle or missing
		// key falls to the else branch and builds the start layout.
		if(savedInstanceState != null && savedInstanceState.containsKey("recreate")){
			if(savedInstanceState.getBoolean("recreate")){
				replace(new MenuSequencialFragment());
				replaceCarrinho(new AgendaFragment());
				replaceMenu(null);
			}
		}else{
			replace(new MenuSequencialFragment());
			replaceCarrinho(new AgendaFragment());
			replaceMenu(null);
		}
		
		// Tabs only exist once the order has both a client and a payment condition; the saved tab
		// is restored by position, 0 to 2.
		if(PedidoController.pedidoAtual.getCliente() != null && PedidoController.pedidoAtual.getCondPag() != null){
			createTabs();
			
			if(savedInstanceState != null && savedInstanceState.containsKey("selected_tab"))
				getSupportActionBar().selectTab(getSupportActionBar().getTabAt(savedInstanceState.getInt("selected_tab")));
		}
		
		// Abre as configurações de localização se o GPS estiver desligado
		LocationManager mloc = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// If the GPS provider is off, the system location settings screen is opened on top of this
		// activity.
		boolean status = mloc.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if(!status){
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(intent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
        searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setQueryHint("buscar");
        
        menu.add("Pesquisar")
                .setIcon(R.drawable.abs__ic_search)
                .setActionView(searchView)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        
        // Submitted queries go out through LocalBroadcastManager under action QUERY with extra
        // query, so only receivers registered with that manager in this process get them, unlike
        // the global broadcasts this activity listens for.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				Intent i = new Intent("QUERY");
				i.putExtra("query", query);
				LocalBroadcastManager.getInstance(SequencialActivity.this).sendBroadcast(i);
				return true;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				// Busca iniciada por "#" usa teclado numérico
				if(newText.indexOf("#") == 0){
					searchView.setInputType(InputType.TYPE_CLASS_NUMBER);
				}else if(searchView.getInputType() == InputType.TYPE_CLASS_NUMBER){
					searchView.setInputType(InputType.TYPE_CLASS_TEXT);
				}
				return false;
			}
		});
        
        
        // Item listeners below are looked up by index, so getItem(0) to getItem(4) depend on the
        // order of these add calls; inserting an item shifts every later index.
        SubMenu sub = menu.addSubMenu("Menu");
		sub.add("Sincronizar");
		sub.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				AppController.openSincroniza(SequencialActivity.this);
				return true;
			}
		});

		sub.add("Cadastrar Cliente");
		sub.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				ChaveAcessoController cac = new ChaveAcessoController();
				// An access key whose client registration value equals 2 blocks the form with an
				// alert; otherwise the current client is cleared so the form opens empty.
				if(cac.getChaveAcesso().getCadastroCliente().equals(2)){
					AlertDialog.Builder builderErrorLogin = new AlertDialog.Builder(SequencialActivity.this);
					builderErrorLogin.setTitle("Alerta")
							.setMessage("Você não tem permissão para cadastrar novos clientes!")
							.setPositiveButton(R.string.ok, null)
							.create()
							.show();
				return false;
				}else{					
					ClienteController.clienteAtual = null;
					AppController.openCadastroCliente(SequencialActivity.this);
					return true;
				}
			}
		});
		
		sub.add("Voltar");
		sub.getItem(2).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Same as onBackPressed except the drawer fragment is left in place.
				getSupportActionBar().setNavigationMode(8);
				getSupportActionBar().removeAllTabs();
				replace(new MenuSequencialFragment());
				replaceCarrinho(new AgendaFragment());
				return true;
			}
		});
		
		sub.add("Limpar");
		sub.getItem(3).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				limpar();
				return true;
			}
		});
		
		sub.add("Sair");
		sub.getItem(4).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {				
				AlertDialog.Builder builder = new AlertDialog.Builder(SequencialActivity.this);
				builder.setTitle("Tem certeza que deseja fechar o JalroLia?")
						.setPositiveButton(getStringValue(R.string.sim), new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int whichButton){
								// The static flag is set before sair runs.
								MainUpMarket.finalizar = true;
								sair();
							}
						})
						.setNegativeButton(getStringValue(R.string.nao), null)
						.create()
						.show();
				return true;
			}
		});

		// The submenu's own item is always shown in the action bar with its text.
		sub.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		SubMenu sub2 = menu.addSubMenu(getStringValue(R.string.licenca));
		sub2.getItem().setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {				
				AppController.openLicenca(SequencialActivity.this);
				return false;
			}
		});
		
		SubMenu sub3 = menu.addSubMenu("Configurações");
		sub3.getItem().setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent it = new Intent(SequencialActivity.this, ConfigActivity.class);
				startActivity(it);
				
				return false;
			}
		});
		
		SubMenu sub4 = menu.addSubMenu("Pedidos Pendentes");
		sub4.getItem().setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent it = new Intent(SequencialActivity.this, PedidosPendentesActivity.class);
				// Request code 0; onActivityResult does not check the code, so any OK result from
				// an activity started for result rebuilds the tabs.
				startActivityForResult(it, 0);
				
				return false;
			}
		});
		
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * After confirmation, replaces the current order with a new one, persists it and sends global
	 * broadcasts that this activity's receivers pick up while resumed. Those receivers run on the
	 * main thread after this callback returns, so they already see the tabs removed;
	 * ACTION_UNSELECT_CLIENTE reaches both receivers registered for it in onResume.
	 */
	private void limpar() {
		new AlertDialog.Builder(this)
		.setTitle("Deseja limpar este pedido?")
		.setPositiveButton(getStringValue(R.string.sim), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				PedidoController.pedidoAtual = PedidoController.novoPedido();
				PedidoController.gravaEstadoAtual();
				sendBroadcast(new Intent("ACTION_RELOAD_CLIENTE"));
				sendBroadcast(new Intent("ACTION_RELOAD_ITENS"));
				sendBroadcast(new Intent("ACTION_SELECT_CLIENTE"));
				sendBroadcast(new Intent(SequencialActivity.ACTION_UNSELECT_CLIENTE));
				getSupportActionBar().setNavigationMode(8);
				getSupportActionBar().removeAllTabs();
				
			}
		})
		.setNegativeButton(getString(R.string.nao), null)
		.create()
		.show();
	}	
	
	/**
	 * Tab positions matter: replace(SherlockFragment) selects index 0 for products and index 1 for
	 * clients. Removing existing tabs first keeps repeated calls from stacking duplicates. The
	 * activity itself is the listener, so selections land in onTabSelected, and adding the first
	 * tab selects it.
	 */
	private void createTabs(){
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		getSupportActionBar().removeAllTabs();
		
		Tab tab1 = getSupportActionBar().newTab();
			tab1.setText("Produtos");
			tab1.setTag(TabType.PRODUTOS);
			tab1.setTabListener(this);
		getSupportActionBar().addTab(tab1);
			
		Tab tab2 = getSupportActionBar().newTab();
			tab2.setText("Clientes");
			// The second tab is tagged CLIENTE_DETALHES, not CLIENTES, so selecting it opens the
			// details view; replace may retag it later.
			tab2.setTag(TabType.CLIENTE_DETALHES);
			tab2.setTabListener(this);
		getSupportActionBar().addTab(tab2);
		
		Tab tab3 = getSupportActionBar().newTab();
			tab3.setText("Condição de Pagamento");
			tab3.setTag(TabType.COND_PAG);
			tab3.setTabListener(this);
		getSupportActionBar().addTab(tab3);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The drawer toggle is built here, after state restore, so mToggle stays null until
		// onPostCreate has run.
		syncDrawer();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every options item is passed to the drawer toggle, which only handles the home button;
		// menu items act through their own click listeners.
		return mToggle.onOptionsItemSelected(item);
	}
	
	/**
	 * Before swapping content, selects the tab matching the fragment type and retags it so a later
	 * selection of that tab rebuilds the same kind of fragment. The tag is set after selectTab, so
	 * any onTabSelected fired by that selection still reads the previous tag.
	 */
	public void replace(SherlockFragment fragment) {
		if(fragment instanceof AdicionarProdutoFragment){
			if(getSupportActionBar().getTabCount() > 0){
				getSupportActionBar().selectTab(getSupportActionBar().getTabAt(0));
				getSupportActionBar().getSelectedTab().setTag(TabType.ADICIONAR_PRODUTO);
			}
		}else
		if(fragment instanceof ProdutosTabletFragment){
			if(getSupportActionBar().getTabCount() > 0){
				getSupportActionBar().selectTab(getSupportActionBar().getTabAt(0));
				getSupportActionBar().getSelectedTab().setTag(TabType.PRODUTOS);
			}
		}else
		if(fragment instanceof ClientesTabletFragment){
			if(getSupportActionBar().getTabCount() > 0){
				getSupportActionBar().selectTab(getSupportActionBar().getTabAt(1));
				getSupportActionBar().getSelectedTab().setTag(TabType.CLIENTES);
			}
		}else
		if(fragment instanceof ClientesDetalhesFragment){
			if(getSupportActionBar().getTabCount() > 0)
				getSupportActionBar().selectTab(getSupportActionBar().getTabAt(1));
			
			// Without a client on the order, details cannot show, so the client list is used
			// instead while tab 1 stays selected.
			if(PedidoController.pedidoAtual.getCliente() != null) {
				if(getSupportActionBar().getTabCount() > 0){
					getSupportActionBar().getSelectedTab().setTag(TabType.CLIENTE_DETALHES);
				}
			} else
				fragment = new ClientesTabletFragment();
		}
		
		mFragment = fragment;
	
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.frameLayout_fragmentContent);
		
		if(f == null){
			// commitAllowingStateLoss lets this run even after onSaveInstanceState, for example
			// from a broadcast or dialog callback; the drawer and cart helpers use commit, which
			// throws IllegalStateException in that case.
			getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_fragmentContent, fragment).commitAllowingStateLoss();
		}else{
			// The old fragment is detached first, then the new one is put in and attached in the
			// same transaction.
			getSupportFragmentManager().beginTransaction().detach(f).replace(R.id.frameLayout_fragmentContent, fragment).attach(fragment).commitAllowingStateLoss();
		}
	}
	
	/**
	 * PRODUTOS only switches when the cached products fragment already exists; COND_PAG always
	 * builds a new fragment; any other value re-shows the current mFragment.
	 */
	public void replace(TabType tab) {
		switch (tab) {
		case PRODUTOS:
			if(mProdutosFragment != null){
				mFragment = mProdutosFragment;
			}
			break;
		case CLIENTE_DETALHES:
			if(mClientesDetalhesFragment == null){
				mClientesDetalhesFragment = new ClientesDetalhesFragment();
			}
			mFragment = mClientesDetalhesFragment;
			break;
		case COND_PAG:
			mFragment = new CondPagFragment();
			break;
		}
		
		replace(mFragment);
	}
	
	/**
	 * A null argument removes whatever fragment is in the drawer; otherwise the given fragment
	 * replaces it. replaceCarrinho below follows the same rules for the cart pane.
	 */
	public void replaceMenu(SherlockFragment fragment){
		Fragment f; 
		
		if(fragment == null){
			f = getSupportFragmentManager().findFragmentById(R.id.fragment_drawerContent);
			if(f != null)
				getSupportFragmentManager().beginTransaction().remove(f).commit();
		}else{
			f = getSupportFragmentManager().findFragmentById(R.id.fragment_drawerContent);
		
			if(f == null){
				getSupportFragmentManager().beginTransaction().replace(R.id.fragment_drawerContent, fragment).commit();
			}else{
				getSupportFragmentManager().beginTransaction().detach(f).replace(R.id.fragment_drawerContent, fragment).attach(fragment).commit();
			}
		}
	}
	
	public void replaceCarrinho(SherlockFragment fragment){
		Fragment f; 
		
		if(fragment == null){
			f = getSupportFragmentManager().findFragmentById(R.id.frameLayout_fragmentCarrinho);
			if(f != null)
				getSupportFragmentManager().beginTransaction().remove(f).commit();
		}else{
			f = getSupportFragmentManager().findFragmentById(R.id.frameLayout_fragmentCarrinho);
		
			if(f == null){
				getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_fragmentCarrinho, fragment).commit();
			}else{
				getSupportFragmentManager().beginTransaction().detach(f).replace(R.id.frameLayout_fragmentCarrinho, fragment).attach(fragment).commit();
			}
		}
	}
	
	private void syncDrawer(){
		// The anonymous subclass overrides nothing; registering it as drawer listener keeps the
		// home indicator in step with the drawer, and syncState matches it to the restored open or
		// closed state.
		mToggle = new SherlockActionBarDrawerToggle(this, mMainDrawer, R.drawable.ic_drawer_light, R.string.app_name, R.string.app_name){};
        
        mMainDrawer.setDrawerListener(mToggle);
        mToggle.syncState();
	}
	
	@Override
	public void onBackPressed() {
		getSupportActionBar().setNavigationMode(8);
		getSupportActionBar().removeAllTabs();
		replace(new MenuSequencialFragment());
		replaceCarrinho(new AgendaFragment());
		replaceMenu(null);
	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
		// Every tab must carry a TabType tag; switching on a null enum throws
		// NullPointerException.
		switch ((TabType)tab.getTag()) {
		case PRODUTOS:
			if(mProdutosFragment == null){
				mProdutosFragment = new ProdutosTabletFragment();
			}
			
			mFragment = mProdutosFragment;
			
			mMenuFragment = new FiltrosFragment();
			break;
		case CLIENTE_DETALHES:
			if(mClientesDetalhesFragment == null){
				mClientesDetalhesFragment = new ClientesDetalhesFragment();
			}
			
			mFragment = mClientesDetalhesFragment;
			mMenuFragment = new AnotacoesFragment();
			break;
		case COND_PAG:
			mFragment = new CondPagFragment();
			mMenuFragment = new AnotacoesFragment();
			break;
		case CLIENTES:
			if(mClientesFragment == null){
				mClientesFragment = new ClientesTabletFragment();
			}
			
			mMenuFragment = new MunicipiosFragment();
			mFragment = mClientesFragment;
			
			break;
		case AGENDA:
			if(mAgendaFragment == null){
				mAgendaFragment = new AgendaFragment();
			}
			
			mFragment = mAgendaFragment;
			mMenuFragment = new MunicipiosFragment();
			
			break;
		// An existing AdicionarProdutoFragment is kept so reselecting the tab does not reset it;
		// mMenuFragment keeps its previous value and is handed to the drawer again.
		case ADICIONAR_PRODUTO:
			if(mFragment == null){
				mFragment = new AdicionarProdutoFragment();
			}else if(!(mFragment instanceof AdicionarProdutoFragment)){
				mFragment = new AdicionarProdutoFragment();
			}
			break;
		// Of the enum values, only HISTORICO reaches here.
		default:
			if(mFragment == null){
				mFragment = mProdutosFragment;
			}
			
			mMenuFragment = new FiltrosFragment();
			break;
		}
		
		replace(mFragment);
		if(mMenuFragment != null)
			replaceMenu(mMenuFragment);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Receivers are only live between onResume and onPause; the two lists must stay paired,
		// since unregistering a receiver that is not registered throws IllegalArgumentException.
		registerReceiver(unselectClienteReceiver, new IntentFilter(ACTION_UNSELECT_CLIENTE));
		registerReceiver(newOrderReceiver, new IntentFilter(ACTION_UNSELECT_CLIENTE));
		registerReceiver(clienteSelectReceiver, new IntentFilter("ACTION_SELECT_CLIENTE"));
		registerReceiver(restartReceiver, new IntentFilter(ACTION_RESTART));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// An OK result opens the order screen: tabs, client details, notes in the drawer and the
		// cart.
		if(resultCode == Activity.RESULT_OK){
			createTabs();
			replace(TabType.CLIENTE_DETALHES);
			replaceMenu(new AnotacoesFragment());
			replaceCarrinho(new CarrinhoFragment());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		unregisterReceiver(unselectClienteReceiver);
		unregisterReceiver(newOrderReceiver);
		unregisterReceiver(clienteSelectReceiver);
		unregisterReceiver(restartReceiver);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// False here stops onCreate from resetting the layout on recreation; the tab position is
		// saved only while tabs exist.
		outState.putBoolean("recreate", false);
		
		if(getSupportActionBar().getTabCount() > 0)
			outState.putInt("selected_tab", getSupportActionBar().getSelectedTab().getPosition());
		
		super.onSaveInstanceState(outState);
	}
	

// ===========================================================================
// EVENTS OTTO
// ===========================================================================

	
	@Subscribe
	public void onCondPagSelected(OnCondicaoPagamentoSelectedEvent event){
		// Runs when an OnCondicaoPagamentoSelectedEvent is posted to a bus this object is
		// registered with, and builds the same order screen as an OK activity result.
		createTabs();
		replace(TabType.CLIENTE_DETALHES);
		replaceMenu(new AnotacoesFragment());
		replaceCarrinho(new CarrinhoFragment());
	}
}
