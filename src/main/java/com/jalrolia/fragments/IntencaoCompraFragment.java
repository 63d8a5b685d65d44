/*
 * Lists the stored purchase intentions and lets the user record a new one for the product and
 * client whose ids arrive in the fragment arguments. A click fills an intention with the typed
 * quantity, the seller from the access key, zero quantity served, active and not sent, then hands
 * it to gravaIntencaoCompra. A Validacao with an error shows its message as a warning and stops.
 * On success a success layout appears and the field is cleared. A background thread then waits
 * three seconds and messages a Handler, which hides the layout and appends the saved intention to
 * the list adapter.
 */
package com.jalrolia.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quarara.jalrolia.R;
import com.jalrolia.activity.UPActivity;
import com.jalrolia.adapter.IntencaoCompraArrayAdapter;
import com.jalrolia.controllers.ChaveAcessoController;
import com.jalrolia.controllers.ClienteController;
import com.jalrolia.controllers.IntencoesComprasController;
import com.jalrolia.controllers.ProdutoController;
import com.jalrolia.model.Cliente;
import com.jalrolia.model.IntencaoCompra;
import com.jalrolia.model.Produto;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.GenericUtils;
import com.jalrolia.utils.Validacao;

import java.util.List;

public class IntencaoCompraFragment extends IBSFragment {

	/**
	 * Overwritten by every click, so it only ever holds the latest attempt, whether or not that
	 * attempt was saved.
	 */
	private IntencaoCompra mIntencaoCompra;
	
	public IntencaoCompraFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_intencao_compra, container, false);
		
		final EditText edQuantidade = (EditText) view.findViewById(R.id.edQuantidade);
		final LinearLayout llSuccess = (LinearLayout) view.findViewById(R.id.linearLayout_intencaoSuccess);
		Button btnIntencaoCompra = (Button) view.findViewById(R.id.button_registrar);
		ListView mIntencoes = (ListView) view.findViewById(R.id.listView_intencoes);

		final ClienteController cc = new ClienteController();
		ProdutoController pc = new ProdutoController();
		final IntencoesComprasController intencoesComprasController = new IntencoesComprasController();
		List<IntencaoCompra> lista = intencoesComprasController.getAll();

		final IntencaoCompraArrayAdapter adapter = new IntencaoCompraArrayAdapter(getActivity());
		for (IntencaoCompra intencao : lista) {
			adapter.add(intencao);
		}
		mIntencoes.setAdapter(adapter);

		final ChaveAcessoController cac = new ChaveAcessoController();
		// Missing "produto_id" or "cliente_id" keys read as 0 by Bundle.getInt. Both lookups run
		// once per view, so every click reuses the same product and client.
		Produto produto = pc.getProdutoById(getArguments().getInt("produto_id"));
		final Cliente cliente = cc.getClienteById(getArguments().getInt("cliente_id"));
		btnIntencaoCompra.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				try {
					// Each click builds a new intention for the same product, client and seller.
					mIntencaoCompra = new IntencaoCompra();
					mIntencaoCompra.setProduto(produto);
					mIntencaoCompra.setCliente(cliente);
					// The seller is read from the access key at click time, not when the view is
					// built.
					mIntencaoCompra.setVendedor(cac.getChaveAcesso().getVendedor());
					mIntencaoCompra.setQuantidadeAtendida(0d);
					mIntencaoCompra.setIsAtivo(true);
					// A parse failure or any other exception in this block reaches the outer catch
					// and is only logged, so the user sees neither the warning nor the success
					// layout.
					Double quantidade = GenericUtils.parseNumber(edQuantidade.getText().toString());

					mIntencaoCompra.setQuantidade(quantidade);
					mIntencaoCompra.setIsEnviado(false);

					Validacao valida = intencoesComprasController.gravaIntencaoCompra(mIntencaoCompra);
					// On a validation error nothing is shown as saved and the list stays
					// unchanged.
					if (valida.getErro()) {
						((UPActivity) getActivity()).messageWarning(valida.getMensagem());
						return;
					}
					// Captured in a final local so the handler, which runs three seconds later,
					// adds this intention even if a newer click has replaced mIntencaoCompra.
					final IntencaoCompra gravada = mIntencaoCompra;

					llSuccess.setVisibility(View.VISIBLE);
					edQuantidade.getText().clear();
					

					// Built in a click listener, so the no-argument Handler binds to the UI
					// thread's looper and handleMessage may touch views, which the sleeping thread
					// must not do itself.
					final Handler handler = new Handler() {
						
						@Override
						public void handleMessage(Message msg) { 
							llSuccess.setVisibility(View.GONE);
							adapter.add(gravada);
						}
					};

					// Esconde a mensagem de sucesso depois de 3 segundos
					Thread thread = new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								Thread.sleep(3000);
							} catch (InterruptedException e) {
								// An interrupt cuts the wait short but still sends the message, so
								// the layout just hides early.
								DebugUtil.log(e);
							}
							handler.sendEmptyMessage(0);
						}
					});
					thread.start();
				} catch (Exception e) {
					DebugUtil.log(e);
				}

			}
		});
		return view;
	}



}
