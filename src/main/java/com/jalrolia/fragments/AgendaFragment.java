/*
 * Shows the pending visit appointments in a list and reloads them on resume, on a reload broadcast
 * and when the visit screen returns OK. populate hides the list, shows the spinner and asks
 * VisitasAgendamentoController for the appointments on a background thread. When the result
 * arrives on the main thread, it fills a new adapter. Tapping a row opens VisitRegisterActivity
 * for that appointment. A REDIRECT_TO_START result sends client reload and select broadcasts, and
 * inside SequencialActivity also swaps in the client and payment-condition fragments.
 */
package com.jalrolia.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.quarara.jalrolia.R;
import com.jalrolia.activity.MenuActivity;
import com.jalrolia.activity.SequencialActivity;
import com.jalrolia.activity.VisitRegisterActivity;
import com.jalrolia.adapter.AgendamentosAdapter;
import com.jalrolia.controllers.AppController;
import com.jalrolia.controllers.VisitasAgendamentoController;
import com.jalrolia.interfaces.QueryCallBack;
import com.jalrolia.model.VisitaAgendamento;

import java.util.List;

/**
 * Classe com a tela de Agenda de Atendimentos e Pedidos.
 *
 *
 */
public class AgendaFragment extends SherlockFragment {
	
	/**
	 * Both views are assigned in onCreateView and used by populate, so populate must not run
	 * before the view exists.
	 */
	private ListView mContent;
	private ProgressBar mLoader;
	
	/**
	 * Nome da Action para notificar o Broadcast para dar refresh na Agenda.
	 */
	public static final String ACTION_RELOAD_AGENDA = "ACTION_RELOAD_AGENDA";
	
	/**
	 * Adapter do ListView dos Atendimentos.
	 */
	private AgendamentosAdapter adapter;
	
	/**
	 * Registered only between onResume and onPause, so a reload broadcast sent while paused is not
	 * received; onResume reloads in any case.
	 */
	BroadcastReceiver notifyReloadReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			populate();
		}
	};
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_agenda, container, false);
		
		mContent = (ListView) view.findViewById(R.id.listView_agendamentos);
		mLoader = (ProgressBar) view.findViewById(R.id.progress_spinLoader);
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		getSherlockActivity().getSupportActionBar().setTitle("Agenda");
		
		// onResume also calls populate, so the first display starts two queries and each result in
		// turn replaces the adapter.
		populate();
	}
	
	public void populate() {
		VisitasAgendamentoController controller = new VisitasAgendamentoController();
		mLoader.setVisibility(View.VISIBLE);
		mContent.setVisibility(View.GONE);
		controller.getAgendamentos(new QueryCallBack<VisitaAgendamento>() {
			
			@Override
			public void onQueryCallBack(List<VisitaAgendamento> results) {
				// The result arrives asynchronously. If the fragment was detached or is being
				// removed in the meantime, the result is dropped and no view is touched.
				if (!isRemoving() && isAdded()) {
					AgendaFragment.this.populate(results);
					mLoader.setVisibility(View.GONE);
					mContent.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	public void populate(List<VisitaAgendamento> list) {
		// A new adapter is built for each result instead of updating the previous one.
		adapter = new AgendamentosAdapter(getActivity(), list);
		mContent.setAdapter(adapter);
		mContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
			        int position, long id) {
				Intent intent = new Intent(getActivity(), VisitRegisterActivity.class);
				// The row view's tag must hold its VisitaAgendamento, whose id is passed under the
				// extra key visitaId.
				intent.putExtra("visitaId", ((VisitaAgendamento) view.getTag()).getId());
				// Request code 0 is not checked later; onActivityResult branches on resultCode
				// alone.
				startActivityForResult(intent, 0);
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result code, such as a cancel, falls through and the list is left as it is.
		switch (resultCode) {
			case Activity.RESULT_OK: {
				populate();
				break;
			}
			// troca de cliente
			case AppController.REDIRECT_TO_START:
				// MenuActivity only receives the two broadcasts. SequencialActivity also gets its
				// main and cart fragments replaced, and any other host activity is finished.
				if (getActivity() instanceof MenuActivity) {
					getActivity().sendBroadcast(new Intent("ACTION_RELOAD_CLIENTE"));
					getActivity().sendBroadcast(new Intent("ACTION_SELECT_CLIENTE"));
				} else if (getActivity() instanceof SequencialActivity) {
					getActivity().sendBroadcast(new Intent("ACTION_RELOAD_CLIENTE"));
					getActivity().sendBroadcast(new Intent("ACTION_SELECT_CLIENTE"));
					((SequencialActivity) getActivity()).replace(new ClientesTabletFragment());
					((SequencialActivity) getActivity()).replaceCarrinho(new CondPagFragment());
				} else {
					getActivity().finish();
				}
				break;
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		populate();
		getActivity().registerReceiver(notifyReloadReceiver, new IntentFilter(ACTION_RELOAD_AGENDA));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(notifyReloadReceiver);
	}
}
