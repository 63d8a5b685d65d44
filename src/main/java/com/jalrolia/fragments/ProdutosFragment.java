/*
 * Shows a product list in a RecyclerView beside a navigation drawer whose ListView holds the saved
 * product filters plus a synthetic "Novos Produtos" entry. Picking a filter loads its products
 * into the static ProdutoController.listaProdutos and records it as
 * ProdutoFiltroController.filtroAtual. carregaListaProdutos then copies that list into the
 * fragment's own mList. Long-pressing a saved filter offers to delete it. When no filter was
 * active as the view was built, scrolling to the end pages in more description-search results for
 * the static queryProduto. ActionBarHelper and DemoDrawerListener keep the action bar title and
 * the drawer toggle in step with the drawer's open and closed states.
 */
package com.jalrolia.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.quarara.jalrolia.R;
import com.jalrolia.adapter.FiltroArrayAdapter;
import com.jalrolia.adapter.ProdutoAdapter;
import com.jalrolia.controllers.AppController;
import com.jalrolia.controllers.ProdutoController;
import com.jalrolia.controllers.ProdutoFiltroController;
import com.jalrolia.interfaces.QueryCallBack;
import com.jalrolia.model.Produto;
import com.jalrolia.model.ProdutoFiltro;
import com.sherlock.navigationdrawer.compat.SherlockActionBarDrawerToggle;

import java.util.ArrayList;
import java.util.List;

public class ProdutosFragment extends SherlockFragment {

