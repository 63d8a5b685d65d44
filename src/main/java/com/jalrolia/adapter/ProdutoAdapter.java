/*
 * Lists products in a RecyclerView with a thumbnail, description, stock, package quantity,
 * reference, factory code and price, and shows an active promotion price in bold blue. Two flags
 * set after construction steer the gestures. setDetalheCliente makes a long click post an
 * OnOpenHistoricoProdutoEvent; otherwise a long click opens product details when images exist or
 * history when they don't. setLayoutPadrao picks one of two click paths. Clicks search
 * PedidoController.pedidoAtual for a line with this product's id: a match is reopened for editing
 * through PedidoController.editandoItem and itemAtual, otherwise a copy loaded by id, with its
 * used stock, is opened as a new item. Click failures are logged through
 * Controller.gravaLogDeErros.
 */
package com.jalrolia.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quarara.jalrolia.R;
import com.jalrolia.activity.MenuActivity;
import com.jalrolia.activity.SequencialActivity;
import com.jalrolia.controllers.AppController;
import com.jalrolia.controllers.CadernosPromocoesController;
import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.PedidoController;
import com.jalrolia.controllers.ProdutoController;
import com.jalrolia.controllers.RegrasDescontoController;
import com.jalrolia.event.OnOpenHistoricoProdutoEvent;
import com.jalrolia.fragments.AdicionarProdutoFragment;
import com.jalrolia.model.CadernoPromocao;
import com.jalrolia.model.CadernoPromocaoProduto;
import com.jalrolia.model.Imagem;
import com.jalrolia.model.ItemPedido;
import com.jalrolia.model.Preco;
import com.jalrolia.model.Produto;
import com.jalrolia.utils.BusProvider;
import com.jalrolia.utils.GenericUtils;
import com.jalrolia.utils.Validacao;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ProdutoAdapter extends RecyclerView.Adapter<ProdutoAdapter.ViewHolder> {

	private List<Produto> mList;
	private LayoutInflater mLayoutInflater;
	/**
	 * False by default, so clicks take the second path unless setLayoutPadrao(true) is called.
	 */
	private boolean isLayoutPadrao = false;
	private boolean isDetalheCliente = false;
	/**
	 * Opens screens and loads resources; the instanceof checks in the click path decide whether a
	 * fragment is swapped in place.
	 */
	private Context mContext;
	/**
	 * Log tag for exceptions caught while drawing the price in bind().
	 */
	private static final String LOG_PRECO = "Renderizar preços";

	public ProdutoAdapter(Context context, List<Produto> produtoList) {
		this.mContext = context;
		this.mList = produtoList;
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public class ViewHolder extends RecyclerView.ViewHolder {
		/**
		 * Set by onBindViewHolder. The setLayoutPadrao click path for a new item overwrites it
		 * with the reloaded product, which the holder keeps until the next bind.
		 */
		Produto mProduto;
		ImageView imgProduto;
		TextView tvDescricao;
		TextView tvQtdEmbalagem;
		TextView tvEstoque;
		TextView tvReferencia;
		TextView tvCdFabrica;
		TextView tvValor;
		/**
		 * Created lazily in bind() and kept per holder, so rebinding the same holder reuses it.
		 */
		CadernosPromocoesController mCadernosPromocoesController;

		public ViewHolder(final View itemView) {
			super(itemView);

			imgProduto = itemView.findViewById(R.id.imageView_produto);
			tvDescricao = itemView.findViewById(R.id.textView_descricao);
			tvQtdEmbalagem = itemView.findViewById(R.id.textView_quantidade_embalagem);
			tvEstoque = itemView.findViewById(R.id.textView_estoque);
			tvReferencia = itemView.findViewById(R.id.textView_referencia);
			tvCdFabrica = itemView.findViewById(R.id.textView_codigo_fabrica);
			tvValor = itemView.findViewById(R.id.textView_valor);

			itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (isDetalheCliente) {
						BusProvider.getInstance().post(new OnOpenHistoricoProdutoEvent(mProduto));
					} else {
						AppController.produtoSelecionado = mProduto;
						// Details only when there is a thumbnail object or at least one image; a
						// product with neither opens its history instead.
						if (AppController.produtoSelecionado.getMiniatura() != null || (AppController.produtoSelecionado.getImagens() != null && AppController.produtoSelecionado.getImagens().size() > 0)) {
							AppController.openDetalhesProduto(mContext);
						} else {
							AppController.openHistoricoProduto(mContext);
						}
					}

					// Returns true, so the long click is reported as consumed.
					return true;
				}
			});

			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isLayoutPadrao) {
						try {
							ItemPedido itemEditando = null;
							boolean editando = false;

							// Linear search by product id; the first matching line wins and the
							// loop stops there.
							for (ItemPedido item : PedidoController.pedidoAtual.getItens()) {
								if (item.getProduto().getId() == mProduto.getId()) {
									editando = true;
									itemEditando = item;
									break;
								}
							}

							if (editando) {
								PedidoController.editandoItem = true;
								PedidoController.itemAtual = itemEditando;
								AppController.openAdicionarItem(itemEditando, mContext);
							} else {
								ProdutoController pc = new ProdutoController();
								// A product not yet in the order is reloaded by id, replacing the
								// holder's copy before it is handed on.
								mProduto = pc.getProdutoById(mProduto.getId());

								PedidoController pedidoController = new PedidoController();
								// Used stock from the current order is set before the product is
								// published in AppController.produtoSelecionado.
								mProduto.setEstoqueUtilizado(pedidoController.estoqueUtilizado(mProduto));

								AppController.produtoSelecionado = mProduto;

								AppController.openAdicionarItem(mProduto, mContext);
								// Set only on the new-item path, after the screen has been
								// requested.
								AppController.bloquearProdutos = true;
							}
						} catch (Exception e) {
							Controller.gravaLogDeErros(new Validacao(true, "Erro ao abrir tela de adição de item no pedido", e));
						}
					} else {
						try {
							ProdutoController produtoController = new ProdutoController();

							Produto produto = produtoController.getProdutoById(mProduto.getId());

							// The discount lookup runs only when there is a current order with a
							// client.
							if (PedidoController.pedidoAtual != null && PedidoController.pedidoAtual.getCliente() != null) {
								RegrasDescontoController rdc = new RegrasDescontoController();
								rdc.getDescontoMaximo(produto, PedidoController.pedidoAtual.getCliente());
							}

							PedidoController pedidoController = new PedidoController();
							produto.setEstoqueUtilizado(pedidoController.estoqueUtilizado(produto));

							AppController.produtoSelecionado = produto;

							boolean editando = false;
							ItemPedido itemEditando = null;

							// Here the search runs after the reload and matches on the reloaded
							// product's id.
							for (ItemPedido item : PedidoController.pedidoAtual.getItens()) {
								if (item.getProduto().getId() == produto.getId()) {
									editando = true;
									itemEditando = item;
									break;
								}
							}

							if (editando) {
								PedidoController.editandoItem = true;
								PedidoController.itemAtual = itemEditando;

								// Inside MenuActivity or SequencialActivity the fragment replaces
								// content in place with no arguments, so the edited line is
								// reachable only through PedidoController.itemAtual set just
								// above; other contexts use AppController.openAdicionarItem.
								if(mContext instanceof MenuActivity) {
									((MenuActivity)mContext).replace(new AdicionarProdutoFragment());
								} else if(mContext instanceof SequencialActivity) {
									((SequencialActivity)mContext).replace(new AdicionarProdutoFragment());
								} else {
									AppController.openAdicionarItem(itemEditando, mContext);
								}
							} else {
								if(mContext instanceof MenuActivity || mContext instanceof SequencialActivity) {
									// With excludeFieldsWithoutExposeAnnotation only @Expose
									// fields are written; the JSON string goes into the bundle
									// under the key "produto".
									Gson gson = new GsonBuilder()
											.excludeFieldsWithoutExposeAnnotation()
											.create();
									AdicionarProdutoFragment fr = new AdicionarProdutoFragment();
									Bundle bundle = new Bundle();
									bundle.putSerializable("produto", gson.toJson(produto));
									fr.setArguments(bundle);

									if(mContext instanceof MenuActivity) {
										((MenuActivity) mContext).replace(fr);
									} else {
										((SequencialActivity) mContext).replace(fr);
									}
								} else {
									AppController.openAdicionarItem(produto, mContext);
								}
							}
						} catch (Exception e) {
							Controller.gravaLogDeErros(new Validacao(true, "Erro ao abrir tela de adição de item no pedido", e));
						}
					}
				}
			});
		}

		public void bind() {
			// Cancels any pending load for this recycled ImageView and sets the placeholder first,
			// so a previous product's image cannot land on this row.
			ImageLoader.getInstance().cancelDisplayTask(imgProduto);
			imgProduto.setImageResource(R.drawable.ic_content_picture);
			// The Miniatura picture is preferred. Failing that, the first image flagged as
			// thumbnail with a path is used; the loop stops at it even if its file is missing,
			// which leaves the placeholder.
			if (mProduto.getMiniatura() != null && mProduto.getMiniatura().getPictureMini() != null) {
				File imgFile = new File(mProduto.getMiniatura().getPictureMini());

				if (imgFile.exists())
					ImageLoader.getInstance().displayImage("file://" + imgFile.getPath(), imgProduto);
			} else if (mProduto.getImagens() != null && mProduto.getImagens().size() > 0) {
				for (Imagem img : mProduto.getImagens()) {
					if (img.getIsMiniatura() && img.getPictureMini() != null) {
						File imgFile = new File(img.getPictureMini());

						if (imgFile.exists())
							ImageLoader.getInstance().displayImage("file://" + imgFile.getPath(), imgProduto);
						break;
					}
				}
			}

			tvEstoque.setTextSize(10);
			tvEstoque.setText(mContext.getResources().getString(R.string.estoque, String.valueOf(mProduto.getEstoque())));

			// Package quantity appears only when greater than zero; zero or less hides the view.
			if (mProduto.getQuantidadeEmbalagem() > 0) {
				tvQtdEmbalagem.setVisibility(View.VISIBLE);
				tvQtdEmbalagem.setText(mContext.getResources().getString(R.string.qtd_embalagem,
						GenericUtils.formatNumber(mProduto.getQuantidadeEmbalagem())));

				tvQtdEmbalagem.setTextSize(10);
			}
			else
				tvQtdEmbalagem.setVisibility(View.GONE);

			tvDescricao.setText((mProduto.getDescricao()));

			tvReferencia.setText(mContext.getResources().getString(R.string.referencia, String.valueOf(mProduto.getReferencia())));

			// Hidden when there is no factory code, so recycled rows don't keep another product's
			// value.
			if (mProduto.getCodigoFabrica() != null) {
				tvCdFabrica.setVisibility(View.VISIBLE);
				tvCdFabrica.setTextSize(10);
				tvCdFabrica.setText(mContext.getResources().getString(R.string.cod_fabrica, String.valueOf(mProduto.getCodigoFabrica())));
			} else
				tvCdFabrica.setVisibility(View.GONE);

			try {
				Preco p = mProduto.getPrecoBase();

				// Colour and typeface are reset on every bind because a recycled row may still
				// carry promotion styling.
				tvValor.setTextColor(Color.BLACK);
				tvValor.setTypeface(null, Typeface.NORMAL);

				// A missing price or a null final price both show a formatted zero.
				if (p != null) {
					if (p.getPrecoFinal() != null)
						tvValor.setText(GenericUtils.formatCurrency(p.getPrecoFinal()));
					else
						tvValor.setText(GenericUtils.formatCurrency(0D));
				} else
					tvValor.setText(GenericUtils.formatCurrency(0D));

				if (mCadernosPromocoesController == null)
					mCadernosPromocoesController = new CadernosPromocoesController();

				List<CadernoPromocaoProduto> promocaoProdutos = mCadernosPromocoesController.getPromocoesByProduto(mProduto);

				for (CadernoPromocaoProduto promocaoProduto : promocaoProdutos) {
					// Only promotions whose initial and final quantities are both 0, with no
					// quantity range, replace the list price. If several are active, the last one
					// in the list wins, since each overwrites the text.
					if (promocaoProduto.getQuantidadeFinal().equals(0D) && promocaoProduto.getQuantidadeInicial().equals(0D)) {
						CadernoPromocao cadernoPromocao = mCadernosPromocoesController.getCadernoPromocaoById(promocaoProduto.getCadernoPromocao().getId());

						// Today's date without time is compared to the notebook's start and end,
						// inclusive at both ends; a missing notebook is skipped.
						Date date = GenericUtils.getDateWithoutTime(Calendar.getInstance().getTime());

						if (cadernoPromocao != null && date.getTime() >= cadernoPromocao.getDataInicio().getTime() && date.getTime() <= cadernoPromocao.getDataFim().getTime()) {
							tvValor.setText(GenericUtils.formatCurrency(promocaoProduto.getValor()));
							tvValor.setTextColor(Color.BLUE);
							tvValor.setTypeface(null, Typeface.BOLD);
						}
					}
				}
			} catch (Exception e) {
				// Any failure leaves whatever price text was already written and is only logged
				// under LOG_PRECO.
				if (e.getMessage() != null)
					Log.e(LOG_PRECO, e.getMessage());
				else
					Log.e(LOG_PRECO, "Menssagem nula ");
			}

			// Sizes are set after the content on every bind; tvEstoque and the optional fields get
			// theirs earlier.
			tvDescricao.setTextSize(12);
			tvDescricao.setLines(2);
			tvReferencia.setTextSize(10);
			tvValor.setTextSize(10);
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = mLayoutInflater.inflate(R.layout.produto, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// mProduto must be assigned before bind(), which reads it throughout.
		holder.mProduto = mList.get(position);
		holder.bind();
	}

	@Override
	public int getItemCount() {
		return mList.size();
	}

	/**
	 * Read only by the click listener at click time, so changing it needs no rebind.
	 */
	public void setLayoutPadrao(boolean layoutPadrao) {
		isLayoutPadrao = layoutPadrao;
	}

	/**
	 * Read only at long-click time, so existing rows pick it up at once.
	 */
	public void setDetalheCliente(boolean detalheCliente) {
		this.isDetalheCliente = detalheCliente;
	}
}
