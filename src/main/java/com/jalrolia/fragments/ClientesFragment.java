/*
 * Shows clients by municipality: a left drawer lists the municipalities that have clients, and
 * tapping one loads that municipality's clients into a RecyclerView and closes the drawer.
 * onCreateView wires the drawer, the menu list, the action bar helper and the drawer toggle.
 * DemoDrawerListener passes each drawer event to the toggle and the helper, and rebuilds the menu
 * each time the drawer opens. State is shared through static controller fields: the selected
 * municipality id, the loaded client list and the saved drawer scroll position.
 */
package com.jalrolia.fragments;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.quarara.jalrolia.R;
import com.jalrolia.adapter.ClienteAdapter;
import com.jalrolia.adapter.MunicipioArrayAdapter;
import com.jalrolia.componentes.IndexableListView;
import com.jalrolia.controllers.ClienteController;
import com.jalrolia.controllers.MunicipioController;
import com.jalrolia.model.Cliente;
import com.jalrolia.model.Municipio;
import com.sherlock.navigationdrawer.compat.SherlockActionBarDrawerToggle;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ClientesFragment extends SherlockFragment {

	private DrawerLayout mDrawerLayout;
	private IndexableListView listView;
	private ClienteAdapter mAdapter;
	/**
	 * The same list object is handed to mAdapter; after onCreateView it is only cleared and
	 * refilled in place, never reassigned.
	 */
	private List<Cliente> mList;
	private SherlockActionBarDrawerToggle mDrawerToggle;
	/**
	 * Municipality adapter built by carregaMenu; the click listener sets it on the list again so
	 * the scroll position can be restored.
	 */
	private ArrayAdapter adapter = null;
	private LinearLayout llMenuEsquerdo;
	private ActionBarHelper mActionBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept across configuration changes, so the fields survive while onCreateView rebuilds the
		// views.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		
		System.out.println("MINHA_ACTIVITY "+getActivity());
	}

	/**
	 * Builds the drawer menu in three steps: ClienteController supplies the ids of municipalities
	 * that have clients, MunicipioController turns them into Municipio objects, and a new
	 * MunicipioArrayAdapter shows them. listView must already be bound, so this runs after
	 * findViewById in onCreateView and again on each drawer open.
	 */
	public void carregaMenu() {

		ClienteController cc = new ClienteController();
		List<String> listaMunicipios = cc.getMunicipiosId();

		MunicipioController mc = new MunicipioController();
		List<Municipio> municipios = mc.getAllInList(listaMunicipios);

		LinkedList<Municipio> linkList = new LinkedList<Municipio>(municipios);
		adapter = new MunicipioArrayAdapter(getActivity(), linkList);
		
		listView.setAdapter(adapter);
		listView.setFastScrollEnabled(true);
		listView.setOnItemClickListener(new DrawerItemClickListener());	
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setScrollingCacheEnabled(false);
		listView.setScrollContainer(false);
		listView.setFastScrollEnabled(true);
		listView.setSmoothScrollbarEnabled(true);
		// Restores the position saved by the last item click, so reopening the drawer returns to
		// where the user was.
		listView.setSelection(MunicipioController.scrolY);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_clientes, container,
				false);

		// Carrega os componentes de controle do drawer_layout
		mDrawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
		listView = (IndexableListView) view.findViewById(R.id.left_drawer);
		llMenuEsquerdo = (LinearLayout) view.findViewById(R.id.llMenuEsquerdo);
		
		// Carrega o recyclerView
		@SuppressWarnings("ResourceType")
		RecyclerView mContent = (RecyclerView) view
				.findViewById(R.id.recyclerView_clientes);
		mContent.setHasFixedSize(true);
		mContent.setLayoutManager(new LinearLayoutManager(getActivity()));
		// Starts empty; clients appear only after a municipality is chosen and
		// carregaListaClientes copies the static list in.
		mList = new ArrayList<Cliente>();
		mAdapter = new ClienteAdapter(getActivity(), mList);		
		mContent.setAdapter(mAdapter);

		// The listener reads mDrawerToggle and mActionBar, which are assigned further down; both
		// are set before this method returns.
		mDrawerLayout.setDrawerListener(new DemoDrawerListener());
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);

		carregaMenu();
		mActionBar = createActionBarHelper();
		// init reads the activity title, so both stored titles start out as that title.
		mActionBar.init();

		mDrawerToggle = new SherlockActionBarDrawerToggle(getActivity(),
				mDrawerLayout, R.drawable.ic_drawer_light,
				R.string.fisica, R.string.fisica);

		// Aligns the drawer indicator with whether the drawer is currently open.
		mDrawerToggle.syncState();

		return view;
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuInflater menuInflater = ((SherlockFragmentActivity)getActivity()).getSupportMenuInflater();
        menuInflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle gets first chance so the home button opens or closes the drawer; other items
		// fall through to the default handling.
		return mDrawerToggle.onOptionsItemSelected(item)
				|| super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Copies ClienteController.listaClientes into the displayed list and notifies the adapter;
	 * when the static list is null nothing changes and the previous clients stay on screen.
	 */
	public void carregaListaClientes() {

		if (ClienteController.listaClientes != null) {
			mList.clear();
			mList.addAll(ClienteController.listaClientes);
			mAdapter.notifyDataSetChanged();
		}
	}

	private ActionBarHelper createActionBarHelper() {
		return new ActionBarHelper();
	}

	/**
	 * Keeps two titles: mTitle is shown while the drawer is closed and mDrawerTitle while it is
	 * open.
	 */
	private class ActionBarHelper {

		private final ActionBar mActionBar;
		private CharSequence mDrawerTitle;
		private CharSequence mTitle;

		/**
		 * Reads the support action bar from the activity, so it must be created while the fragment
		 * is attached.
		 */
		private ActionBarHelper() {
			mActionBar = ((SherlockFragmentActivity) getActivity())
					.getSupportActionBar();
		}

		public void init() {
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			mTitle = mDrawerTitle = getActivity().getTitle();
		}

		/**
		 * When the drawer is closed we restore the action bar title reflecting
		 * the specific contents in view.
		 */
		public void onDrawerClosed() {
			mActionBar.setTitle(mTitle);
		}

		/**
		 * When the drawer is open we set the action bar to a generic title.
		 */
		public void onDrawerOpened() {
			mActionBar.setTitle(mDrawerTitle);
		}

		/**
		 * Only stores the title; it appears on the next onDrawerClosed, for example when an item
		 * click closes the drawer.
		 */
		public void setTitle(CharSequence title) {
			mTitle = title;
		}

	}

	private class DemoDrawerListener implements DrawerLayout.DrawerListener {
		@Override
		public void onDrawerOpened(View drawerView) {
			mDrawerToggle.onDrawerOpened(drawerView);
			mActionBar.onDrawerOpened();
			// Rebuilds the menu on every open, reloading the municipalities from the controllers.
			carregaMenu();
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

	/**
	 * Loads the clients of the selected municipality and closes the drawer
	 */
	private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// The municipality comes from the row's tag rather than from the position.
			Municipio municipio = (Municipio) view.getTag();
			MunicipioController.scrolY = listView.getFirstVisiblePosition();
			// Setting the adapter again resets the scroll, so the saved first visible position is
			// applied right after.
			listView.setAdapter(adapter);
			listView.setSelection(MunicipioController.scrolY);
			mActionBar.setTitle(municipio.getNome());

			ClienteController cc = new ClienteController();
			// The municipality id is stored before getAllClientes is called, and its result
			// becomes the shared client list that carregaListaClientes copies.
			MunicipioController.MUNICIPIO_ATUAL = municipio.getId();
			ClienteController.listaClientes = cc.getAllClientes();
			carregaListaClientes();

			// Closing fires onDrawerClosed, which shows the municipality name set above as the
			// action bar title.
			mDrawerLayout.closeDrawer(llMenuEsquerdo);
		}
	}
}