	private ActionBarHelper mActionBar;
	private DrawerLayout mDrawerLayout;
	private SherlockActionBarDrawerToggle mDrawerToggle;
	private ProdutoAdapter mAdapter;
	private List<Produto> mList;
	private ProdutoController mProdutoController;
	/**
	 * Set when a page request starts and cleared only in the posted runnable after results arrive,
	 * so scroll events in between start no second request.
	 */
	private boolean mCarregando;
	private LinearLayout llMenuEsquerdo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is retained across configuration changes, so fields such as
		// mProdutoController survive, while onCreateView still rebuilds every view and a fresh
		// mList.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	protected String getStringValue(int idString) {
		return getResources().getString(idString);
	}
	
	/**
	 * Rebuilds the drawer's filter list from the stored filters, with the synthetic "Novos
	 * Produtos" entry appended last. It reads the listView field, so it must run after
	 * onCreateView has found that view.
	 */
	public void carregaMenu() {
		final FiltroArrayAdapter adapter = new FiltroArrayAdapter(getActivity());
		final ProdutoFiltroController controller = new ProdutoFiltroController();

		List<ProdutoFiltro> lista = controller.getAllFiltros();

		ProdutoFiltro novos = new ProdutoFiltro();
		novos.setNovo(true);
		novos.setNome("Novos Produtos");
		
		lista.add(novos);

		adapter.clear();
		// ArrayAdapter.addAll exists only from API 11, so older devices add the filters one by
		// one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			adapter.addAll(lista);
		} else {
			for (ProdutoFiltro produtoFiltro : lista) {
				adapter.add(produtoFiltro);
			}
		}
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new DrawerItemClickListener());
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View v, int position, long id) {
				// The row's tag is taken as its ProdutoFiltro; the position argument is not used.
				ProdutoFiltro pf = (ProdutoFiltro) v.getTag();
				
				// The synthetic entry is recognised by both the novo flag and its exact name, so
				// it never gets the delete dialog; returning false leaves the long press
				// unconsumed.
				if(pf.getNovo() && pf.getNome().equals("Novos Produtos"))
					return false;
				
				new AlertDialog.Builder(getActivity())
		        .setTitle(getStringValue(R.string.acoes))
		        .setPositiveButton(getStringValue(R.string.botao_excluir), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		                // Apaga
		            	controller.delete((ProdutoFiltro) v.getTag());
		            	adapter.remove((ProdutoFiltro) v.getTag());
		            }
		        })
		        .setNegativeButton(getStringValue(R.string.botao_cancelar), null)
		        .create().show();

				return true;
			}

		});

		// Optimizations * * * * * *
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setScrollingCacheEnabled(false);
		listView.setScrollContainer(false);
		listView.setFastScrollEnabled(true);
		listView.setSmoothScrollbarEnabled(true);

	}

	/**
	 * Assigned in onCreateView and read by carregaMenu; it is null before the view exists.
	 */
	public ListView listView;
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_produtos, container, false);

		mDrawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
		listView = (ListView) view.findViewById(R.id.left_drawer);
		llMenuEsquerdo = (LinearLayout) view.findViewById(R.id.llMenuEsquerdo);
		final LinearLayout loader = (LinearLayout) view.findViewById(R.id.linearLayout_loader);

		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
		final RecyclerView mContent = (RecyclerView) view.findViewById(R.id.recyclerView_produtos);

		mContent.setHasFixedSize(true);
		
		// The choice of scroll listener is made once per view. If a filter is already active, the
		// view gets a listener that does nothing until onCreateView runs again. When none is
		// active, the listener below still rechecks filtroAtual on each scroll.
		if(ProdutoFiltroController.filtroAtual == null) {
			mContent.addOnScrollListener(new RecyclerView.OnScrollListener() {
				
				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					super.onScrolled(recyclerView, dx, dy);				
					final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
					final ProdutoAdapter adapter = (ProdutoAdapter) recyclerView.getAdapter();
					// getItemCount equals the number of products already shown, so it is the
					// offset of the next page.
					final int offset = linearLayoutManager.getItemCount();
		
					// Pages only when no load is running, a description query exists, no filter is
					// active and the last fully visible row is the last one in mList. For example,
					// 20 items with position 19 fully visible gives 20 == 19 + 1 and requests the
					// page at offset 20.
					if (!mCarregando && ProdutoController.queryProduto != null && ProdutoFiltroController.filtroAtual == null && mList.size() == linearLayoutManager.findLastCompletelyVisibleItemPosition() + 1) {
						mCarregando = true;
						loader.setVisibility(View.VISIBLE);
		
						if (mProdutoController == null) {
							mProdutoController = new ProdutoController();
						}
		
						mProdutoController.getProdutosByDesc(ProdutoController.queryProduto, new QueryCallBack<Produto>() {
		
							@Override
							public void onQueryCallBack(final List<Produto> results) {
								mList.addAll(results);
								// new Handler() binds to the looper of the thread running this
								// callback; the adapter refresh, hiding the loader and clearing
								// mCarregando run in that posted runnable, while mList is extended
								// before the post.
								Handler handler = new Handler();
								handler.post(new Runnable() {
									@Override
									public void run() {
										adapter.notifyDataSetChanged();
										loader.setVisibility(View.GONE);
										mCarregando = false;
									}
								});
							}
						}, offset);
					}
				}
			});
		}else {
			mContent.addOnScrollListener(new RecyclerView.OnScrollListener() {
				
				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					super.onScrolled(recyclerView, dx, dy);				
				}
			});
		}
		  
		
		mContent.setLayoutManager(mLayoutManager);

		// mList is the adapter's backing list; only carregaListaProdutos and the paging callback
		// change it, and both mutate it in place.
		mList = new ArrayList<Produto>();
		mAdapter = new ProdutoAdapter(getActivity(), mList);
		mAdapter.setLayoutPadrao(true);
		mContent.setAdapter(mAdapter);
		
		Button btnNovoFiltro = (Button) view.findViewById(R.id.btnNovoFiltro);
		btnNovoFiltro.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppController.openCadastroFiltros(getActivity());

			}
		});

		mDrawerLayout.setDrawerListener(new DemoDrawerListener());
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		// Carrega os filtros do menu lateral
		carregaMenu();

		mActionBar = createActionBarHelper();
		mActionBar.init();

		// The toggle ties the home icon to the drawer; syncState aligns its indicator with the
		// drawer's current open or closed state.
		mDrawerToggle = new SherlockActionBarDrawerToggle(getActivity(), mDrawerLayout, R.drawable.ic_drawer_light, R.string.fisica,
				R.string.fisica);
		mDrawerToggle.syncState();

		// Shows whatever list an earlier filter left in the static listaProdutos; when that is
		// null the list starts empty.
		carregaListaProdutos();

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		SherlockFragmentActivity activity = (SherlockFragmentActivity) getActivity();
		// Inflates with the activity's support menu inflater rather than the one passed in.
		inflater = activity.getSupportMenuInflater();
		inflater.inflate(R.menu.main, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggls
		mDrawerToggle.onConfigurationChanged(newConfig);

	}

	private ActionBarHelper createActionBarHelper() {
		return new ActionBarHelper();
	}

	/**
	 * Holds two titles: mDrawerTitle, shown while the drawer is open, and mTitle, shown once it
	 * closes. setTitle only stores mTitle, so a new title appears on the next close.
	 */
	private class ActionBarHelper {
		private final ActionBar mActionBar;
		private CharSequence mDrawerTitle;
		private CharSequence mTitle;

		private ActionBarHelper() {
			mActionBar = ((SherlockFragmentActivity)getActivity()).getSupportActionBar();
		}

		public void init() {
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			// Both titles start as the activity title, so until a filter is picked, opening and
			// closing the drawer shows the same text.
			mTitle = mDrawerTitle = getActivity().getTitle();
		}

		/**
		 * When the drawer is closed we restore the action bar state reflecting the specific contents in view.
		 */
		public void onDrawerClosed() {			
			mActionBar.setTitle(mTitle);
		}

		/** When the drawer is open we set the action bar to a generic title.
		 */
		public void onDrawerOpened() {
			mActionBar.setTitle(mDrawerTitle);
		}

		public void setTitle(CharSequence title) {
			mTitle = title;
		}

	}

	/**
	 * Forwards every drawer event to the toggle so its icon follows the drawer, and on open and
	 * close also swaps the action bar title.
	 */
	private class DemoDrawerListener implements DrawerLayout.DrawerListener {
		@Override
		public void onDrawerOpened(View drawerView) {
			mDrawerToggle.onDrawerOpened(drawerView);
			mActionBar.onDrawerOpened();
		}

		@Override
		public void onDrawerClosed(View drawerView) {
			mDrawerToggle.onDrawerClosed(drawerView);
			mActionBar.onDrawerClosed();
		}

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			mDrawerToggle.onDrawerSlide(drawerView, slideOffset);
		}

		@Override
		public void onDrawerStateChanged(int newState) {
			mDrawerToggle.onDrawerStateChanged(newState);
		}
	}

	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			AppController.scrollYProdutos = 0;
			final ProdutoFiltro filtro = (ProdutoFiltro) view.getTag();
			// Only stored here; the filter name replaces the action bar title when closeDrawer
			// below completes and onDrawerClosed runs.
			mActionBar.setTitle(filtro.getNome());
			if (mProdutoController == null) {
				mProdutoController = new ProdutoController();
			}
			// getProdutosByFilter returns the list directly, with an empty string as its second
			// argument. The result goes into the static listaProdutos, which carregaListaProdutos
			// then copies.
			ProdutoController.listaProdutos = mProdutoController.getProdutosByFilter(filtro, "");
			// A non-null filtroAtual stops the paging listener, whose condition requires it to be
			// null.
			ProdutoFiltroController.filtroAtual = filtro;
			AppController appController = new AppController();
			appController.salvaUltimoFiltroUtilizado(filtro);
			carregaListaProdutos();
			mDrawerLayout.closeDrawer(llMenuEsquerdo);			
		}
	}

	/**
	 * Replaces mList with a copy of the static listaProdutos and refreshes the adapter; a null
	 * list leaves the view unchanged.
	 */
	public void carregaListaProdutos() {
		if (ProdutoController.listaProdutos != null) {
			mList.clear();
			mList.addAll(ProdutoController.listaProdutos);
			mAdapter.notifyDataSetChanged();
		}
	}

}
