/*
 * Shows products for the text typed in the host's SearchView, switching between the list and a
 * loader while requests run. Text starting with "#" searches by reference, and a short numeric
 * text fetches a single product by reference. Any other text searches by description and pages in
 * more results as the user scrolls to the end. Loaded lists pass through the static
 * ProdutoController.listaProdutos, which mostraListaProdutos copies into mList on view creation,
 * on resume and on ACTION_RELOAD. queryProduto, updated on every keystroke, is what paging and
 * carregaListaProdutos(int, boolean) search for.
 */
package com.jalrolia.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.quarara.jalrolia.R;
import com.jalrolia.activity.MenuActivity;
import com.jalrolia.activity.SequencialActivity;
import com.jalrolia.activity.UPActivity;
import com.jalrolia.adapter.ProdutoAdapter;
import com.jalrolia.controllers.ProdutoController;
import com.jalrolia.controllers.ProdutoFiltroController;
import com.jalrolia.interfaces.QueryCallBack;
import com.jalrolia.model.Produto;

import java.util.ArrayList;
import java.util.List;

public class ProdutosTabletFragment extends SherlockFragment {

	private ProdutoAdapter mAdapter;
	private List<Produto> mList;
	private ProdutoController mProdutoController;
	/**
	 * Current search text, set on each change in the SearchView; null until the user types.
	 */
	private String queryProduto;
	/**
	 * Borrowed from SequencialActivity or MenuActivity when the host is one of them, otherwise
	 * created here.
	 */
	private SearchView mSearchView;
	
	// Animação
	private RecyclerView mContent;
	private LinearLayout mLoader;
	// Animação
	

