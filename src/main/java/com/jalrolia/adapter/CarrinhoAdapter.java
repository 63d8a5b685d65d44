/*
 * Lists the items of an order in a RecyclerView and reacts to taps according to which activity
 * hosts it. Each bind stores the item on the holder, clears the recycled row, then fills it with
 * description, quantity, prices, taxes, thumbnail and validation warnings. Taps and long presses
 * read and change the static PedidoController state (pedidoAtual, itemAtual, editandoItem). A
 * deletion removes the item from this adapter's list and from pedidoAtual, saves that state and
 * posts a totals recalculation event.
 */
package com.jalrolia.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarara.jalrolia.R;
import com.jalrolia.activity.MenuActivity;
import com.jalrolia.activity.OrcamentosActivity;
import com.jalrolia.activity.PedidosDiaActivity;
import com.jalrolia.activity.PedidosPendentesActivity;
import com.jalrolia.activity.PedidosPeriodoActivity;
import com.jalrolia.activity.PrincipalActivity;
import com.jalrolia.activity.SequencialActivity;
import com.jalrolia.controllers.AppController;
import com.jalrolia.controllers.PedidoController;
import com.jalrolia.database.DatabaseManager;
import com.jalrolia.event.OnRecalcularTotaisEvent;
import com.jalrolia.fragments.AdicionarProdutoFragment;
import com.jalrolia.model.Imagem;
import com.jalrolia.model.ItemPedido;
import com.jalrolia.model.Produto;
import com.jalrolia.utils.BusProvider;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.GenericUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

public class CarrinhoAdapter extends RecyclerView.Adapter<CarrinhoAdapter.ViewHolder> {

	/**
	 * The caller's list object itself is held; deletions remove from it directly before notifying,
	 * so the caller's list shrinks too.
	 */
	private List<ItemPedido> mList;
	/**
	 * The host activity, whose concrete type selects the tap behaviour.
	 */
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private boolean calcularImpostos = false;
	
	public CarrinhoAdapter(List<ItemPedido> list, Context context) {
		mList = list;
		mContext = context;
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public class ViewHolder extends RecyclerView.ViewHolder {
		TextView tvDescricao;
		TextView tvQuantidade;
		TextView tvValorUnitario;
		TextView tvValorTotal;
		TextView tvReferencia;
		TextView tvMensagem;
		TextView tvIpi;
		TextView tvSt;
		TextView tvTotalImpostos;
		LinearLayout llImpostos;
		ImageView imgProduto;
		/**
		 * Set by onBindViewHolder before every bind and read by the click handlers, so a tap acts
		 * on the item last bound to this row.
		 */
		ItemPedido mItemPedido;
		
		public ViewHolder(View itemView) {
			super(itemView);
			
			tvMensagem = (TextView) itemView.findViewById(R.id.textView_mensagem);
			imgProduto = (ImageView) itemView.findViewById(R.id.ivCarrinhoMiniatura);
			
			llImpostos = (LinearLayout) itemView.findViewById(R.id.linearLayout_impostos);
			tvIpi = (TextView) itemView.findViewById(R.id.textView_ipi);
			tvSt = (TextView) itemView.findViewById(R.id.textView_ST);
			tvTotalImpostos = (TextView) itemView.findViewById(R.id.textView_impostos);
			
			tvDescricao = (TextView) itemView.findViewById(R.id.tvDescricaoCarrinho);
			tvQuantidade = (TextView) itemView.findViewById(R.id.tvQtdeCarrinho);
			tvValorUnitario = (TextView) itemView.findViewById(R.id.tvValorUnitarioCarrinho);
			tvValorTotal = (TextView) itemView.findViewById(R.id.tvValorTotalCarrinho);
			tvReferencia = (TextView) itemView.findViewById(R.id.tvReferenciaCarrinho);
			
			itemView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Se for a tela de carrinho de compra apenas abre para adicionar novo produto
					if (mContext instanceof PrincipalActivity) {
						// On the main cart screen a tap opens the add-item editor for this item
						// and then sets bloquearCarrinho.
						AppController.openAdicionarItem(mItemPedido, mContext);
						AppController.bloquearCarrinho = true;
					}
					else if (mContext instanceof OrcamentosActivity 
							|| mContext instanceof PedidosDiaActivity
							|| mContext instanceof PedidosPeriodoActivity) {
						
						boolean editando = false; 
						ItemPedido itemEditando = null;
						
						// Matches by product id rather than by item, so an existing line for the
						// same product is edited instead of a second line being added.
						for (ItemPedido it : PedidoController.pedidoAtual.getItens()) {
							if(mItemPedido.getProduto().getId() == it.getProduto().getId()){
								editando = true;
								itemEditando = it;
								break;
							}
						}
						
						// Se editando eh true, ou seja, o cara prestes cadastrar um produto ja existente
						if(editando){
							// For example, if the current order already holds product 7 and this
							// row is product 7, that order item becomes itemAtual; otherwise the
							// else branch adds this row's item to pedidoAtual.
							PedidoController.editandoItem = true;
							PedidoController.itemAtual = itemEditando;
								
							if (mContext instanceof MenuActivity) {
								((MenuActivity) mContext).replace(new AdicionarProdutoFragment());
							}else if(mContext instanceof SequencialActivity){
								((SequencialActivity) mContext).replace(new AdicionarProdutoFragment());
							}else{
								AppController.openAdicionarItem(itemEditando, mContext);
							}
						}else 
							PedidoController.pedidoAtual.addItem(mItemPedido);
						
						// Sent on both the add path and the edit path so listeners reload the
						// items.
						mContext.sendBroadcast(new Intent("ACTION_RELOAD_ITENS"));
					}
					else if (mContext instanceof PedidosPendentesActivity) {
						// Pedidos pendentes nao abrem a edicao do item
					}
					else {
						// Any other host edits this row's item in place through the shared
						// editandoItem and itemAtual values.
						PedidoController.editandoItem = true;
						PedidoController.itemAtual = mItemPedido;
						
						
						if (mContext instanceof MenuActivity) {
							((MenuActivity) mContext).replace(new AdicionarProdutoFragment());
						}else if(mContext instanceof SequencialActivity){
							((SequencialActivity) mContext).replace(new AdicionarProdutoFragment());
						}else{
							AppController.openAdicionarItem(mItemPedido, mContext);
						}
					}
				}
			});
			
