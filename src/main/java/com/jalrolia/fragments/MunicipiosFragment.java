package com.jalrolia.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.quarara.jalrolia.R;
import com.jalrolia.activity.MenuActivity;
import com.jalrolia.adapter.MunicipioArrayAdapter;
import com.jalrolia.componentes.IndexableListView;
import com.jalrolia.controllers.ClienteController;
import com.jalrolia.controllers.MunicipioController;
import com.jalrolia.model.Municipio;

import java.util.LinkedList;
import java.util.List;

/**
 * Drawer list of the municipalities that have clients, for the tablet and sequential layouts. A
 * tap loads that municipality's clients and asks ClientesTabletFragment to reload.
 */
public class MunicipiosFragment extends IBSFragment {

	private IndexableListView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_municipios, container, false);

		listView = (IndexableListView) view.findViewById(R.id.left_drawer);

		ClienteController cc = new ClienteController();
		List<String> listaMunicipios = cc.getMunicipiosId();

		MunicipioController mc = new MunicipioController();
		List<Municipio> municipios = mc.getAllInList(listaMunicipios);

		listView.setAdapter(new MunicipioArrayAdapter(getActivity(), new LinkedList<Municipio>(municipios)));
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setFastScrollEnabled(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row's tag holds its Municipio.
				Municipio municipio = (Municipio) view.getTag();

				// The chosen municipality is stored before the client list is fetched, and the
				// list is set before the broadcast, so the receiver reads the new clients.
				MunicipioController.MUNICIPIO_ATUAL = municipio.getId();
				ClienteController.listaClientes = new ClienteController().getAllClientes();

				getActivity().sendBroadcast(new Intent(ClientesTabletFragment.ACTION_RELOAD_CLIENTE));

				if (getActivity() instanceof MenuActivity) {
					((MenuActivity) getActivity()).closeMenuIfRequired();
				}
			}
		});

		return view;
	}
}
