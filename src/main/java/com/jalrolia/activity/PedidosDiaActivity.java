/*
 * Lists orders in a swipeable pager that opens on one list page. Selecting an order by broadcast
 * appends an items page carrying the intent's extras. ACTION_RELOAD_ITENS finishes the screen with
 * RESULT_OK. ACTION_SELECT_PEDIDO has the same value as in OrcamentosActivity, so whichever of the
 * two is resumed reacts to it.
 */
package com.jalrolia.activity;

import android.app.Activity;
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

public class PedidosDiaActivity extends UPActivity {

    public static final String ACTION_SELECT_PEDIDO = "ACTION_SELECT_PEDIDO";
    /**
     * Adapter backing list: the order list page plus at most one items page.
     */
    private List<Fragment> fragments;
    private ViewPager pager;
    private FragmentAdapter fragmentAdapter;
    private BroadcastReceiver selectPedidoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            ItensPedidoFragment fr = new ItensPedidoFragment();
            fr.setArguments(intent.getExtras());
            // The page is added only while one page exists; a later selection builds a fragment
            // that is never added.
            if (fragments.size() == 1) {
                fragments.add(fr);
            }
            // The adapter is notified before the pager moves, so the new page can be reached.
            fragmentAdapter.notifyDataSetChanged();
            // Moves to one less than the pager's child view count, which can differ from the
            // adapter's page count.
            pager.setCurrentItem(pager.getChildCount() - 1);
        }
    };
    private BroadcastReceiver editOrCopyPedidoSelected = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            PedidosDiaActivity.this.setResult(Activity.RESULT_OK);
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
        // Returns true with no items added, leaving the menu empty.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(selectPedidoReceiver, new IntentFilter(ACTION_SELECT_PEDIDO));
        // Both receivers are live only between onResume and onPause.
        registerReceiver(editOrCopyPedidoSelected, new IntentFilter("ACTION_RELOAD_ITENS"));
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause, matching their registration in onResume.
        unregisterReceiver(selectPedidoReceiver);
        unregisterReceiver(editOrCopyPedidoSelected);
        super.onPause();
    }

    /**
     * Empty tab callbacks; no tabs are created here.
     */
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
