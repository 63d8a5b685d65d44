/*
 * Hosts a ViewPager of pages about one customer, built in order as data, frequent products and
 * orders, and opens on the second. While resumed it listens for ACTION_SELECT_PEDIDO; each
 * broadcast shows an ItensPedidoFragment carrying the intent's extras as a fourth page, which is
 * added the first time and updated after that. The swap button replaces the host's content with
 * the customer list and the municipality menu, for the two host activity types it knows.
 */
package com.jalrolia.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quarara.jalrolia.R;
import com.jalrolia.activity.MenuActivity;
import com.jalrolia.activity.SequencialActivity;
import com.jalrolia.adapter.FragmentAdapter;

import java.util.ArrayList;
import java.util.List;

public class ClientesDetalhesFragment extends IBSFragment {

    public static final String ACTION_SELECT_PEDIDO = "ACTION_SELECT_PEDIDO";

    private FragmentAdapter fragmentAdapter;
    private ViewPager pager;
    private List<Fragment> fragments;
    private Button btnTrocar;

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between resume and pause, so order selections broadcast while paused are
        // not seen.
        getActivity().registerReceiver(selectPedidoReceiver, new IntentFilter(ACTION_SELECT_PEDIDO));
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(selectPedidoReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_clientes_detalhes, container, false);
        carregaComponentesDetalhes(view);
        // The list order fixes the page indices 0 to 2; the receiver relies on a size of 3 meaning
        // the order page is not there yet.
        fragments = new ArrayList<Fragment>();
        fragments.add(new ClientesDadosFragment());
        fragments.add(new ProdutosFrequentesFragment());
        fragments.add(new PedidosFragment());

        fragmentAdapter = new FragmentAdapter(getChildFragmentManager(), fragments);

        pager.setAdapter(fragmentAdapter);
        // Index 1 is ProdutosFrequentesFragment, so the pager opens on frequent products.
        pager.setCurrentItem(1);

        return view;
    }

    private BroadcastReceiver selectPedidoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A new fragment is built on every broadcast, though only the first one is kept.
            ItensPedidoFragment fr = new ItensPedidoFragment();
            fr.setArguments(intent.getExtras());

            // Only the first broadcast adds the fourth page. Later ones give the existing page the
            // new order, so it is rebuilt with that order.
            if (fragments.size() == 3) {
                fragments.add(fr);
            } else {
                // putAll merges into the existing arguments, so a key missing from the new extras
                // keeps its old value.
                fragments.get(3).getArguments().putAll(intent.getExtras());
            }

            fragmentAdapter.notifyDataSetChanged();
            // Jumps to the last page, index 3, the order page.
            pager.setCurrentItem(fragments.size() - 1);
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void carregaComponentesDetalhes(View view) {
        // The listener for btnTrocar is attached in onViewCreated, which runs after onCreateView
        // has set this field.
        btnTrocar = (Button) view.findViewById(R.id.button_trocar);
        pager = (ViewPager) view.findViewById(R.id.pager);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnTrocar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only MenuActivity and SequencialActivity hosts are handled; with any other host
                // the button does nothing.
                if (getActivity() instanceof MenuActivity) {
                    ((MenuActivity) getActivity()).replace(new ClientesTabletFragment());
                    ((MenuActivity) getActivity()).replaceMenu(new MunicipiosFragment());
                } else if (getActivity() instanceof SequencialActivity) {
                    ((SequencialActivity) getActivity()).replace(new ClientesTabletFragment());
                    ((SequencialActivity) getActivity()).replaceMenu(new MunicipiosFragment());
                }
            }
        });
    }
}
