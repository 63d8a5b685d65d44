/*
 * Shows one order's summary (number, date, total, payment condition) and its items, and offers tax
 * calculation, copy, delete and edit. The order is loaded from the "pedido_id" argument in
 * onCreateView and again from each "ACTION_SELECT_PEDIDO" broadcast received while resumed. Both
 * paths go through carregaItensPedido, which refills the adapter's list in place. Copy and edit
 * make an order the shared PedidoController.pedidoAtual and broadcast "ACTION_RELOAD_ITENS", first
 * asking the user when the current order already has items. Which buttons are visible depends on
 * the host activity and on whether the order has a web-service id.
 */
package com.jalrolia.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.TextView;
import android.widget.Toast;

import com.quarara.jalrolia.R;
import com.jalrolia.activity.PedidosPendentesActivity;
import com.jalrolia.activity.SequencialActivity;
import com.jalrolia.adapter.CarrinhoAdapter;
import com.jalrolia.controllers.AppController;
import com.jalrolia.controllers.PedidoController;
import com.jalrolia.model.ItemPedido;
import com.jalrolia.model.Pedido;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * O fragmento onde fica o Resumo do Pedido e os itens do Pedido.
 */
public class ItensPedidoFragment extends IBSFragment {

    private TextView tvNumeroPedido;

    private TextView tvTotal;

    private TextView tvLabelTotal;

    private TextView tvCondPag;

    private TextView tvData;

    /**
     * The adapter's backing list, cleared and refilled in place rather than replaced, so mAdapter
     * keeps reading the same object.
     */
    private List<ItemPedido> mList;

    private CarrinhoAdapter mAdapter;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", new Locale("pt", "BR"));

    /**
     * The order on screen. The receiver may replace it, and copiarPedido mutates it into a new
     * order.
     */
    private Pedido pedido;

    private BroadcastReceiver selectPedidoReceiver = new BroadcastReceiver() {

	@Override
	public void onReceive(Context context, Intent intent) {
	    PedidoController pedidoController = new PedidoController();
	    // A missing extra becomes -1. When the lookup fails, pedido is left null and only a toast
	    // is shown.
	    pedido = pedidoController.getPedidoById(intent
		    .getIntExtra("pedido_id", -1));
	    if (pedido != null) carregaItensPedido();
	    else Toast.makeText(getActivity(), "Pedido não encontrado",
		    Toast.LENGTH_LONG).show();
	}
    };

    @Override
    public void onResume() {
	super.onResume();
	// Registered in onResume and unregistered in onPause, so each registration is paired and
	// selections broadcast while paused are not received.
	getActivity().registerReceiver(selectPedidoReceiver,
		new IntentFilter("ACTION_SELECT_PEDIDO"));
    }

    @Override
    public void onPause() {
	super.onPause();
	getActivity().unregisterReceiver(selectPedidoReceiver);
    }

