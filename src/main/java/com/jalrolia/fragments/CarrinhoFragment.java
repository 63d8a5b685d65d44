/*
 * Shows the shopping cart of the current order: its items, its customer and its totals, all read
 * from the static PedidoController.pedidoAtual. The item list is reloaded by carregaListaItens
 * when the view is created, on every resume and on each ACTION_RELOAD_ITENS broadcast. The
 * customer labels are refreshed by selectCliente on resume and on ACTION_SELECT_CLIENTE. The
 * totals are refreshed by recalcular after each load, after the online tax check, and on each
 * OnRecalcularTotaisEvent from the Otto bus. The receivers and the bus registration exist only
 * between onResume and onPause.
 */
package com.jalrolia.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.quarara.jalrolia.R;
import com.jalrolia.activity.FinalizarPedidoActivity;
import com.jalrolia.activity.SequencialActivity;
import com.jalrolia.activity.UPActivity;
import com.jalrolia.adapter.CarrinhoAdapter;
import com.jalrolia.controllers.PedidoController;
import com.jalrolia.event.OnRecalcularTotaisEvent;
import com.jalrolia.model.ItemPedido;
import com.jalrolia.utils.BusProvider;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.GenericUtils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CarrinhoFragment extends SherlockFragment {

	private TextView tvCliente;
	private TextView tvClienteFantasia;
	private TextView tvTotalPedido;
	private Button btCalcularImpostos;

	/**
	 * Broadcast actions this fragment listens for while resumed: one refreshes the customer
	 * labels, the other reloads the items.
	 */
	public static final String ACTION_SELECT_CLIENTE = "ACTION_SELECT_CLIENTE";
	public static final String ACTION_RELOAD_ITENS = "ACTION_RELOAD_ITENS";

	/*
	 * Inicio da parte dos componentes da lista..
	 */
	private List<ItemPedido> mList;
	/**
	 * mList is handed to the adapter once per view and afterwards only cleared and refilled by
	 * carregaListaItens, never replaced.
	 */
	private CarrinhoAdapter mAdapter;

	// Fim...
	private BroadcastReceiver clienteSelectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			selectCliente();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance survives configuration changes, but onCreateView still runs again and
		// builds a new mList and mAdapter each time.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	protected String getStringValue(int idString) {
		return this.getResources().getString(idString);
	}

	/**
	 * Falls back to placeholder text when there is no current order or it has no customer yet.
	 */
	private void selectCliente() {
		if (PedidoController.pedidoAtual != null && PedidoController.pedidoAtual.getCliente() != null) {
			tvCliente.setText(PedidoController.pedidoAtual.getCliente().getNome());
			tvClienteFantasia.setText(PedidoController.pedidoAtual.getCliente().getNomeFantasia());

		} else {
			tvCliente.setText("Nenhum Cliente Selecionado");
			tvClienteFantasia.setText("");
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		BusProvider.getInstance().register(this);

		getActivity().registerReceiver(clienteSelectReceiver, new IntentFilter(ACTION_SELECT_CLIENTE));
		getActivity().registerReceiver(addProdutoReceiver, new IntentFilter(ACTION_RELOAD_ITENS));

		// Items and customer are read again on each resume, since pedidoAtual is shared and can
		// change while this fragment is paused.
		carregaListaItens();
		selectCliente();
	}

	@Override
	public void onPause() {
		super.onPause();

		BusProvider.getInstance().unregister(this);

		getActivity().unregisterReceiver(clienteSelectReceiver);
		getActivity().unregisterReceiver(addProdutoReceiver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_carrinho_compras, container, false);

		LinearLayout layoutTotalPedido = (LinearLayout) view.findViewById(R.id.linearLayout_total_pedido);
		layoutTotalPedido.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The summary needs loaded items; the pt-BR locale gives a decimal comma and
				// "%5.2f" pads to five characters, so a margin of 3.1 shows as " 3,10%".
				if (mList != null && mList.size() > 0) {
					Locale locale = new Locale("pt", "BR");

					String porcentagem = String.format(locale, "%5.2f", PedidoController.pedidoAtual.getMargem()) + "%";
					String lucro = String.format(locale, "R$%5.2f", PedidoController.pedidoAtual.getLucro());
					Toast.makeText(getActivity(),
							getResources().getString(R.string.click_total, mList.size(), lucro, porcentagem),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getActivity(), "N\u00e3o h\u00e1 produtos em seu carrinho!", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		// -------RecyclerView------------
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
		RecyclerView recyclerView;
		recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView_carrinho);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(layoutManager);

		// A fresh list and adapter are made for each new view; the carregaListaItens call near the
		// end of this method fills them.
		mList = new ArrayList<ItemPedido>();
		mAdapter = new CarrinhoAdapter(mList, getActivity());
		mAdapter.setCalcularImpostos(true);
		recyclerView.setAdapter(mAdapter);

		tvCliente = (TextView) view.findViewById(R.id.tvCliente);
		btCalcularImpostos = (Button) view.findViewById(R.id.button_calcular_impostos);
		tvClienteFantasia = (TextView) view.findViewById(R.id.tvClienteFantasia);
		tvTotalPedido = (TextView) view.findViewById(R.id.tvTotalPedido);

		Button btnFinalizar = (Button) view.findViewById(R.id.button_finalizar_pedido);

		btnFinalizar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finalizarPedido();
			}
		});

		btCalcularImpostos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The click does nothing unless there is an order with at least one item.
				if (PedidoController.pedidoAtual != null && PedidoController.pedidoAtual.getItens() != null
						&& PedidoController.pedidoAtual.getItens().size() != 0) {
					final ProgressDialog progressDialog = new ProgressDialog(getActivity());
					progressDialog.setMessage("Calculando Impostos...");
					progressDialog.show();

					// The button stays disabled until the handler receives message 0 or 1, so it
					// cannot start a second check meanwhile.
					btCalcularImpostos.setEnabled(false);
					final Handler handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							// Message 0 means the check finished and the items' validation
							// messages are collected; message 1 shows an error dialog.
							switch (msg.what) {
							case 0:
								String mensagem = "";
								for (ItemPedido itemPedido : PedidoController.pedidoAtual.getItens()) {
									// Empty and repeated messages are skipped by a substring check
									// on the text so far, so two items that both report the same
									// warning show it once.
									if (itemPedido.getMensagemValidacao() != null
											&& !itemPedido.getMensagemValidacao().equals("")
											&& !mensagem.contains(String.valueOf(itemPedido.getMensagemValidacao()))) {
										mensagem += itemPedido.getMensagemValidacao() + "\n\n";
									}
								}
								if (!mensagem.equals("")) {
									new AlertDialog.Builder(getActivity()).setTitle("Alerta").setMessage(mensagem)
											.setPositiveButton("Ok", null).create().show();
								} else {
									Toast.makeText(getActivity(), "Imposto calculado com sucesso!", Toast.LENGTH_SHORT)
											.show();
								}

								// Both outcomes restore the button, close the progress dialog and
								// redraw rows and totals from whatever the check left in
								// pedidoAtual.
								btCalcularImpostos.setEnabled(true);
								progressDialog.dismiss();
								mAdapter.notifyDataSetChanged();
								recalcular();
								break;

							case 1:
								new AlertDialog.Builder(getActivity()).setTitle("Erro!")
										.setMessage("Erro ao calcular o imposto!").setPositiveButton("Ok", null)
										.create().show();

								btCalcularImpostos.setEnabled(true);
								progressDialog.dismiss();
								mAdapter.notifyDataSetChanged();
								recalcular();
								break;
							}
						}
					};

					// The result reaches this fragment only through the handler passed here.
					PedidoController pedidoController = new PedidoController();
					pedidoController.validarOnline(handler, PedidoController.pedidoAtual);
				}
 			}
		});


		carregaListaItens();

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflates with the host activity's Sherlock support inflater rather than the one passed
		// in.
		MenuInflater menuInflater = ((SherlockFragmentActivity) getActivity()).getSupportMenuInflater();
		menuInflater.inflate(R.menu.main, menu);
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	/**
	 * Checks run in order: a customer is required first, then a non-empty item list; each failure
	 * shows a warning through the host cast to UPActivity.
	 */
	public void finalizarPedido() {
		if (PedidoController.pedidoAtual.getCliente() == null) {
			((UPActivity) getActivity()).messageWarning(getStringValue(R.string.validacao_selecao_de_clientes));
		} else if (PedidoController.pedidoAtual.getItens() == null
				|| PedidoController.pedidoAtual.getItens().size() == 0) {
			((UPActivity) getActivity()).messageWarning(getStringValue(R.string.validacao_carrinho_vazio));
		} else {
			Intent intent = new Intent(getActivity(), FinalizarPedidoActivity.class);

			// The blockCondPag extra is added only when the host is a SequencialActivity.
			if (getActivity() instanceof SequencialActivity) {
				intent.putExtra("blockCondPag", true);
			}

			startActivityForResult(intent, 0);
		}
	}

	/**
	 * With no order or a null item list nothing changes: the previous rows stay and the totals are
	 * not recalculated.
	 */
	public void carregaListaItens() {
		if (PedidoController.pedidoAtual != null && PedidoController.pedidoAtual.getItens() != null) {
			// If copying the items throws, a toast is shown and the error logged, and recalcular
			// still runs afterwards.
			try {
				mList.clear();
				mList.addAll(PedidoController.pedidoAtual.getItens());
				mAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				Toast.makeText(getActivity(), "Erro ao Carregar Carrinho de Compras", Toast.LENGTH_SHORT).show();
				DebugUtil.log(e);
			}

			recalcular();
		}
	}

	/**
	 * Needs pedidoAtual to be set; for a total of 100.00 and taxes of 8.50 the total label shows
	 * 108.50 formatted as currency and the button text embeds 8.50.
	 */
	private void recalcular() {
		tvTotalPedido
				.setText(GenericUtils.formatCurrency(PedidoController.pedidoAtual.getValorTotal()
						+ PedidoController.pedidoAtual.getValorImpostos()));

		btCalcularImpostos.setText(getResources().getString(
				R.string.button_calcular_impostos,
				GenericUtils.formatCurrency(PedidoController.pedidoAtual.getValorImpostos())
				));
	}

	/**
	 * Reloads the items on each ACTION_RELOAD_ITENS broadcast received while resumed.
	 */
	private BroadcastReceiver addProdutoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			carregaListaItens();
		}
	};

	/**
	 * Otto delivers this event only while the fragment is registered, between onResume and
	 * onPause.
	 */
	@Subscribe
	public void onRecalcularTotais(OnRecalcularTotaisEvent event) {
		recalcular();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The request code is not checked; any RESULT_OK while hosted by SequencialActivity
		// broadcasts ACTION_RESTART.
		if (resultCode == Activity.RESULT_OK && getActivity() instanceof SequencialActivity) {
			getActivity().sendBroadcast(new Intent("ACTION_RESTART"));
		}
	}
}
