/*
 * Shows the orders of a period in a ViewPager built the same way as the pending-orders screen:
 * page 0 is the order list and a selection broadcast adds one ItensPedidoFragment detail page.
 * Once that page exists, later selections only switch to it, leaving its arguments unchanged.
 * There is no delete receiver here, and a reload-items broadcast finishes the activity with
 * RESULT_OK. Receivers are registered only while the activity is resumed.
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

public class PedidosPeriodoActivity extends UPActivity {

	/**
	 * Same string value as the constant in PedidosPendentesActivity, so one broadcast reaches
	 * whichever of the two activities is resumed.
	 */
	public static final String ACTION_SELECT_PEDIDO = "ACTION_SELECT_PEDIDO";

	private FragmentAdapter fragmentAdapter;
	private ViewPager pager;
	private List<Fragment> fragments;

	private BroadcastReceiver selectPedidoReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			ItensPedidoFragment fr = new ItensPedidoFragment();
			fr.setArguments(intent.getExtras());
			// Only the first selection adds a page; on later ones the new fragment and its extras
			// are simply dropped.
			if (fragments.size() == 1) {
				fragments.add(fr);
			}

			fragmentAdapter.notifyDataSetChanged();
			// Moves to the last child view, the detail page once it has been added.
			pager.setCurrentItem(pager.getChildCount() - 1);
		}
	};

	private BroadcastReceiver editOrCopyPedidoSelected = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// RESULT_OK signals the caller that an order was picked for editing or copying.
			PedidosPeriodoActivity.this.setResult(RESULT_OK);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pedidos_periodo);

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
		// Unregistered again in onPause, so no broadcast is handled while paused.
		registerReceiver(selectPedidoReceiver, new IntentFilter(ACTION_SELECT_PEDIDO));
		registerReceiver(editOrCopyPedidoSelected, new IntentFilter("ACTION_RELOAD_ITENS"));
	}

	@Override
	protected void onPause() {
		unregisterReceiver(selectPedidoReceiver);
		unregisterReceiver(editOrCopyPedidoSelected);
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
