/*
 * Runs the screen for adding one product to the current order or editing an item already in it.
 * onViewCreated loads the product, either decoded from the "produto" argument or taken from the
 * shared current item. It then builds the price list from promotional prices, the product's own
 * prices and a final personalized entry, and wires the quantity field, seek bar and price spinner
 * so each change recomputes the subtotal. State is shared through static fields on
 * PedidoController (current order, current item, edit flag) and PrecoController (current price,
 * personalized value, selected row view), which other screens read and write. adicionar validates
 * and commits the item, then clears that shared state.
 */
package com.jalrolia.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quarara.jalrolia.R;
import com.jalrolia.activity.AdicionarProdutoActivity;
import com.jalrolia.activity.ConcederDescontoActivity;
import com.jalrolia.activity.ProdutoDetalhesActivity;
import com.jalrolia.activity.MenuActivity;
import com.jalrolia.activity.SequencialActivity;
import com.jalrolia.activity.UPActivity;
import com.jalrolia.adapter.PrecoSpinnerAdapter;
import com.jalrolia.adapter.PromocaoSpinnerAdapter;
import com.jalrolia.componentes.QtdeEditText;
import com.jalrolia.controllers.AppController;
import com.jalrolia.controllers.CadernosPromocoesController;
import com.jalrolia.controllers.ChaveAcessoController;
import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.PedidoController;
import com.jalrolia.controllers.PrecoController;
import com.jalrolia.controllers.ProdutoController;
import com.jalrolia.model.CadernoPromocao;
import com.jalrolia.model.CadernoPromocaoProduto;
import com.jalrolia.model.ChaveAcesso;
import com.jalrolia.model.ItemPedido;
import com.jalrolia.model.Preco;
import com.jalrolia.model.Produto;
import com.jalrolia.model.TabelaPreco;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.GenericUtils;
import com.jalrolia.utils.Validacao;
import com.jalrolia.utils.ValidacaoModel;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Must be attached to an activity that extends UPActivity, because warnings and keyboard closing
 * cast getActivity() to it; the back/add navigation and receiver handle only the host types they
 * test for.
 */
public class AdicionarProdutoFragment extends SherlockFragment {

	/**
	 * Broadcasts with this action run adicionar through adicionarItemReceiver while the fragment
	 * is between onResume and onPause.
	 */
	public static final String ACTION_ADICIONAR_ITEM = "ACTION_ADICIONAR_ITEM";
	/**
	 * Created and loaded only once in onCreate; with setRetainInstance(true) the same instance
	 * keeps them across activity recreation.
	 */
	private ChaveAcessoController chaveAcessoController;
	/**
	 * Its price policy decides what selecting the personalized entry does, and its flags drive the
	 * markup and client checks in adicionar.
	 */
	private ChaveAcesso chave;
	/**
	 * The personalized Preco, always the last entry of the spinner list; setUltimoPreco writes the
	 * client's last price into it.
	 */
	private Preco mPersonalizado;
	/**
	 * Holds itemPedidoCalc, whose quantity is passed to getPrecoByItem everywhere a unit price is
	 * needed.
	 */
	private PrecoSpinnerAdapter mPrecoAdapter;
	private Spinner spinnerPrecos;
	private TextView tvDescricao;
	private TextView tvObservacao;
	private TextView tvTotal;
	private TextView tvPrecoAtual;
	private TextView tvEstoque;
	private TextView btnUltimoPreco;
	private TextView tvUnidade;
	private QtdeEditText edQuantidade;
	private Produto produto;
	private SeekBar seekBar;
	/**
	 * Last price paid by the order's client for this product, or 0.0 when the order has no client.
	 */
	private Double ultimoPreco;

	private PromocaoSpinnerAdapter mPromocaoSpinnerAdapter;

	/**
	 * Copied from PedidoController.editandoItem at the start of onViewCreated; carregaComponentes
	 * unboxes it, so it must be set first.
	 */
	private Boolean bEdit;

