/*
 * Shows a list of orders (Pedido) in a RecyclerView and picks the query from the type of the host
 * activity: pending orders, DAVs, today's orders, a date period, or the orders of the client in
 * PedidoController.pedidoAtual. carregaListaPedidos and execQuery replace the whole list through
 * queryCallBack, which also refreshes the totals line. Outside the period screen, scrolling to the
 * last row appends pages of 20 through notifyAdapter, and mCarregando blocks overlapping page
 * loads. While resumed, the fragment listens on the Otto bus for selected orders, which it
 * rebroadcasts, and for a deletion broadcast that reloads the list. The controller is made in
 * onCreate, before onCreateView builds the list and starts the first load.
 */
package com.jalrolia.fragments;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarara.jalrolia.R;
import com.jalrolia.activity.OrcamentosActivity;
import com.jalrolia.activity.PedidosDiaActivity;
import com.jalrolia.activity.PedidosPendentesActivity;
import com.jalrolia.activity.PedidosPeriodoActivity;
import com.jalrolia.adapter.PedidoAdapter;
import com.jalrolia.controllers.PedidoController;
import com.jalrolia.event.OnPedidoSelectedEvent;
import com.jalrolia.interfaces.QueryCallBack;
import com.jalrolia.model.Pedido;
import com.jalrolia.utils.BusProvider;
import com.jalrolia.utils.GenericUtils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PedidosFragment extends IBSFragment {

	/**
	 * Created in onCreateView and handed to the adapter; every load path clears, refills or
	 * appends to this same list instead of replacing it.
	 */
	private List<Pedido> mList;
	private PedidoController mPedidoController;
	private RecyclerView mContent;
	private PedidoAdapter mAdapter;
	private ImageView ivSetaDireita;
	private ImageView ivSeta;
	private ProgressBar mLoader;
	private EditText edDateStart;
	private EditText edDateEnd;
	private LinearLayout llPeriodo;
	private TextView tvTotais;
	/**
	 * Period bounds; execQuery stores them at midnight, but the date pickers store the picked day
	 * with the current time of day until the next query trims it.
	 */
	private Date mDateStart, mDateEnd;
	/**
	 * True while a scroll page is loading; set by the scroll listener and cleared only in
	 * notifyAdapter, so a second page is not requested before the first arrives.
	 */
	private boolean mCarregando;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPedidoController = new PedidoController();
	}
	

	private void showLoader() {
		mLoader.setVisibility(View.VISIBLE);
		mContent.setVisibility(View.GONE);
	}
	
	private void dismissLoader() {
		mLoader.setVisibility(View.GONE);
		mContent.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Sums getValorTotal over every order in mList and shows the count with the formatted total.
	 * It is skipped when detached, since the string resource needs the activity. It runs only from
	 * queryCallBack, so pages appended by scrolling leave the shown totals unchanged.
	 */
	private void calculaTotais() {
		Double valorTotal = 0D;
		for (Pedido pedido : mList) {
			valorTotal+= pedido.getValorTotal();
		}
				
		if (getActivity() != null)
			tvTotais.setText(getActivity().getResources().getString(R.string.qtd_total,mList.size(), GenericUtils.formatCurrency(valorTotal)));
	}
	
	/**
	 * Starts a fresh load of the first 20 rows (offset 0) for the host activity; results arrive in
	 * queryCallBack, which replaces mList and hides the loader.
	 */
	public void carregaListaPedidos() {
		showLoader();
		
		// Carrega Pedidos pendentes
		if( getActivity() instanceof PedidosPendentesActivity) {
			mPedidoController.getPedidos(false, 20L, 0L, queryCallBack);
			ivSeta.setVisibility(View.INVISIBLE);

			// Carrega lista de Orcamentos
		} else if (getActivity() instanceof OrcamentosActivity) {
			mPedidoController.getDavs(20L, 0L, queryCallBack);
			ivSeta.setVisibility(View.INVISIBLE);

		} else if (getActivity() instanceof PedidosDiaActivity) {
			
			mPedidoController.getPedidosDia(20L, 0L, queryCallBack);
			
			// Oculta a setinha para nova consulta
			ivSeta.setVisibility(View.INVISIBLE);
		
		} else if (getActivity() instanceof PedidosPeriodoActivity) {
			llPeriodo.setVisibility(View.VISIBLE);
			
			// Either bound missing means no period was chosen yet, so both default to today at
			// midnight; dates picked earlier survive a reload such as the one after a deletion.
			if (mDateStart == null || mDateEnd == null) {
				mDateStart = GenericUtils.getDateWithoutTime(Calendar.getInstance().getTime());
				mDateEnd = GenericUtils.getDateWithoutTime(Calendar.getInstance().getTime());
			}
			
			edDateStart.setText(GenericUtils.formatDate(mDateStart));
			edDateEnd.setText(GenericUtils.formatDate(mDateEnd));
			
			execQuery(mDateStart, mDateEnd);
			
			// Oculta a setinha para nova consulta
			ivSeta.setVisibility(View.INVISIBLE);
		} else {
			// Any other host lists the orders of the current order's client, so
			// PedidoController.pedidoAtual must be set before this fragment loads.
			mPedidoController.getPedidos(PedidoController.pedidoAtual.getCliente(), 20L, 0L, queryCallBack);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_pedidos, container, false);
        
        this.tvTotais = (TextView)view.findViewById(R.id.textView_Totais);
        		
        // Se estiver na opcao pedidos por periodo
        this.llPeriodo = (LinearLayout)view.findViewById(R.id.llPeriodo);
        Button btnFiltrar = (Button)view.findViewById(R.id.button_filtrar);
        // Filters with the dates currently stored; execQuery trims them to midnight.
        btnFiltrar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				execQuery(mDateStart, mDateEnd);
			}
		});
        
        this.edDateStart = (EditText)view.findViewById(R.id.textView_dateStart);
        this.edDateStart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Abre a tela de selecao de data
				Calendar cal = Calendar.getInstance();
				// Opens the picker on the stored start date, so mDateStart must be non-null when
				// the field is tapped.
				cal.setTime(mDateStart);

				final DatePickerDialog datePicker = new DatePickerDialog(getActivity(), R.style.Theme_Sherlock_Light, new DatePickerDialog.OnDateSetListener() {
					
					@Override
					public void onDateSet(DatePicker picker, int year, int month, int day) {
						
						// Starts from now and overwrites only year, month and day, so the stored
						// date keeps the current time of day; the month is zero-based, as
						// DatePicker delivers it.
						Calendar cal = Calendar.getInstance();
						cal.set(Calendar.YEAR,year);
						cal.set(Calendar.MONTH, month);
						cal.set(Calendar.DAY_OF_MONTH,day);
						
						mDateStart = cal.getTime();
						
						edDateStart.setText(GenericUtils.formatDate(mDateStart));
					}
				}, cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH));
				
				
				datePicker.setCancelable(false);
				datePicker.setTitle("Select the date");
				datePicker.show();
			}
		});
        
        this.edDateEnd = (EditText)view.findViewById(R.id.textView_dateEnd);
        this.edDateEnd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Abre a tela de selecao de data
				Calendar cal = Calendar.getInstance();
				cal.setTime(mDateEnd);

				final DatePickerDialog datePicker = new DatePickerDialog(getActivity(), R.style.Theme_Sherlock_Light, new DatePickerDialog.OnDateSetListener() {
					
					@Override
					public void onDateSet(DatePicker picker, int year, int month, int day) {
						
						Calendar cal = Calendar.getInstance();
						cal.set(Calendar.YEAR,year);
						cal.set(Calendar.MONTH, month);
						cal.set(Calendar.DAY_OF_MONTH,day);
						
						mDateEnd = cal.getTime();
						
						edDateEnd.setText(GenericUtils.formatDate(mDateEnd));
					}
				}, cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH));
				
				
				datePicker.setCancelable(false);
				datePicker.setTitle("Select the date");
				datePicker.show();
			}
		});
        
        this.ivSetaDireita = (ImageView)view.findViewById(R.id.ivSetaDireita);
        
        this.ivSeta = (ImageView)view.findViewById(R.id.ivSeta);
        
        mLoader = (ProgressBar)view.findViewById(R.id.progress_spinLoader);
        mContent = (RecyclerView)view.findViewById(R.id.recyclerView_pedidos);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter content
        // changes.
        mContent.setHasFixedSize(true);
        mContent.setLayoutManager(new LinearLayoutManager(getActivity()));
        
        mList = new ArrayList<Pedido>();
        mAdapter = new PedidoAdapter(getActivity(), mList);
        mAdapter.setShowClient(true);
        mContent.setAdapter(mAdapter);
        
        // The period screen gets no paging listener; execQuery passes no page size or offset for
        // it.
        if (!(getActivity() instanceof PedidosPeriodoActivity)){
	        // Comandos para simular lista infinita com a necessidade de recarregar a lista
			mContent.addOnScrollListener(new RecyclerView.OnScrollListener() {
	            
				@Override
				public void onScrolled(RecyclerView mRecyclerView, int dx, int dy) {
	                super.onScrolled(mRecyclerView, dx, dy);
	                
	                //Carrega mais itens
	
	                final PedidoAdapter adapter = (PedidoAdapter)mRecyclerView.getAdapter();
	
	                final LinearLayoutManager linearLayoutManager = (LinearLayoutManager)mRecyclerView.getLayoutManager();
	                // The next page starts after the rows already loaded: with 20 rows shown, the
	                // offset is 20 and the request asks for rows 21 to 40.
	                long offset = linearLayoutManager.getItemCount();
	
					// Loads only when the last row is fully visible: with 20 rows and position 19
					// completely visible, 19 + 1 == 20 matches. The flag keeps the many scroll
					// events fired while waiting from starting more requests.
					if (!mCarregando && mList.size() == (linearLayoutManager.findLastCompletelyVisibleItemPosition()+1)) {
						mCarregando = true;
						showLoader();
						
						// Carrega Pedidos pendentes
						if( getActivity() instanceof PedidosPendentesActivity) {
							
							mPedidoController.getPedidos(false, 20L, offset,new QueryCallBack<Pedido>() {
								
								@Override
								public void onQueryCallBack(List<Pedido> resultados) {
									
									// Page results are appended after the existing rows rather
									// than replacing them.
									mList.addAll(resultados);									
									ivSeta.setVisibility(View.INVISIBLE);
									notifyAdapter(adapter);
								}
							});
						
						} else if (getActivity() instanceof OrcamentosActivity) {
							
							mPedidoController.getDavs(20L, offset,new QueryCallBack<Pedido>() {
								
								@Override
								public void onQueryCallBack(List<Pedido> resultados) {
									
									mList.addAll(resultados);
									ivSeta.setVisibility(View.INVISIBLE);
									notifyAdapter(adapter);
								}
							});
						
						} else if (getActivity() instanceof PedidosDiaActivity) {
							
							mPedidoController.getPedidosDia(20L, offset,new QueryCallBack<Pedido>() {
								
								@Override
								public void onQueryCallBack(List<Pedido> resultados) {
									
									mList.addAll(resultados);
													
									// Oculta a setinha para nova consulta
									ivSeta.setVisibility(View.INVISIBLE);
									notifyAdapter(adapter);
								}
							});
						} else if (getActivity() instanceof PedidosPeriodoActivity) {
							mPedidoController.getPedidos(mDateStart, mDateEnd,20L, offset,new QueryCallBack<Pedido>() {
								
								@Override
								public void onQueryCallBack(List<Pedido> resultados) {
									
									mList.addAll(resultados);
									ivSeta.setVisibility(View.INVISIBLE); // Oculta a setinha para nova consulta
									notifyAdapter(adapter);
								}
							});
							
						} else {
							mPedidoController.getPedidos(PedidoController.pedidoAtual.getCliente(), 20L, offset,new QueryCallBack<Pedido>() {
								@Override
								public void onQueryCallBack(List<Pedido> resultados) {									
									mList.addAll(resultados);
									notifyAdapter(adapter);
								}
							});
						}
	                }
				}
			});
        }
        
        carregaListaPedidos();       
        return view;
	}

	/**
	 * Posts to the main looper so the adapter refresh, the flag reset and the loader change run on
	 * the UI thread, whatever thread delivered the page; clearing mCarregando here reopens paging.
	 */
	private void notifyAdapter(final PedidoAdapter adapter) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				adapter.notifyDataSetChanged();
				mCarregando = false;
				dismissLoader();	
			}					
		});
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);		
	}

	
	@Override
	public void onResume() {
		super.onResume();
		 // Paired with the calls in onPause, so bus events and deletion broadcasts are handled
		 // only while the fragment is resumed; unregistering a receiver that was never registered
		 // throws.
		 BusProvider.getInstance().register(this);	
		 getActivity().registerReceiver(excluirPedidoReceiver,new IntentFilter("ACTION_PEDIDO_EXCLUIDO"));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
		getActivity().unregisterReceiver(excluirPedidoReceiver);
	}
	
	@Subscribe
	public void onPedidoSelected(OnPedidoSelectedEvent e) {
		// Forwards the selected order's id under the extra pedido_id to receivers of
		// ACTION_SELECT_PEDIDO, and shows the arrow marking a selection.
		Intent intent = new Intent("ACTION_SELECT_PEDIDO");
		intent.putExtra("pedido_id", e.getPedido().getId());
		
		// mostra a setinha para indicar pedido selecionado
		ivSetaDireita.setVisibility(View.VISIBLE);
		
		getActivity().sendBroadcast(intent);
	}


	/**
	 * Any ACTION_PEDIDO_EXCLUIDO broadcast reloads from the first page, dropping the pages loaded
	 * by scrolling.
	 */
	private BroadcastReceiver excluirPedidoReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			carregaListaPedidos();
		}
	};
	
	/**
	 * Shared by every full reload: replaces the list contents, then refreshes the adapter, the
	 * loader and the totals. Unlike the page callbacks, it updates the views directly without
	 * posting to the main looper.
	 */
	QueryCallBack<Pedido> queryCallBack = new QueryCallBack<Pedido>() {
		@Override
		public void onQueryCallBack(List<Pedido> resultados) {
			mList.clear();
			mList.addAll(resultados);
			
			mAdapter.notifyDataSetChanged();
			
			// oculta loader
			dismissLoader();
			
			// calcula os totais da lista 
			calculaTotais();
		}
	};


	/**
	 * Runs a period query and stores its bounds, both cut to midnight. The query ends at midnight
	 * of the day after the given end, so the chosen last day is included whole. For example, 10th
	 * to 12th queries from the 10th 00:00 up to the 13th 00:00.
	 */
	public void execQuery(Date dateStart, Date dateEnd) {
		showLoader();
		
		// Empties the list up front; queryCallBack refills it when the period query returns.
		if (mList != null)
			mList.clear();
		
		Calendar end = Calendar.getInstance();
		end.setTime(GenericUtils.getDateWithoutTime(dateEnd));
		// Adding one day moves the end past the whole last day.
		end.add(Calendar.DAY_OF_MONTH, 1);
		
		// The stored bounds keep the chosen days rather than the widened end, so reopening the end
		// picker shows the last day the user chose.
		mDateStart = GenericUtils.getDateWithoutTime(dateStart);
		mDateEnd = GenericUtils.getDateWithoutTime(dateEnd);
		
		mPedidoController.getPedidos(mDateStart, end.getTime(), queryCallBack);
		
		// Oculta a setinha para nova consulta
		ivSeta.setVisibility(View.INVISIBLE);
	}
}
