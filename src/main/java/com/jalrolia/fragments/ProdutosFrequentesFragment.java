/*
 * Lists the products the current order's client orders frequently. The list starts from an empty
 * search and is then narrowed by each search text broadcast locally under the action "QUERY", as
 * ProdutosTabletFragment sends on submit. The receiver is registered only between onResume and
 * onPause. Each accepted query replaces the contents of mList in place, so the adapter built in
 * onCreateView shows it.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.quarara.jalrolia.R;
import com.jalrolia.activity.UPActivity;
import com.jalrolia.adapter.ProdutoAdapter;
import com.jalrolia.controllers.PedidoController;
import com.jalrolia.model.Produto;

import java.util.ArrayList;
import java.util.List;

public class ProdutosFrequentesFragment extends IBSFragment {

	private List<Produto> mList;
	private ProdutoAdapter mAdapter;
	private PedidoController mPedidoController;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Asks for an options menu here, yet onCreateOptionsMenu adds no items.
		setHasOptionsMenu(true);
		View v = inflater.inflate(R.layout.fragment_produtos_frequentes, container, false);

		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
		RecyclerView mContent = (RecyclerView) v.findViewById(R.id.recyclerView_produtos);
		mContent.setHasFixedSize(true);
		mContent.setLayoutManager(mLayoutManager);

		mPedidoController = new PedidoController();

		mList = new ArrayList<Produto>();
		// PedidoController.pedidoAtual must already be set when the view is built; the empty
		// string is the initial search text.
		mList.addAll(mPedidoController.getProdutosFrequentes(PedidoController.pedidoAtual.getCliente(), ""));
		mAdapter = new ProdutoAdapter(getActivity(), mList);

		mContent.setAdapter(mAdapter);

		return v;
	}

	BroadcastReceiver queryReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String query = intent.getStringExtra("query");
			
			// A query is accepted if it has at least 3 characters or parses as an int: "12" passes
			// as numeric, "ab" shows the toast, and "" fails both tests.
			boolean numerico = true;
			try { Integer.parseInt(query); } catch (Exception e) {  numerico = false;  }
			
			if (query.length() < 3 && !numerico) {
				Toast.makeText(getActivity(), "Digite no mínimo 3 caracteres", Toast.LENGTH_LONG).show();
			} else {
				((UPActivity)getActivity()).fechaTeclado();
				// Clears and refills the same list object the adapter holds, then notifies it.
				mList.clear();
				mList.addAll(mPedidoController.getProdutosFrequentes(PedidoController.pedidoAtual.getCliente(), query));
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Overrides without calling super and adds nothing, so this fragment contributes no menu
	 * items.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered with the local broadcast manager, so only broadcasts sent inside this app
		// reach it.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(queryReceiver, new IntentFilter("QUERY"));
	}

	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(queryReceiver);
		super.onPause();
	}
}
