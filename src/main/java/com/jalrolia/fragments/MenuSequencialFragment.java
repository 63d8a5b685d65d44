/*
 * Main menu of the sequential flow, with buttons for product lookup, pending orders, quotes, day
 * and period order lists, client registration, synchronization, new and continued orders, and
 * exit. The order lists open through startActivityForResult, so onActivityResult can finish the
 * host when a child returns AppController.REDIRECT_TO_START. Continue and new-order act on the
 * shared PedidoController.pedidoAtual, one by posting an event on the bus and the other by
 * replacing it and broadcasting. Exit needs the host to be a SequencialActivity.
 */
package com.jalrolia.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.quarara.jalrolia.R;
import com.jalrolia.activity.ConsultarProdutosActivity;
import com.jalrolia.activity.MainUpMarket;
import com.jalrolia.activity.OrcamentosActivity;
import com.jalrolia.activity.PedidosDiaActivity;
import com.jalrolia.activity.PedidosPendentesActivity;
import com.jalrolia.activity.PedidosPeriodoActivity;
import com.jalrolia.activity.SequencialActivity;
import com.jalrolia.controllers.AppController;
import com.jalrolia.controllers.ChaveAcessoController;
import com.jalrolia.controllers.ClienteController;
import com.jalrolia.controllers.PedidoController;
import com.jalrolia.event.OnCondicaoPagamentoSelectedEvent;
import com.jalrolia.utils.BusProvider;

public class MenuSequencialFragment extends SherlockFragment {

	public MenuSequencialFragment() {
		super();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_menu_sequencial, container, false);
		Button btnContinuarPedido = (Button) view.findViewById(R.id.button_continuarPedido);
		Button btnPendentes = (Button) view.findViewById(R.id.button_pendentes);
		Button btnOrcamentos = (Button) view.findViewById(R.id.button_orcamento);
		Button btnPedidosDia = (Button) view.findViewById(R.id.button_pedidos_dia);
		Button btnPedidosPeriodo = (Button) view.findViewById(R.id.button_pedidos_periodo);
		Button btnConsultarProdutos = (Button) view.findViewById(R.id.button_consultarProduto);
		Button btnNovoPedido = (Button) view.findViewById(R.id.button_novoPedido);
		Button btnCadastrarCliente = (Button) view.findViewById(R.id.button_cadastrarCliente);
		Button btnSair = (Button) view.findViewById(R.id.button_sair);
		Button btnSincronizar = (Button) view.findViewById(R.id.button_sincronizar);

		btnConsultarProdutos.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(),
						ConsultarProdutosActivity.class);
				startActivity(intent);
			}
		});

		btnPendentes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), PedidosPendentesActivity.class);
				// All order lists share request code 0. onActivityResult tells them apart only by
				// result code.
				startActivityForResult(intent, 0);
			}
		});

		btnOrcamentos.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), OrcamentosActivity.class);
				startActivityForResult(intent, 0);
			}
		});

		// Decided once when the view is created from the shared current order. Later changes to
		// pedidoAtual do not update it until the view is rebuilt.
		if(PedidoController.pedidoAtual.getCliente() != null && PedidoController.pedidoAtual.getCondPag() != null)
			btnContinuarPedido.setVisibility(View.VISIBLE);
		else
			btnContinuarPedido.setVisibility(View.GONE);
		
		btnContinuarPedido.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The event carries no data. Its subscribers read the current order themselves.
				BusProvider.getInstance().post(new OnCondicaoPagamentoSelectedEvent());
			}
		});
		
		btnCadastrarCliente.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ChaveAcessoController cac = new ChaveAcessoController();
				// equals(2) compares against a boxed Integer 2, so registration is blocked only
				// when the getter returns an Integer equal to 2. A null return would throw.
				if(cac.getChaveAcesso().getCadastroCliente().equals(2))
					new AlertDialog.Builder(getActivity())
					.setTitle("Alerta")
					.setMessage("Você não tem permissão para cadastrar novos clientes!")
					.setPositiveButton(R.string.ok, null)
					.create()
					.show();
				else{
					// Clearing the current client makes the registration screen start empty
					// instead of editing the last selected client.
					ClienteController.clienteAtual = null;
					AppController.openCadastroCliente(getActivity());
				}
			}
		});
		
		btnNovoPedido.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Replaces the shared order before the broadcast, so receivers that unselect the
				// client already see the fresh order.
				PedidoController.pedidoAtual = PedidoController.novoPedido();
				getActivity().sendBroadcast(new Intent("ACTION_UNSELECT_CLIENTE"));
			}
		});
		
		btnPedidosDia.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), PedidosDiaActivity.class);
				startActivityForResult(intent, 0);
			}
		});
		
		btnPedidosPeriodo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), PedidosPeriodoActivity.class);
				startActivityForResult(intent, 0);
				
			}
		});
		btnSair.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getActivity())
						.setTitle(
								"Tem certeza que deseja fechar o JalroLia?")
						.setPositiveButton(getString(R.string.sim),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										// The flag is set before sair so it is already visible
										// during shutdown. The cast throws if the host is not a
										// SequencialActivity.
										MainUpMarket.finalizar = true;
										((SequencialActivity)getActivity()).sair();
									}
								})
						.setNegativeButton(getString(R.string.nao), null)
						.create().show();
			}
		});
		
		btnSincronizar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AppController.openSincroniza(getActivity());
			}
		});
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs after the view exists and needs a Sherlock activity host with a support action bar.
		getSherlockActivity().getSupportActionBar().setTitle("Licença");
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Switches on the result code, not the request code, so any child that returns
		// REDIRECT_TO_START closes this activity.
		switch (resultCode) {
			case AppController.REDIRECT_TO_START:
				getActivity().finish();
				break;
	
			default:
				break;
		}
		
	}

}