			itemView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					
					if (mContext instanceof PrincipalActivity) {
						AlertDialog alertDialog = new AlertDialog.Builder(mContext)
								.setTitle(mContext.getString(R.string.title_alert_aviso))
								.setPositiveButton("Deletar", new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int whichButton)
									{		
										// Removes the item from the adapter's list, then from the
										// order, then saves the order state, and only after that
										// posts the totals event and redraws.
										mList.remove(mItemPedido);
										
										PedidoController.pedidoAtual.removeItem(mItemPedido);
										PedidoController.gravaEstadoAtual();
										
										BusProvider.getInstance().post(new OnRecalcularTotaisEvent());
										notifyDataSetChanged();
									}
								}).setNegativeButton("Editar", new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int whichButton)
									{
										// Unlike the other hosts, the main cart also offers
										// editing from the long press.
										AppController.openAdicionarItem(mItemPedido, mContext);
									}
								}).create();
						
						alertDialog.show();
					}
					else {
						AlertDialog alertDialog = new AlertDialog.Builder(mContext)
								.setTitle(mContext.getResources().getString(R.string.title_alert_aviso))
								.setPositiveButton("Deletar", new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int whichButton)
									{		
										mList.remove(mItemPedido);
										
										PedidoController.pedidoAtual.removeItem(mItemPedido);
										PedidoController.gravaEstadoAtual();
										
										BusProvider.getInstance().post(new OnRecalcularTotaisEvent());
										notifyDataSetChanged();
									}
								}).setNegativeButton("Voltar", null)
								.show();
					}
					
					// Returning true consumes the long press, so the tap handler does not also
					// run.
					return true;
				}
			});
		}
		
		public void bind() {
			// Draws only when the held item has the same id as the list entry at this holder's
			// position; on a mismatch the row stays as hideCleanFields left it.
			if (mItemPedido.getId() == mList.get(getPosition()).getId()) {
			
				if(mItemPedido.validacao().getErro())
				{
					itemView.setBackgroundColor(Color.rgb(183, 141, 141));
					
					tvMensagem.setText(mItemPedido.validacao().getMensagem());
					tvMensagem.setVisibility(View.VISIBLE);
				}
				else
				{
					tvMensagem.setVisibility(View.GONE);
				}
				
				// Runs after the validation check, so when both apply the stock message replaces
				// the validation message; it applies only when getEstoqueValidado() is true.
				if(mItemPedido.getQuantidadeDisponivel() < mItemPedido.getQuantidade() && mItemPedido.getEstoqueValidado())
				{
					itemView.setBackgroundColor(Color.rgb(183, 141, 141));
					
					tvMensagem.setText(mItemPedido.getMensagemValidacao());
					tvMensagem.setVisibility(View.VISIBLE);
				}
				
				Produto produto = mItemPedido.getProduto();
				
				try {
					// Reloads the product from the database before its thumbnail and images are
					// read; a failure is only logged, and the values already held are used.
					DatabaseManager.getHelper().getProdutoDao().refresh(produto);
				} catch (SQLException e) {
					DebugUtil.log(e);
				}
				
				
				// Thumbnail order: the product's miniatura, else the first image flagged as
				// miniatura. Without a thumbnail file the placeholder set by hideCleanFields stays.
				if (produto.getMiniatura() != null && produto.getMiniatura().getPictureMini() != null) {
					File imgFile = new  File(produto.getMiniatura().getPictureMini());
					if(imgFile.exists()) {
						ImageLoader.getInstance().displayImage("file://" + imgFile.getPath(), imgProduto);
					}
				}
				else if (produto.getImagens() != null && produto.getImagens().size() > 0) {
					for (Imagem img : produto.getImagens()) {
						if (img.getIsMiniatura() && img.getPictureMini() != null) {
							File imgFile = new  File(img.getPictureMini());
							if(imgFile.exists()) {
								ImageLoader.getInstance().displayImage("file://" + imgFile.getPath(), imgProduto);
							}
							// Stops at the first image flagged as miniatura even when its file is
							// missing, which leaves the placeholder in place.
							break;
						}
					}
				}
				
				
				// The tax views appear when either tax is positive, and the shown total is IPI
				// plus ST.
				if (mItemPedido.getValorIPI() > 0 || mItemPedido.getValorST() > 0) {
					llImpostos.setVisibility(View.VISIBLE);
					tvIpi.setText(GenericUtils.formatCurrency(mItemPedido.getValorIPI()));
					tvSt.setText(GenericUtils.formatCurrency(mItemPedido.getValorST()));
					tvTotalImpostos.setText(GenericUtils.formatCurrency(mItemPedido.getValorIPI() + mItemPedido.getValorST()));
				}
				else {
					llImpostos.setVisibility(View.GONE);
				}
				
				tvReferencia.setText(mContext.getResources().getString(R.string.referencia, mItemPedido.getProduto().getReferencia()));
				// Line total is unit value times quantity plus ST plus IPI; for example, 10.00 × 3
				// + 2.00 + 1.50 = 33.50.
				tvValorTotal.setText(mContext.getResources().getString(R.string.total_item, GenericUtils.formatCurrency(((mItemPedido.getValor() * mItemPedido.getQuantidade()) + mItemPedido.getValorST() + mItemPedido.getValorIPI()))));
				tvValorUnitario.setText(mContext.getResources().getString(R.string.valor_unitario, GenericUtils.formatCurrency(mItemPedido.getValor())));
				tvQuantidade.setText(mContext.getResources().getString(R.string.quantidade, GenericUtils.formatNumber(mItemPedido.getQuantidade())));
				
				
				tvDescricao.setText(mItemPedido.getProduto().getDescricao());
			}
			
		}
		
		/**
		 * Resets the background, every text and the thumbnail so a recycled row shows nothing of
		 * its previous item before bind runs.
		 */
		public void hideCleanFields() {
			itemView.setBackgroundColor(Color.WHITE);
			
			// Cancels any pending load for this ImageView so an image from the previous item
			// cannot appear after the row is rebound.
			ImageLoader.getInstance().cancelDisplayTask(imgProduto);
			imgProduto.setImageResource(R.drawable.ic_content_picture);
			
			tvMensagem.setVisibility(View.GONE);
			llImpostos.setVisibility(View.GONE);
			
			tvMensagem.setText("");
			tvIpi.setText("");
			tvSt.setText("");
			tvTotalImpostos.setText("");
			
			tvDescricao.setText("");
			tvQuantidade.setText("");
			tvValorUnitario.setText("");
			tvValorTotal.setText("");
			tvReferencia.setText("");
		}
	}
	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = mLayoutInflater.inflate(R.layout.item_pedido_list, parent, false);
		
		// Starts white, the same colour hideCleanFields resets to, and only the error colour in
		// bind changes it.
		v.setBackgroundColor(Color.WHITE);
		
		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		holder.mItemPedido = mList.get(position);
		// The order matters: the item must be set before bind reads it, and clearing first removes
		// whatever the previous item left behind.
		holder.hideCleanFields();
		holder.bind();
	}

	@Override
	public int getItemCount() {
		return mList.size();
	}
	
	public void setCalcularImpostos(boolean calcularImpostos)
	{
		this.calcularImpostos = calcularImpostos;
	}
}