	/**
	 * With the fixed-table policy only a warning is shown. Otherwise the chosen price becomes
	 * PrecoController.precoAtual and the matching screen opens: the price editor for the
	 * personalized policy, or ConcederDescontoActivity for the discount policy. Any other policy
	 * value matches no case and does nothing. The edited value comes back through
	 * PrecoController.precoPersonalizado in onResume.
	 */
	private void alterarPreco(Preco precoAlterado) {
		if (chave.getPoliticaPreco().intValue() == ChaveAcesso.POLITICA_PRECO_TABELA_FIXA) {
			((UPActivity) getActivity()).messageWarning(getStringValue(R.string.permissao_funcao));
		} else {
			if (chave.getPoliticaPreco().intValue() == ChaveAcesso.POLITICA_PRECO_APLICACAO_DESCONTO) {
				// Under the discount policy the entry is reset to the base price, so a discount is
				// always applied from the base value rather than from an earlier personalized one.
				precoAlterado.setPreco(produto.getPrecoBase().getPreco());
			}
			
			switch (chave.getPoliticaPreco()) {
		case ChaveAcesso.POLITICA_PRECO_PERSONALIZADO:
			PrecoController.precoAtual = precoAlterado;
			AppController.openAlteraPreco(getActivity());
			break;
		case ChaveAcesso.POLITICA_PRECO_APLICACAO_DESCONTO:
			PrecoController.precoAtual = precoAlterado;
			Intent intent = new Intent(getActivity(), ConcederDescontoActivity.class);
			// The promotion flag is computed only when a promotion spinner was built in
			// onViewCreated; otherwise false is sent.
			if (mPromocaoSpinnerAdapter != null) {
				intent.putExtra("isPromocao", produto.getPrecoBase().isPromocao(mPrecoAdapter.getItemPedido()));
			} else {
				intent.putExtra("isPromocao", false);
			}
			startActivity(intent);
			break;
		}
		}
	}

	// Aplica o último preço do produto ao preço personalizado
	private void setUltimoPreco() {
		// Same permission check as alterarPreco: fixed-table policy forbids changing the price.
		if (chave.getPoliticaPreco().intValue() == ChaveAcesso.POLITICA_PRECO_TABELA_FIXA) {
			((UPActivity) getActivity()).messageWarning(getStringValue(R.string.permissao_funcao));
		} else {
			// Makes the personalized entry current and overwrites its value; the spinner selection
			// itself is not moved.
			PrecoController.precoAtual = mPersonalizado;
			PrecoController.precoAtual.setPreco(ultimoPreco);
			calcularSubPreco();
		}
	}

	// Atualiza os valores do subtotal e do preço atual
	public void calcularSubPreco() {
		try {
			// Subtotal is quantity times the unit price for the adapter's item, e.g. "3" at 2.50
			// gives 7.50. If parsing or the price lookup throws, the subtotal shows 0 and the unit
			// price text is left as it was.
			tvTotal.setText(GenericUtils.formatCurrency(GenericUtils.parseNumber(edQuantidade.getText().toString()) * PrecoController.precoAtual.getPrecoByItem(mPrecoAdapter.getItemPedido())));
			tvPrecoAtual.setText(GenericUtils.formatCurrency(PrecoController.precoAtual.getPrecoByItem(mPrecoAdapter.getItemPedido())));
		} catch (Exception e) {
			tvTotal.setText(GenericUtils.formatCurrency(0.0));
		}
	}

