/*
 * Shows pending orders in a ViewPager whose pages come from the shared fragments list: the order
 * list is always page 0, and broadcasts add, refresh or drop a second ItensPedidoFragment detail
 * page. The adapter is built once in onCreate over that list, so each receiver edits the list and
 * then notifies the adapter. The three receivers are registered in onResume and unregistered in
 * onPause, so broadcasts are handled only while the activity is in the foreground. A reload-items
 * broadcast ends the activity with RESULT_OK.
 */
package com.jalrolia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.quarara.jalrolia.R;
import com.jalrolia.adapter.FragmentAdapter;
import com.jalrolia.fragments.ItensPedidoFragment;
import com.jalrolia.fragments.PedidosFragment;

import java.util.ArrayList;
import java.util.List;

public class PedidosPendentesActivity extends UPActivity {

	/**
	 * Intent action that selectPedidoReceiver listens for; the broadcast's extras become the
	 * arguments of the detail page.
	 */
	public static final String ACTION_SELECT_PEDIDO = "ACTION_SELECT_PEDIDO";

	private FragmentAdapter fragmentAdapter;
	private ViewPager pager;
	/**
	 * Same list instance the FragmentAdapter was given, so edits here change the pages once the
	 * adapter is notified; index 0 is the list page and index 1, when present, the detail page.
	 */
	private List<Fragment> fragments;

	private BroadcastReceiver excluirPedidoReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Both indexes come from the pager's child view count; with two children this selects
			// page 0 and then removes index 1, the detail page.
			pager.setCurrentItem(pager.getChildCount() - 2);
			fragments.remove(pager.getChildCount() - 1);
			fragmentAdapter.notifyDataSetChanged();
			// Setting the adapter again makes the pager rebuild its pages from the shortened list.
			pager.setAdapter(fragmentAdapter);

		}
	};

	private BroadcastReceiver selectPedidoReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			ItensPedidoFragment fr = new ItensPedidoFragment();
			fr.setArguments(intent.getExtras());
			// A detail page is added only while the list is the sole page; a later selection
			// gives the existing second page the new order, so it is rebuilt with that order.
			if (fragments.size() == 1) {
				fragments.add(fr);
			} else {
				// Merges the new extras into the Bundle the existing page already holds,
				// overwriting any keys the two share.
				fragments.get(1).getArguments().putAll(intent.getExtras());
			}

			fragmentAdapter.notifyDataSetChanged();
			// Moves to the last child, which is the detail page once it exists.
			pager.setCurrentItem(pager.getChildCount() - 1);
		}
	};

	private BroadcastReceiver editOrCopyPedidoSelected = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// RESULT_OK tells the calling activity to act on the chosen order before this screen
			// closes.
			PedidosPendentesActivity.this.setResult(RESULT_OK);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pedidos_pendentes);

		pager = (ViewPager) findViewById(R.id.pager);

		fragments = new ArrayList<Fragment>();
		fragments.add(new PedidosFragment());

		fragmentAdapter = new FragmentAdapter(getSupportFragmentManager(), fragments);

		pager.setAdapter(fragmentAdapter);
		pager.setCurrentItem(0);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each registration here is paired with an unregistration in onPause, keeping the calls
		// balanced across pause and resume cycles.
		registerReceiver(selectPedidoReceiver, new IntentFilter(ACTION_SELECT_PEDIDO));
		registerReceiver(editOrCopyPedidoSelected, new IntentFilter("ACTION_RELOAD_ITENS"));
		registerReceiver(excluirPedidoReceiver, new IntentFilter("ACTION_PEDIDO_EXCLUIDO"));
	}

	@Override
	protected void onPause() {
		unregisterReceiver(selectPedidoReceiver);
		unregisterReceiver(editOrCopyPedidoSelected);
		unregisterReceiver(excluirPedidoReceiver);
		super.onPause();
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}
}