    public ItensPedidoFragment() {
	super();
    }

    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
    }

    /**
     * Needs pedido non-null and the text views, mList and mAdapter already set, which is why
     * onCreateView finds every view before calling it.
     */
    public void carregaItensPedido() {
	mList.clear();

	if (pedido.getData() != null)
	    tvData.setText(getActivity().getResources().getString(
		    R.string.data, dateFormat.format(pedido.getData())));
	else tvData.setText("Data: xx/xx/xxxx");

	tvNumeroPedido.setText(getActivity().getResources().getString(
		R.string.pedido_numero, String.valueOf(pedido.getNumero())));

	// Width 5 with two decimals: 1.5 gives "R$ 1.50" and 1234.5 gives "R$1234.50". The decimal
	// separator follows the device's default locale.
	tvTotal.setText(String.format("R$%5.2f", pedido.getValorTotal()));

	tvCondPag.setText(getActivity().getResources().getString(
		R.string.condicao_de_pagamento, pedido.getCondPag()
			.getDescricao()));

	tvCondPag.setTextSize(AppController.FONT_SIZE_TEXT.floatValue());
	tvTotal.setTextSize(AppController.FONT_SIZE_TEXT.floatValue());
	tvLabelTotal.setTextSize(AppController.FONT_SIZE_TEXT.floatValue());

	tvNumeroPedido.setTextSize(AppController.FONT_SIZE_HEADER1.floatValue());
	tvData.setTextSize(AppController.FONT_SIZE_HEADER1.floatValue());
 
	// The items are copied into mList, so later changes to pedido's own list show up only after
	// another reload or notifyDataSetChanged.
	mList.addAll(pedido.getItens());
	mAdapter.notifyDataSetChanged();
	
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	View view = inflater.inflate(R.layout.fragment_itens_pedido, container,
		false);

	RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(
		getActivity());

	RecyclerView recyclerView = (RecyclerView) view
		.findViewById(R.id.recyclerView_produtos);
	recyclerView.setHasFixedSize(true);
	recyclerView.setLayoutManager(layoutManager);
	mList = new ArrayList<ItemPedido>();
	mAdapter = new CarrinhoAdapter(mList, getActivity());
	mAdapter.setCalcularImpostos(true);
	recyclerView.setAdapter(mAdapter);

	final Button btnExcluir = (Button) view
		.findViewById(R.id.button_excluir);
	final Button btnEditar = (Button) view.findViewById(R.id.button_editar);

	Button btnCalcularImpostos = (Button) view
		.findViewById(R.id.button_CalcularImpostos);

	Button btnCopiar = (Button) view.findViewById(R.id.button_copiar);

	btnCalcularImpostos.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View view) {
		final ProgressDialog progressDialog = new ProgressDialog(
			getActivity());
		progressDialog.setMessage("Calculando Impostos...");
		progressDialog.show();

		// Created on the UI thread so validarOnline can report from elsewhere. what 0 means the
		// call finished, 1 means it failed, and any other value is ignored, leaving the progress
		// dialog open.
		final Handler handler = new Handler() {

		    @Override
		    public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
			    progressDialog.dismiss();
			    mAdapter.notifyDataSetChanged();

			    String message = "";
			    // Collects each distinct non-empty item message once, separated by blank lines.
			    // For items with "A", "A" and "B" the result is "A\n\nB\n\n". Because contains
			    // matches text, a message found inside an earlier one is also skipped.
			    for (ItemPedido item : pedido.getItens()) {
				if (item.getMensagemValidacao() != null
					&& !item.getMensagemValidacao()
						.equals("")
					&& !message.contains(String
						.valueOf(item
							.getMensagemValidacao()))) {
				    message += item.getMensagemValidacao()
					    + "\n\n";
				}
			    }
			    // Any collected message replaces the success toast with an alert, so warnings and
			    // success are never both shown.
			    if (!message.equals("")) {
				new AlertDialog.Builder(getActivity())
					.setTitle("Alerta")
					.setMessage(message)
					.setPositiveButton("Ok", null)
					.create().show();
			    } else
				Toast.makeText(getActivity(),
					"Imposto calculado com sucesso!",
					Toast.LENGTH_SHORT).show();
			    break;
			case 1:
			    progressDialog.dismiss();
			    new AlertDialog.Builder(getActivity())
				    .setTitle("Erro!")
				    .setMessage(
					    "Erro ao calcular o imposto!")
				    .setPositiveButton("Ok", null).create()
				    .show();
			    break;

			default:
			    break;
			}
		    }
		};

		PedidoController pedidoController = new PedidoController();
		pedidoController.validarOnline(handler, pedido);
	    }
	});

	btnCopiar.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {

		// Copying replaces pedidoAtual, so a current order that still has items makes the user
		// confirm before it is discarded.
		if (PedidoController.pedidoAtual.getItens().size() > 0) {
		    new AlertDialog.Builder(getActivity())
			    .setTitle("Cuidado!")
			    .setMessage(
				    getActivity().getString(
					    R.string.alert_pedido_atual_com_itens))
			    .setPositiveButton(
				    getActivity().getString(R.string.continuar),
				    new DialogInterface.OnClickListener() {

					@Override
					public void onClick(
						DialogInterface dialog,
						int whichButton) {
					    copiarPedido();

					}
				    })
			    .setNegativeButton(
				    getString(R.string.cancelar),
				    null).create().show();
		} else {
		    copiarPedido();
		}

	    }
	});

	btnExcluir.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View view) {
		new AlertDialog.Builder(getActivity())
			.setTitle("Cuidado!")
			.setMessage(
				getActivity().getString(
					R.string.alert_pedido_excluir))
			.setPositiveButton(
				getActivity().getString(R.string.continuar),
				new DialogInterface.OnClickListener() {

				    @Override
				    public void onClick(DialogInterface dialog,
					    int whichButton) {
					PedidoController pedidoController = new PedidoController();
					// deletarPedido reports success as a boolean. Only on success is
					// "ACTION_PEDIDO_EXCLUIDO" broadcast for other screens to react.
					if (pedidoController
						.deletarPedido(pedido)) {
					    Toast.makeText(
						    getActivity(),
						    getString(R.string.alert_pedido_excluido),
						    Toast.LENGTH_LONG).show();
					    getActivity()
						    .sendBroadcast(
							    new Intent(
								    "ACTION_PEDIDO_EXCLUIDO"));
					} else
					    Toast.makeText(
						    getActivity(),
						    getString(R.string.alert_pedido_nao_excluido),
						    Toast.LENGTH_LONG)
						    .show();
				    }
				})
			.setNegativeButton(getString(R.string.cancelar), null)
			.create().show();
	    }
	});

	btnEditar.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		if (PedidoController.pedidoAtual.getItens() != null
			&& PedidoController.pedidoAtual.getItens().size() > 0) {
		    new AlertDialog.Builder(getActivity())
			    .setTitle("Cuidado!")
			    .setMessage(
				    getActivity().getString(
					    R.string.alert_pedido_atual_com_itens))
			    .setPositiveButton(
				    getActivity().getString(R.string.continuar),
				    new DialogInterface.OnClickListener() {

					@Override
					public void onClick(
						DialogInterface dialog,
						int whichButton) {
					    // Editing hands over this same order object, not a copy, so further
					    // changes act on the stored order and keep its ids.
					    PedidoController.pedidoAtual = pedido;

					    getActivity().sendBroadcast(
						    new Intent(
							    "ACTION_RELOAD_ITENS"));
					}
				    })
			    .setNegativeButton(
				    getString(R.string.cancelar),
				    null).create().show();
		} else {
		    PedidoController.pedidoAtual = pedido;

		    getActivity().sendBroadcast(
			    new Intent("ACTION_RELOAD_ITENS"));
		}

	    }
	});

	tvNumeroPedido = (TextView) view
		.findViewById(R.id.tvResumoNumeroPedido);

	tvTotal = (TextView) view.findViewById(R.id.tvResumoTotalPedido);

	tvLabelTotal = (TextView) view
		.findViewById(R.id.tvLabelResumoTotalPedido);

	tvCondPag = (TextView) view.findViewById(R.id.tvResumoCondPag);

	tvData = (TextView) view.findViewById(R.id.tvResumoDataPedido);

	PedidoController pedidoController = new PedidoController();
	pedido = pedidoController
		.getPedidoById(getArguments().getInt("pedido_id"));
	if (pedido != null) {
	    // Sales orders that already have a positive web-service id cannot be edited here.
	    if (pedido.getTipo() == Pedido.TIPO_VENDA
		    && pedido.getIdWebService() != null
		    && pedido.getIdWebService() > 0)
		btnEditar.setVisibility(View.GONE);
	    carregaItensPedido();
	} else
	    Toast.makeText(getActivity(), "Pedido não encontrado",
		    Toast.LENGTH_LONG).show();

	// In the sequential flow both edit and delete are hidden. Elsewhere, delete is shown only
	// inside PedidosPendentesActivity and only for orders without a positive web-service id.
	if (getActivity() instanceof SequencialActivity) {
	    btnEditar.setVisibility(View.GONE);
	    btnExcluir.setVisibility(View.GONE);
	} else {
	    if (pedido != null && pedido.getIdWebService() != null
		    && pedido.getIdWebService() > 0) {
		btnExcluir.setVisibility(View.GONE);
	    } else if (!(getActivity() instanceof PedidosPendentesActivity))
		btnExcluir.setVisibility(View.GONE);
	    else btnExcluir.setVisibility(View.VISIBLE);
	}

	return view;
    }

    /**
     * The unchecked cast requires getItens to return an ArrayList. Any other List type throws
     * ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private void copiarPedido() {
	// These resets change the order this fragment shows, which becomes the copy.
	// Zeroed ids make the copy and its items count as new records, dated now.
	pedido.setId(0);
	pedido.setIdErp(0);
	pedido.setData(Calendar.getInstance().getTime());
	pedido.setIdWebService(0);

	// In the sequential flow the copy takes the current order's payment condition, read before
	// pedidoAtual is replaced a few lines below.
	if (getActivity() instanceof SequencialActivity) {
	    pedido.setCondPag(PedidoController.pedidoAtual.getCondPag());
	}

	ArrayList<ItemPedido> lista = (ArrayList<ItemPedido>) pedido.getItens();
	for (int i = 0; i < lista.size(); i++) {
	    lista.get(i).setId(0);
	    // Each item is pointed back at the copied order so items and parent stay linked once they
	    // are saved as new records.
	    lista.get(i).setPedido(pedido);
	}
	PedidoController.pedidoAtual = pedido;
	// Other screens rebuild their item views from the new pedidoAtual on this broadcast.
	getActivity().sendBroadcast(
		new Intent("ACTION_RELOAD_ITENS"));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
	super.onViewCreated(view, savedInstanceState);
    }
}