	/**
	 * Needs produto set beforehand, since the quantity field reads its unit of measure, and needs
	 * bEdit set for the button label.
	 */
	public void carregaComponentes(View layout) {

		tvDescricao = (TextView) layout.findViewById(R.id.tvDescricaoAdicionar);
		tvObservacao = (TextView) layout.findViewById(R.id.tvObservacaoAdicionar);
		tvTotal = (TextView) layout.findViewById(R.id.textView_subTotal);
		tvPrecoAtual = (TextView) layout.findViewById(R.id.textView_precoAtual);
		btnUltimoPreco = (Button) layout.findViewById(R.id.button_ultimoPreco);
		tvUnidade = (TextView) layout.findViewById(R.id.tvUnidadeMedidaAdicionarProduto);
		tvEstoque = (TextView) layout.findViewById(R.id.tvEstoqueAdicionarProduto);

		LinearLayout linearLayoutButtons = (LinearLayout) layout.findViewById(R.id.linearLayout_buttons);
		// These two hosts hide the add/back buttons; the receiver has its own branch for
		// AdicionarProdutoActivity that finishes it after a successful add.
		if ((getActivity() instanceof AdicionarProdutoActivity) || (getActivity() instanceof ProdutoDetalhesActivity)) {
			linearLayoutButtons.setVisibility(View.GONE);
		} else {
			linearLayoutButtons.setVisibility(View.VISIBLE);
		}

		Button btnAdicionar = (Button) layout.findViewById(R.id.button_adicionar_produto);
		Button btnVoltar = (Button) layout.findViewById(R.id.button_voltar);

		btnVoltar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the shared current item and edit flag makes the next opening start a
				// new item. With any other host, nothing happens.
				if (getActivity() instanceof MenuActivity) {
					PedidoController.itemAtual = null;
					PedidoController.editandoItem = false;
					((MenuActivity) getActivity()).replace(MenuActivity.TabType.PRODUTOS);
				} else if (getActivity() instanceof SequencialActivity) {
					PedidoController.itemAtual = null;
					PedidoController.editandoItem = false;
					((SequencialActivity) getActivity()).replace(SequencialActivity.TabType.PRODUTOS);
				}
			}
		});

		btnAdicionar.setText(bEdit ? "Salvar" : "Adicionar");

		btnAdicionar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Navigation happens only when adicionar returns true; on failure its warning
				// stays visible and the item keeps its state.
				if (adicionar()) {
					
					if (getActivity() instanceof MenuActivity) {
						PedidoController.itemAtual = null;
						PedidoController.editandoItem = false;
						((MenuActivity) getActivity()).replace(MenuActivity.TabType.PRODUTOS);
					} else if (getActivity() instanceof SequencialActivity) {
						PedidoController.itemAtual = null;
						PedidoController.editandoItem = false;
						((SequencialActivity) getActivity()).replace(SequencialActivity.TabType.PRODUTOS);
					}
				}
			}
		});

		edQuantidade = (QtdeEditText) layout.findViewById(R.id.edQuantidade);
		edQuantidade.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returning false lets Enter continue through normal handling after the keyboard
				// is closed.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					((UPActivity) getActivity()).fechaTeclado();
				}
				return false;
			}
		});

		edQuantidade.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Each touch empties the field, which fires the text watcher attached in
				// onViewCreated; returning false keeps normal touch handling.
				edQuantidade.setText("");

				return false;
			}
		});

		// Fractional units get a formatted 1.0, others a plain "1". The text watcher is not
		// attached yet, so these setText calls trigger no recalculation.
		edQuantidade.isFracionario = produto.getUnidadeMedida().isFracionario();

		if (edQuantidade.isFracionario) {
			edQuantidade.setText(GenericUtils.formatNumber(1.0));
		} else {
			edQuantidade.setText("1");
		}

		seekBar = (SeekBar) layout.findViewById(R.id.seekBar1);
	}

	/**
	 * Same commit path as the add button, but it navigates to a new ProdutosTabletFragment, or
	 * finishes an AdicionarProdutoActivity host.
	 */
	private BroadcastReceiver adicionarItemReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (adicionar()) {
				if (getActivity() instanceof MenuActivity) {
					PedidoController.itemAtual = null;
					PedidoController.editandoItem = false;
					((MenuActivity) getActivity()).replace(new ProdutosTabletFragment());
				} else if (getActivity() instanceof SequencialActivity) {
					PedidoController.itemAtual = null;
					PedidoController.editandoItem = false;
					((SequencialActivity) getActivity()).replace(new ProdutosTabletFragment());
				} else if (getActivity() instanceof AdicionarProdutoActivity) {
					PedidoController.itemAtual = null;
					PedidoController.editandoItem = false;
					getActivity().finish();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained instance: the fields survive configuration changes, which is why the controller
		// and key are only created when null.
		setRetainInstance(true);
		setHasOptionsMenu(true);

		if (chaveAcessoController == null) {
			chaveAcessoController = new ChaveAcessoController();
		}
		if (chave == null) {
			chave = chaveAcessoController.getChaveAcesso();
		}
	}

	protected String getStringValue(int idString) {
		return getResources().getString(idString);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_adicionar_produto, container, false);

		layout.findViewById(R.id.adicionarProdutoLayout).requestFocus();

		return layout;

	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		// Must come before either carregaComponentes call, which unboxes bEdit.
		bEdit = PedidoController.editandoItem;

		final Gson gson = new GsonBuilder().create();

		// No current item means a new one: the product is rebuilt from the "produto" argument by
		// turning it into a string and parsing it as JSON, then a fresh item with quantity 1
		// becomes the shared current item. Otherwise the existing item, new or being edited, is
		// reused and its quantity restored.
		if (PedidoController.itemAtual == null) {
			this.produto = gson.fromJson(String.valueOf(getArguments().getSerializable("produto")), Produto.class);

			PedidoController.itemAtual = new ItemPedido();
			PedidoController.itemAtual.setProduto(this.produto);
			PedidoController.itemAtual.setQuantidade(1.0);

			carregaComponentes(view);
		} else {

			this.produto = PedidoController.itemAtual.getProduto();
			carregaComponentes(view);

			if (PedidoController.itemAtual.getQuantidade() != null) {
				edQuantidade.setText(GenericUtils.formatNumber(PedidoController.itemAtual.getQuantidade()));
			}

		}

		// In the sequential flow with a client chosen, the side menu shows the purchase-intent
		// fragment for this client and product.
		if (getActivity() instanceof SequencialActivity && PedidoController.pedidoAtual.getCliente() != null) {
			IntencaoCompraFragment intencaoCompra = new IntencaoCompraFragment();
			Bundle bundleIntencao = new Bundle();
			bundleIntencao.putInt("cliente_id", PedidoController.pedidoAtual.getCliente().getId());
			bundleIntencao.putInt("produto_id", PedidoController.itemAtual.getProduto().getId());
			intencaoCompra.setArguments(bundleIntencao);
			((SequencialActivity) getActivity()).replaceMenu(intencaoCompra);
		}

		// Scratch item kept apart from the shared current item; it only carries the quantity for
		// price lookups. A parse failure is logged and leaves its quantity unset.
		ItemPedido itemPedidoCalc = new ItemPedido();
		itemPedidoCalc.setProduto(this.produto);

		try {
			itemPedidoCalc.setQuantidade(GenericUtils.parseNumber(edQuantidade.getText().toString()));
		} catch (ParseException e) {
			DebugUtil.log(e);
		}

		List<Preco> precos = new ArrayList<Preco>();
		CadernosPromocoesController cpCtrl = new CadernosPromocoesController();

		// Promotions are considered only when the product has a base price.
		Preco precoBase = this.produto.getPrecoBase();
		if (precoBase != null) {
			// If the base price's table has a promotion notebook, it applies only when today lies
			// between its start and end dates, both inclusive; the promotion panel is then shown.
			CadernoPromocao caderno = precoBase.getTabelaPreco().getCadernoPromocao();
			if (caderno != null) {
				final Date hoje = GenericUtils.getDateWithoutTime(Calendar.getInstance().getTime());

				if (hoje.getTime() >= caderno.getDataInicio().getTime() && hoje.getTime() <= caderno.getDataFim().getTime()) {
					LinearLayout layout = (LinearLayout) view.findViewById(R.id.linearLayout_promocao);
					layout.setVisibility(View.VISIBLE);
					mPromocaoSpinnerAdapter = new PromocaoSpinnerAdapter(
							getActivity(), layout,
							cpCtrl.getPromocoesByProduto(this.produto,
									caderno));
				}
			} else {
				// Without a notebook on the table, every promotion of the product is checked.
				// Entries whose initial and final quantities are both 0.0 are flat prices and
				// become a "Preço Promocional" entry with zero maximum discount. The others have
				// quantity ranges and feed the promotion spinner.
				List<CadernoPromocaoProduto> promocoes = cpCtrl.getPromocoesByProduto(this.produto);
				for (CadernoPromocaoProduto cadernoPromocaoProduto : promocoes) {
					final CadernoPromocao cad = cpCtrl.getCadernoPromocaoById(cadernoPromocaoProduto.getCadernoPromocao().getId());
					if (cad != null) {
						final Date hoje = GenericUtils.getDateWithoutTime(Calendar.getInstance().getTime());

						if (cadernoPromocaoProduto.getQuantidadeFinal().equals(0.0) && cadernoPromocaoProduto.getQuantidadeInicial().equals(0.0)) {
							if (this.produto.getId() == cadernoPromocaoProduto.getProduto().getId() && hoje.getTime() >= cad.getDataInicio().getTime() && hoje.getTime() <= cad.getDataFim().getTime()) {
								// A flat promotion hides the panel, so a later flat entry hides a
								// panel shown by an earlier ranged one; among ranged entries, the
								// last one in date builds the adapter.
								view.findViewById(R.id.linearLayout_promocao).setVisibility(View.GONE);
								TabelaPreco tPreco = new TabelaPreco();
								tPreco.setDescricao("Preço Promocional");
								tPreco.setIsAtivo(true);
								tPreco.setTaxaDescontoMaximo(0.0);
								tPreco.setCadernoPromocao(cad);
								Preco preco = new Preco();
								preco.setTabelaPreco(tPreco);
								preco.setProduto(this.produto);
								preco.setPersonalizado(false);
								preco.setPreco(cadernoPromocaoProduto.getValor());
								precos.add(preco);
							}
						} else {
							if (hoje.getTime() >= cad.getDataInicio().getTime() && hoje.getTime() <= cad.getDataFim().getTime()) {
								LinearLayout layout = (LinearLayout) view.findViewById(R.id.linearLayout_promocao);
								layout.setVisibility(View.VISIBLE);
								mPromocaoSpinnerAdapter = new PromocaoSpinnerAdapter(
										getActivity(), layout,
										cpCtrl.getPromocoesByProduto(this.produto,
												cad));
							}
						}
					}
				}
			}
		}

		// The last-price button shows 0.00 when there is no client; tapping it still copies that
		// value into the personalized entry.
		if (PedidoController.pedidoAtual.getCliente() != null) {
			ultimoPreco = new ProdutoController().getUltimoPreco(this.produto,
					PedidoController.pedidoAtual.getCliente());
		} else {
			ultimoPreco = 0.0;
		}
		btnUltimoPreco.setText(GenericUtils.formatCurrency(ultimoPreco));

		btnUltimoPreco.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setUltimoPreco();
			}
		});

		tvDescricao.setText(this.produto.getDescricao());
		tvObservacao.setText(getResources().getString(R.string.obs, this.produto.getObservacao()));
		tvUnidade.setText(this.produto.getUnidadeMedida().getSigla());

		tvDescricao.setLines(2);

		StringBuilder estoqueStr = new StringBuilder();
		// E.g. stock 100 with 30 used reads "Saldo: 70"; the packaging quantity is appended only
		// when it is above zero.
		estoqueStr
				.append("Estoque Matriz: ")
				.append(GenericUtils.formatNumber(produto.getEstoque()))
				.append("   ")
				.append("Saldo: ")
				.append(GenericUtils.formatNumber(produto.getEstoque() - produto.getEstoqueUtilizado()))
				.append(produto.getQuantidadeEmbalagem() > 0 ? "  Qtde. Emb: " + produto.getQuantidadeEmbalagem() : "");

		tvEstoque.setText(String.valueOf(estoqueStr));

		// The product's own prices come after any promotional entries, so promotions are listed
		// first.
		if (this.produto.getPrecos() != null && this.produto.getPrecos().size() > 0) {
			precos.addAll(this.produto.getPrecos());
		}

		// Picks the starting price: the product's price in the client's table when above zero (the
		// last match wins), else the base price when the product has prices, else the personalized
		// entry.
		PrecoController.precoAtual = null;

		if (PedidoController.pedidoAtual.getCliente() != null) {
			if (PedidoController.pedidoAtual.getCliente().getTabelaPreco() != null && this.produto.getPrecos() != null) {
				for (int i = 0; i < this.produto.getPrecos().size(); i++) {
					if (this.produto.getPrecos().get(i).getTabelaPreco().getId() == PedidoController.pedidoAtual.getCliente().getTabelaPreco().getId()) {
						if (this.produto.getPrecos().get(i).getPreco() > 0) {
							PrecoController.precoAtual = this.produto.getPrecos().get(i);
						}
					}
				}
			}
		}

		if (PrecoController.precoAtual == null && this.produto.getPrecos() != null && this.produto.getPrecos().size() > 0) {
			PrecoController.precoAtual = this.produto.getPrecoBase();
		}

		// pc is the personalized entry; it is always added last, which onResume relies on when it
		// takes the adapter's final item.
		Preco pc = new Preco();

		if (PrecoController.precoAtual == null) {
			PrecoController.precoAtual = pc;
		}
		// Adiciona o preco personalizado
		pc.setPersonalizado(true);
		mPersonalizado = pc;
		pc.setProduto(this.produto);
		TabelaPreco tp = new TabelaPreco();

		mPrecoAdapter = new PrecoSpinnerAdapter(getActivity(), R.layout.preco_list, precos);
		mPrecoAdapter.setItemPedido(itemPedidoCalc);

		// Under the discount policy the personalized value starts from the item's stored value
		// when nonzero, else the base price for the current quantity, or 0.0 for a product without
		// prices. Other policies use the stored value or 0.0.
		if (chave.getPoliticaPreco().intValue() == ChaveAcesso.POLITICA_PRECO_APLICACAO_DESCONTO) {
			if (this.produto.getPrecos() != null && this.produto.getPrecos().size() > 0) {

				if (PedidoController.itemAtual.getValor() != null && PedidoController.itemAtual.getValor() != 0) {
					PrecoController.precoPersonalizado = PedidoController.itemAtual.getValor();
				} else {
					PrecoController.precoPersonalizado = this.produto.getPrecoBase().getPrecoByItem(mPrecoAdapter.getItemPedido());
				}
			} else {
				PrecoController.precoPersonalizado = 0.0;
			}

			tp.setDescricao("Conceder Desconto");
		} else {
			if (PedidoController.itemAtual.getValor() != null) {
				PrecoController.precoPersonalizado = PedidoController.itemAtual.getValor();
			} else {
				PrecoController.precoPersonalizado = 0.0;
			}
			tp.setDescricao("Personalizado");
		}

		pc.setPreco(PrecoController.precoPersonalizado);
		pc.setTabelaPreco(tp);

		// An item that already has a value, such as one being edited, starts on the personalized
		// entry with that value, overriding the table choice above.
		if (PedidoController.itemAtual.getValor() != null) {
			pc.setPreco(PedidoController.itemAtual.getValor());
			PrecoController.precoAtual = pc;
		}

		precos.add(pc);

		// Inicia o spinner e adiciona os valores
		this.spinnerPrecos = (Spinner) view.findViewById(R.id.spinner_precos);

		mPrecoAdapter.notifyDataSetChanged();
		this.spinnerPrecos.setAdapter(mPrecoAdapter);
		// Opens on the price chosen above. Selected before the listener is set, so the spinner's
		// first automatic callback does not replace it.
		this.spinnerPrecos.setSelection(precos.indexOf(PrecoController.precoAtual), false);

		// Seta o evento
		this.spinnerPrecos.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {

				// The selection is written to the shared current price; the previously selected
				// row is repainted white and the new row view remembered.
				Preco precoAlterado = (Preco) adapter.getSelectedItem();

				if (PrecoController.selectedPrecoView != null) {
					PrecoController.selectedPrecoView.setBackgroundColor(Color.WHITE);
				}

				PrecoController.precoAtual = precoAlterado;
				PrecoController.selectedPrecoView = view;

				// Selecting the personalized entry opens the price or discount flow according to
				// the policy; the subtotal is recalculated in every case.
				if (precoAlterado.getPersonalizado()) {
					alterarPreco(precoAlterado);
				}
				calcularSubPreco();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		// Progress runs 0 to 50 and is raised to at least 1. Fractional units step by 0.5, so
		// progress 3 gives 1.5; whole units give 3. Setting the text fires the quantity watcher.
		seekBar.setMax(50);
		seekBar.setProgress(1);
		seekBar.incrementProgressBy(1);
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				if (progress < 1) {
					progress = 1;
				}

				if (produto.getUnidadeMedida().isFracionario()) {
					edQuantidade.setText(GenericUtils.formatNumber(progress * 0.5));
				} else {
					edQuantidade.setText(String.valueOf(progress));
				}

			}
		});

		// Each edit copies the parsed quantity into the scratch item and the shared current item.
		// On a parse failure only the scratch item falls back to 1, while the current item keeps
		// its last good quantity.
		edQuantidade.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				ItemPedido ip = mPrecoAdapter.getItemPedido();

				try {
					ip.setQuantidade(GenericUtils.parseNumber(edQuantidade.getText().toString()));
					PedidoController.itemAtual.setQuantidade(GenericUtils.parseNumber(edQuantidade.getText().toString()));
				} catch (Exception e) {
					ip.setQuantidade(1.0);
				}

				PrecoController.precoAtual.getPrecoByItem(ip);

				calcularSubPreco();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Shows the initial subtotal for the starting quantity and price.
		calcularSubPreco();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
		// Inflated through the Sherlock activity's support inflater so the menu matches the
		// ActionBarSherlock menu types.
		MenuInflater mi = ((SherlockFragmentActivity) getActivity()).getSupportMenuInflater();
		mi.inflate(R.menu.main, menu);

		super.onCreateOptionsMenu(menu, mi);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Coming back from the price editor or discount screen, a positive personalized value is
		// written into the current personalized price, the subtotal is refreshed and the spinner
		// row's price text is updated from the adapter's last entry.
		if (PrecoController.precoAtual.getPersonalizado() && PrecoController.precoPersonalizado > 0) {
			PrecoController.precoAtual.setPreco(PrecoController.precoPersonalizado);

			calcularSubPreco();

			TextView tvPreco = (TextView) spinnerPrecos.findViewById(R.id.tvPreco);

			Preco pc = null;
			if (mPrecoAdapter.getCount() > 0) {
				pc = mPrecoAdapter.getItem(mPrecoAdapter.getCount() - 1);
			}

			if (tvPreco != null && pc != null) {
				mPrecoAdapter.changeValueCurrentItem(tvPreco, pc);
			}
		}

		// Registra o receiver da mensagem de adicionar
		getActivity().registerReceiver(adicionarItemReceiver, new IntentFilter(ACTION_ADICIONAR_ITEM));
	}

	/**
	 * Returns true only after a full commit. Steps: block markup when the key forbids it, require
	 * a client when tax calculation is on, parse the quantity, validate a temporary item, then
	 * update or add the shared current item. It then clears the shared price state, saves the
	 * order state, broadcasts ACTION_RELOAD_ITENS and clears the current item.
	 */
	private boolean adicionar() {

		if (chave.getBloqueiaAcrescimo() != null && chave.getBloqueiaAcrescimo().intValue() == 1) {
			// E.g. with the product's highest price at 10.00, a current price of 10.50 is refused.
			if (PrecoController.precoAtual.getPreco() > PedidoController.itemAtual.getProduto().getMaiorPreco().getPreco()) {
				new AlertDialog.Builder(getActivity()).setTitle("Alerta")
						.setMessage("Não é permitido dar acréscimo no item! O valor atual é maior que o valor máximo permitido.")
						.setPositiveButton("Ok", null).create().show();

				return false;
			}
		}

		if (chave.getUsaCalculoImpostos() && PedidoController.pedidoAtual.getCliente() == null) {
			new AlertDialog.Builder(getActivity()).setTitle("Alerta")
					.setMessage("Você deve selecionar um cliente antes de adicionar itens ao pedido!")
					.setPositiveButton("Ok", null).create().show();

			return false;
		}

		try {

			// Temporary item used only to run validation with the same quantity, value and order;
			// it is never added to the order.
			ItemPedido item = new ItemPedido();

			try {
				item.setQuantidade(GenericUtils.parseNumber(edQuantidade.getText().toString()));
			} catch (Exception e) {
				((UPActivity) getActivity()).messageWarning(getStringValue(R.string.validacao_quantidade_invalida));
				return false;
			}

			Double acrescimo = 0.0;

			if (PedidoController.pedidoAtual.getCondPag() != null) {
				// The payment condition's final surcharge is passed with the unit and base prices
				// to setValor; without a condition it stays 0.0.
				acrescimo = PedidoController.pedidoAtual.getCondPag().getAcrescimoFinal();

			}

			// With no base price, no value is set on the temporary item before validation.
			if (PedidoController.itemAtual.getProduto().getPrecoBase() != null) {
				item.setValor(PrecoController.precoAtual.getPrecoByItem(mPrecoAdapter.getItemPedido()), acrescimo,
						PedidoController.itemAtual.getProduto().getPrecoBase().getPrecoByItem(mPrecoAdapter.getItemPedido()));
			}

			// Valida o produto
			item.setPedido(PedidoController.pedidoAtual);
			item.setProduto(PedidoController.itemAtual.getProduto());

			ValidacaoModel valida = item.validacao();

			if (valida.getErro()) {
				((UPActivity) getActivity()).messageWarning(valida.getMensagem());
				return false;
			}

			String txtToast = "";

			// When editing, the current item is already in the order, so only its quantity and
			// value are refreshed. Otherwise it is linked to the order and added.
			if (bEdit) {
				txtToast = "Produto editado";

				try {
					PedidoController.itemAtual.setQuantidade(GenericUtils.parseNumber(edQuantidade.getText().toString()));
				} catch (Exception e) {
					((UPActivity) getActivity()).messageWarning(getStringValue(R.string.validacao_quantidade_invalida));
					return false;
				}

				acrescimo = 0.0;

				if (PedidoController.pedidoAtual.getCondPag() != null) {
					acrescimo = PedidoController.pedidoAtual.getCondPag().getAcrescimoFinal();
				}

				PedidoController.itemAtual.setValor(PrecoController.precoAtual.getPrecoByItem(mPrecoAdapter.getItemPedido()), acrescimo, PedidoController.itemAtual.getProduto().getPrecoBase().getPrecoByItem(mPrecoAdapter.getItemPedido()));
			} else {
				txtToast = "Produto Adicionado";

				try {
					PedidoController.itemAtual.setQuantidade(GenericUtils.parseNumber(edQuantidade.getText().toString()));
				} catch (Exception e) {
					((UPActivity) getActivity()).messageWarning(getStringValue(R.string.validacao_quantidade_invalida));
					return false;
				}

				acrescimo = 0.0;

				if (PedidoController.pedidoAtual.getCondPag() != null) {
					acrescimo = PedidoController.pedidoAtual.getCondPag().getAcrescimoFinal();
				}

				PedidoController.itemAtual.setValor(PrecoController.precoAtual.getPrecoByItem(mPrecoAdapter.getItemPedido()), acrescimo, PedidoController.itemAtual.getProduto().getPrecoBase().getPrecoByItem(mPrecoAdapter.getItemPedido()));

				PedidoController.itemAtual.setPedido(PedidoController.pedidoAtual);
				PedidoController.pedidoAtual.addItem(PedidoController.itemAtual);
			}

			Toast.makeText(getActivity(), txtToast, Toast.LENGTH_SHORT).show();

			// Shared price state is cleared before the reload broadcast, so the next screen starts
			// without a leftover selection.
			PrecoController.selectedPrecoView = null;
			PrecoController.precoAtual = null;

			// The order state is saved before the item list is told to reload.
			PedidoController.gravaEstadoAtual();
			getActivity().sendBroadcast(new Intent("ACTION_RELOAD_ITENS"));

			PedidoController.itemAtual = null;

			// Fecha o teclado se o item foi adicionado
			if (getActivity() instanceof SequencialActivity) {
				((SequencialActivity) getActivity()).fechaTeclado();
			}

			return true;
		} catch (Exception e) {
			// Any unexpected failure is logged with its exception and shown as a warning; the
			// shared state is left as it was and false is returned.
			Controller.gravaLogDeErros(new Validacao(true,
					"Erro ao Lançar item no pedido",
					e));

			((UPActivity) getActivity()).messageWarning(e.getMessage());

			return false;
		}
	}

	@Override
	public void onPause() {
		// Pairs with the registration in onResume, so add broadcasts are ignored while the
		// fragment is paused.
		super.onPause();
		// Remove o receiver da mensagem de adicionar
		getActivity().unregisterReceiver(adicionarItemReceiver);
	}
}