	private final BroadcastReceiver reload = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// ACTION_RELOAD shows the list the host's search or a filter left in listaProdutos.
			mostraListaProdutos();
		}
	};
	public static final String ACTION_RELOAD = "ACTION_RELOAD";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	protected String getStringValue(int idString) {
		return getResources().getString(idString);
	}

	/**
	 * True only for non-null text under 3 characters that parses as an int: "12" and "7" are true,
	 * while "123", "ab" and null are false.
	 */
	private boolean isRefCurta(String arg) {
		if (arg == null || arg.length() >= 3)
			return false;
		try { Integer.parseInt(arg); return true; } catch (Exception e) { return false; }
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so the receiver is never registered twice
		// across pause and resume cycles.
		getActivity().unregisterReceiver(reload);
	}
	
	// Animação
	private void showLoader() {
		// Hides the list while the loader shows; dismissLoader does the reverse, and the query
		// callbacks call it once results arrive.
		mContent.setVisibility(View.GONE);
		mLoader.setVisibility(View.VISIBLE);
	}
	
	private void dismissLoader() {
		mContent.setVisibility(View.VISIBLE);
		mLoader.setVisibility(View.GONE);
	}
	// Animação

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_produtos_tablet, container, false);
		mContent = (RecyclerView) view.findViewById(R.id.recyclerView_produtos);
		mLoader = (LinearLayout) view.findViewById(R.id.linearLayout_loader);


		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
		mContent.setHasFixedSize(true);
		mContent.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				// Only description searches page. Reference results and filters come back in one call.
				if (ProdutoFiltroController.filtroAtual == null && (queryProduto == null || queryProduto.indexOf("#") != 0) && !isRefCurta(queryProduto)) {
					final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
					// getItemCount is the number of products shown, so it is the offset of the
					// next page. For example, 30 rows with position 29 fully visible requests
					// offset 30 and appends.
					int offset = linearLayoutManager.getItemCount();

					if (mList.size() == linearLayoutManager.findLastCompletelyVisibleItemPosition() + 1) {
						carregaListaProdutos(offset, false);
					}
				}
			}
		});

		mContent.setLayoutManager(mLayoutManager);
		mList = new ArrayList<Produto>();
		mAdapter = new ProdutoAdapter(getActivity(), mList);
		mContent.setAdapter(mAdapter);
		
		// Created before mostraListaProdutos, which starts a first-page load when listaProdutos is
		// null.
		mProdutoController = new ProdutoController();
		mostraListaProdutos();

		return view;

	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
		inflater = ((SherlockFragmentActivity) getActivity()).getSupportMenuInflater();
		inflater.inflate(R.menu.main, menu);
		super.onCreateOptionsMenu(menu, inflater);

		if (getActivity() instanceof SequencialActivity) {
			mSearchView = ((SequencialActivity) getActivity()).searchView;
		} else if (getActivity() instanceof MenuActivity) {
			mSearchView = ((MenuActivity) getActivity()).searchView;

		} else {
			mSearchView = new SearchView(((UPActivity)getActivity()).getSupportActionBar().getThemedContext());
			mSearchView.setQueryHint("buscar");
			menu.add("Pesquisar").setIcon(R.drawable.abs__ic_search).setActionView(mSearchView).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		}

		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {				
				// Every submit is broadcast as "QUERY" before validation, so
				// ProdutosFrequentesFragment receives even queries this fragment rejects.
				Intent broadcastIntent = new Intent("QUERY");
				broadcastIntent.putExtra("query", query);
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcastIntent);

				boolean numerico = true;
				try { Integer.parseInt(query); } catch (Exception e) {  numerico = false;  }

				// At least 3 characters or an int: "12" passes and "ab" shows the toast.
				if (query.length() < 3 && !numerico) {
					Toast.makeText(getActivity(), "Digite no mínimo 3 caracteres", Toast.LENGTH_LONG).show();

				} else {
					((UPActivity)getActivity()).fechaTeclado();
					carregaListaProdutos(query);
				}

				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Stored on every keystroke. A leading "#" switches to a numeric keyboard, and
				// removing it switches back to text; returning false keeps the SearchView's
				// default handling.
				queryProduto = newText;
				if(newText.indexOf("#") == 0)
					mSearchView.setInputType(InputType.TYPE_CLASS_NUMBER);
				else {
					if(mSearchView.getInputType() == InputType.TYPE_CLASS_NUMBER)
						mSearchView.setInputType(InputType.TYPE_CLASS_TEXT);
				}
				return false;
			}
		});	
	}

	@Override
	public void onResume() {
		super.onResume();

		// A global receiver on the activity, unlike the local one used for "QUERY";
		// mostraListaProdutos then shows whatever list was left while paused.
		getActivity().registerReceiver(reload, new IntentFilter(ACTION_RELOAD));
		mostraListaProdutos();
	}

	
	/**
	 * Routes a submitted query. A short int loads one product by reference, and a "#" prefix loads
	 * all matches for the number after it. Any other text runs a description search from offset 0.
	 */
	public void carregaListaProdutos(String arg) {
		
		if (isRefCurta(arg)) {
			// The single product, or an empty list when none matches, becomes listaProdutos and is
			// shown at once without paging.
			ProdutoController.listaProdutos = new ArrayList<Produto>();
			Produto p = mProdutoController.getProdutoByRef(Long.parseLong(arg));
			if (p != null)
				ProdutoController.listaProdutos.add(p);

			mostraListaProdutos();
		} else if (arg.indexOf("#") == 0) {
			try {
				// Any exception, such as parsing "#12a" or a bare "#", ends in the warning.
				// Otherwise the result is kept in listaProdutos while carregaListaProdutos(0,
				// true) fills the view by searching queryProduto again.
				ProdutoController.listaProdutos = mProdutoController.getProdutosByRef(Long.parseLong(arg.replace("#", "")));
				carregaListaProdutos(0,true);

			} catch (Exception e) {
				((UPActivity)getActivity()).messageWarning("Referência Inválida");
			}
		} else {
			
			// Animação
			showLoader();
			
			mProdutoController.getProdutosByDesc(arg, new QueryCallBack<Produto>() {

				@Override
				public void onQueryCallBack(final List<Produto> results) {
					// The results are kept in listaProdutos for later reloads; the visible list is
					// then rebuilt by carregaListaProdutos(0, true), which searches for
					// queryProduto rather than arg.
					ProdutoController.listaProdutos = results;
					
					// Animação
					dismissLoader();
					
					carregaListaProdutos(0, true);
				}
			}, 0L);
		}
	}
	
	
	/**
	 * Shows listaProdutos (the start-up load, a filter, a search); without one, the first page.
	 */
	private void mostraListaProdutos() {
		// With nothing stored yet, a first page for queryProduto is loaded instead, replacing
		// mList.
		if (ProdutoController.listaProdutos == null) {
			carregaListaProdutos(0, true);
			return;
		}
		mList.clear();
		mList.addAll(ProdutoController.listaProdutos);
		mAdapter.notifyDataSetChanged();
		dismissLoader();
	}

	/**
	 * Searches for queryProduto, not for a passed text: by reference when it starts with "#",
	 * otherwise a description page at offset. An isClearList of true replaces mList, and false
	 * appends for paging.
	 */
	public void carregaListaProdutos(int offset, final boolean isClearList) {
		
		// Animação
		showLoader();
		
		if(mProdutoController == null)
			mProdutoController = new ProdutoController();
		
		if (queryProduto != null && queryProduto.indexOf("#") == 0) {
			mProdutoController.getProdutosByRef(Long.parseLong(queryProduto.replace("#", "")), new QueryCallBack<Produto>() {

				@Override
				public void onQueryCallBack(final List<Produto> results) {
					if (isClearList)
						mList.clear();
					mList.addAll(results);
					mAdapter.notifyDataSetChanged();
					
					// Animação
					dismissLoader();
				}
			});
		} else {
			mProdutoController.getProdutosByDesc(queryProduto, new QueryCallBack<Produto>() {

				@Override
				public void onQueryCallBack(final List<Produto> results) {
					if (isClearList)
						mList.clear();
					mList.addAll(results);
					mAdapter.notifyDataSetChanged();
					
					// Animação
					dismissLoader();
					
				}
			}, offset);
		}
	}
}
