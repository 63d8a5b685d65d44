/*
 * Lists clients in a RecyclerView for the tablet layout, searches them by name through the host
 * activity's SearchView, and records a location check-in for the current order's client. The
 * displayed list is refreshed from the static ClienteController.listaClientes on view creation, on
 * resume, on an ACTION_RELOAD_CLIENTE broadcast and after each search. onResume registers the Otto
 * bus subscriber and the broadcast receiver, and onPause removes both, so they are active only
 * while the fragment is resumed. A client-selected event on the bus reveals the check-in button.
 */
package com.jalrolia.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.widget.SearchView;
import com.quarara.jalrolia.R;
import com.jalrolia.activity.MenuActivity;
import com.jalrolia.activity.SequencialActivity;
import com.jalrolia.activity.UPActivity;
import com.jalrolia.adapter.ClienteAdapter;
import com.jalrolia.controllers.ClienteController;
import com.jalrolia.controllers.LocalizacaoController;
import com.jalrolia.controllers.PedidoController;
import com.jalrolia.event.OnClienteSelectedEvent;
import com.jalrolia.interfaces.QueryCallBack;
import com.jalrolia.model.Cliente;
import com.jalrolia.model.Localizacao;
import com.jalrolia.utils.BusProvider;
import com.jalrolia.utils.CacheController;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ClientesTabletFragment extends SherlockFragment {

    /**
     * Action of the broadcast that makes this fragment reload its list from the static client
     * list.
     */
    public static final String ACTION_RELOAD_CLIENTE = "ACTION_RELOAD_CLIENTE";
	
	private ClienteAdapter mAdapter;
	private List<Cliente> mList;
	/**
	 * Loader panel shown in place of the list while a search runs.
	 */
	private LinearLayout mLoader;
	private RecyclerView mContent;
	private Button btnCheckin;
	private SearchView searchView;	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

    /**
     * Resolves a string resource, which needs the fragment to be attached.
     */
    protected String getStringValue(int idString) {
        return getResources().getString(idString);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_clientes_tablet, container,
				false);		

		mContent = (RecyclerView) view.findViewById(R.id.recyclerView_clientes);
		mContent.setHasFixedSize(true);
		mContent.setLayoutManager(new LinearLayoutManager(getActivity()));
		mList = new ArrayList<Cliente>();		
		mAdapter = new ClienteAdapter(getActivity(), mList);		
		mContent.setAdapter(mAdapter);
		mLoader = (LinearLayout) view.findViewById(R.id.linearLayout_loader);
		
		btnCheckin = (Button)view.findViewById(R.id.button_checkin);
		btnCheckin.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View view) {
				
				// Last location held by CacheController; null when none is available.
				Location loc = CacheController.getInstance().getLocation();
				if (loc != null){
					Localizacao localizacao = new Localizacao();
					localizacao.setData(Calendar.getInstance().getTime());
					localizacao.setLatitude(loc.getLatitude());
					localizacao.setLongitude(loc.getLongitude());
					// The check-in is tied to the client of the order currently in
					// PedidoController.pedidoAtual.
					localizacao.setCliente(PedidoController.pedidoAtual.getCliente());
					
					LocalizacaoController localizacaoController = new LocalizacaoController();
					localizacaoController.gravaLocalizacao(localizacao);
					((UPActivity)getActivity()).message("Checkin efetuado com sucesso");
				}else{
						// With no location, the dialog's OK button opens the system location
						// settings so GPS can be turned on.
						new AlertDialog.Builder(getActivity())
						.setMessage("Não foi possível capturar sua localização. Por favor ative seu GPS")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(intent); 
							}
						})
						.create().show();
				}
				
			}
		});
	
		// Otherwise the button keeps the layout's visibility until an OnClienteSelectedEvent
		// arrives.
		if(PedidoController.pedidoAtual.getCliente() != null)
			btnCheckin.setVisibility(View.VISIBLE);
		
		

		carregaListaClientes();

		return view;
	}
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Liga a busca da activity à lista de clientes
    	if(getActivity() instanceof SequencialActivity){
    		// The SearchView belongs to the hosting activity, so the listener is attached again
    		// each time the menu is created.
    		searchView = ((SequencialActivity)getActivity()).searchView;
    	}else if(getActivity() instanceof MenuActivity){
    		searchView = ((MenuActivity)getActivity()).searchView;
    	}

    	searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				
				// The query is broadcast locally before the length check, so receivers get it even
				// when the search below is refused.
				Intent intent = new Intent("QUERY");
				intent.putExtra("query", query);
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
				
				boolean numerico = true;
				
				try {
				    // Used only as a test: a query that parses as an int counts as numeric.
				    Integer.parseInt(query);
				} catch (Exception e) {
				    numerico = false;
				}
				
				// Short text is refused but short numbers are allowed: "12" searches, "ab" shows
				// the toast, "abc" searches. A digit string too long for an int, such as
				// "99999999999", is not numeric but still searches because of its length.
				if(query.length() < 3 && !numerico)
					Toast.makeText(getActivity(), "Digite no mínimo 3 caracteres", Toast.LENGTH_LONG).show();
				else{				
					((UPActivity)getActivity()).fechaTeclado();
					carregaListaClientes(query);
				}
				
				return true;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				// Returning false leaves typing to the SearchView's default handling; the search
				// runs only on submit.
				return false;
			}
		});
    	
        MenuInflater menuInflater = ((SherlockFragmentActivity)getActivity()).getSupportMenuInflater();
        menuInflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }
	
	/**
	 * Shows the loader and hides the list, then, when getClientesByNames delivers results, stores
	 * them as the shared client list, refills the display and swaps the visibility back.
	 */
	public void carregaListaClientes(String query) {
		ClienteController cc = new ClienteController();
		
		mLoader.setVisibility(View.VISIBLE);
		mContent.setVisibility(View.GONE);
		
		cc.getClientesByNames(query, new QueryCallBack<Cliente>() {
			
			@Override
			public void onQueryCallBack(List<Cliente> results) {
				
				ClienteController.listaClientes = results;
				carregaListaClientes();
				mLoader.setVisibility(View.GONE);
				mContent.setVisibility(View.VISIBLE);
			}
		});
	}
	
    /**
     * Reloads on ACTION_RELOAD_CLIENTE; registered in onResume and unregistered in onPause.
     */
    private BroadcastReceiver reload = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent){

        	carregaListaClientes();

        }

    };

    @Override
    public void onResume() {
        super.onResume();


        // Picks up any change made to the shared list while the fragment was paused.
        carregaListaClientes();

        BusProvider.getInstance().register(this);
        getActivity().registerReceiver(reload, new IntentFilter(ACTION_RELOAD_CLIENTE));
    }	
	
	 @Override
	    public void onPause() {
	        super.onPause();
	        BusProvider.getInstance().unregister(this);
	        getActivity().unregisterReceiver(reload);
	    }

	/**
	 * Refills the same list object the adapter was given and notifies it; a null shared list
	 * leaves the current rows unchanged.
	 */
	public void carregaListaClientes() {
		if (ClienteController.listaClientes != null) {
			mList.clear();
			mList.addAll(ClienteController.listaClientes);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Receives bus events only between onResume and onPause.
	 */
	@Subscribe
    public void onSelectedCliernte(OnClienteSelectedEvent event){
		btnCheckin.setVisibility(View.VISIBLE);
	}
}
