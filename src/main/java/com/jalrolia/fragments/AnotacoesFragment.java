/*
 * Lists the notes and the due dates of the current order's client, and lets the user add a note
 * through a dialog. Everything is read from PedidoController.pedidoAtual, which must be non-null
 * when the view is built. When that order has no client, neither list gets a new adapter. A saved
 * note is appended to the existing notes adapter, or the notes are loaded from the database if no
 * adapter exists yet.
 */
package com.jalrolia.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.quarara.jalrolia.R;
import com.jalrolia.adapter.AnotacoesArrayAdapter;
import com.jalrolia.adapter.VencimentosArrayAdapter;
import com.jalrolia.controllers.AnotacoesController;
import com.jalrolia.controllers.PedidoController;
import com.jalrolia.model.Anotacao;
import com.jalrolia.model.Vencimento;

import java.util.Calendar;

public class AnotacoesFragment extends IBSFragment {

	private ListView lvAnotacoes;
	private ListView lvVencimentos;
	private Button btnNovaAnotacao;
	
	private AnotacoesArrayAdapter adapter;
	private VencimentosArrayAdapter vencimentosAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		
		View view = inflater.inflate(R.layout.fragment_anotacoes, container, false);
		
		lvAnotacoes = (ListView) view.findViewById(R.id.left_drawer);
		lvVencimentos = (ListView) view.findViewById(R.id.listview_vencimentos);
		
		// adapter is null on the first creation. When the view is recreated, the previous adapter
		// is attached here before carregarAnotacoes replaces it.
		lvAnotacoes.setAdapter(adapter);
		
		btnNovaAnotacao = (Button) view.findViewById(R.id.btnNovaAnotacao);
		btnNovaAnotacao.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				
				alert.setTitle("Nova Anotação");
				alert.setMessage("Digite o conteúdo de sua anotação");
				
				final EditText edAnotacao = new EditText(getActivity());
				alert.setView(edAnotacao);
				
				alert.setPositiveButton("Salvar", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AnotacoesController ac = new AnotacoesController();
						Anotacao anotacao = new Anotacao();
						// The client is checked when Salvar is pressed, not when the dialog opens.
						// With no client the note is not saved and the dialog simply closes.
						if (PedidoController.pedidoAtual.getCliente() == null) {
							Toast.makeText(getActivity(), "não foi possível gravar esta anotação: pedido sem cliente", Toast.LENGTH_LONG).show();
							return;
						}
						anotacao.setCliente(PedidoController.pedidoAtual.getCliente());
						// The text is passed on as typed, even when empty; whether it is accepted
						// depends on gravaAnotacao.
						anotacao.setConteudo(edAnotacao.getText().toString());
						anotacao.setData(Calendar.getInstance().getTime());
						// A new note starts as not sent.
						anotacao.setIsEnviado(false);
						if (ac.gravaAnotacao(anotacao).getErro()) {
							Toast.makeText(getActivity(), "não foi possível gravar esta anotação", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(getActivity(), "Anotação registrada com sucesso!", Toast.LENGTH_LONG).show();
							// adapter is still null when the view was built without a client, so
							// the first saved note triggers a full load instead of an append.
							if (adapter == null) {
								carregarAnotacoes();
							} else {
								adapter.add(anotacao);
								adapter.notifyDataSetChanged();
							}
						}
					}
				});
				alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				alert.show();
				
				
			}
		});
		
		lvAnotacoes.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
			}
		});
		
		carregarAnotacoes();
		carregarVencimentos();
		
		return view;
	}
	
	/**
	 * The adapter is replaced only when there is a client. Otherwise any previous adapter stays on
	 * the list.
	 */
	private void carregarAnotacoes() {
		AnotacoesController ac = new AnotacoesController();
		if (PedidoController.pedidoAtual.getCliente() != null) {
			adapter = new AnotacoesArrayAdapter(getActivity(),
					ac.getByCliente(PedidoController.pedidoAtual.getCliente()));
			lvAnotacoes.setAdapter(adapter);
		}
	}
	
	private void carregarVencimentos() {
		if (PedidoController.pedidoAtual.getCliente() != null) {
			// A fresh adapter is filled on each call, so due dates are not added twice when the
			// view is recreated.
			vencimentosAdapter = new VencimentosArrayAdapter(getActivity());
			
			// getVencimentos is iterated directly, so it must not return null for a client that is
			// set.
			for (Vencimento vencimento : PedidoController.pedidoAtual.getCliente().getVencimentos()) {
				vencimentosAdapter.add(vencimento);
			}
			
			lvVencimentos.setAdapter(vencimentosAdapter);
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
}
