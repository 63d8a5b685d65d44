/*
 * Lists orders as summary cards showing the number, date, total, payment condition, an optional
 * message and, on request, the client. A tap posts OnPedidoSelectedEvent with false, and a long
 * press posts it with true, leaving the reaction to bus subscribers. The isShowClient flag,
 * changed through setShowClient, is read in bind, so it affects rows only as they are bound.
 * Orders with no items are drawn on a reddish background to set them apart from the white ones.
 */
package com.jalrolia.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarara.jalrolia.R;
import com.jalrolia.controllers.AppController;
import com.jalrolia.event.OnPedidoSelectedEvent;
import com.jalrolia.model.Pedido;
import com.jalrolia.utils.BusProvider;
import com.jalrolia.utils.GenericUtils;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class PedidoAdapter extends RecyclerView.Adapter<PedidoAdapter.ViewHolder>  {
    private List<Pedido> mList;
    private LayoutInflater mLayoutInflater;
    private Context mContext;

    /**
     * Read during bind; after setShowClient, rows already on screen keep their old state until
     * they are rebound.
     */
    private boolean isShowClient = false;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", new Locale("pt", "BR"));

    public PedidoAdapter(Context context, List<Pedido> list) {
        mContext = context;
        mList    = list;

        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.resumo_pedido, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mPedido = mList.get(position);
        holder.bind();
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set by onBindViewHolder; the listeners read it at event time, so they post the order the
         * row currently shows.
         */
        Pedido mPedido;

        TextView tvNumeroPedido;
        TextView tvTotal;
        TextView tvLabelTotal;
        TextView tvCondPag;
        TextView tvData;
        TextView tvCliente;

        TextView tvMensagem;
        LinearLayout llMensagem;

        public ViewHolder(View itemView) {
            super(itemView);

            tvNumeroPedido  = (TextView) itemView.findViewById(R.id.tvResumoNumeroPedido);
            tvTotal         = (TextView) itemView.findViewById(R.id.tvResumoTotalPedido);
            tvLabelTotal    = (TextView) itemView.findViewById(R.id.tvLabelResumoTotalPedido);
            tvCondPag       = (TextView) itemView.findViewById(R.id.tvResumoCondPag);
            tvData          = (TextView) itemView.findViewById(R.id.tvResumoDataPedido);
            tvCliente       = (TextView) itemView.findViewById(R.id.textView_cliente);

            tvMensagem      = (TextView) itemView.findViewById(R.id.tvMensagem);
            llMensagem      = (LinearLayout) itemView.findViewById(R.id.linealLayout_mensagem);

            itemView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    BusProvider.getInstance().post(new OnPedidoSelectedEvent(mPedido, false));
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    BusProvider.getInstance().post(new OnPedidoSelectedEvent(mPedido, true));

                    // Returning true consumes the long press, so the click listener does not fire.
                    return true;
                }
            });
        }

        public void bind(){
            if(isShowClient) {
                tvCliente.setVisibility(View.VISIBLE);
                // Client name and trade name appear on two lines; the order must have a client
                // whenever this flag is on.
                tvCliente.setText(String.valueOf(mPedido.getCliente().getNome() + "\n" + mPedido.getCliente().getNomeFantasia()));
            } else {
                tvCliente.setVisibility(View.GONE);
            }

            // A null or empty message hides the whole message block, not just its text.
            if(mPedido.getMensagem() != null && mPedido.getMensagem().length() > 0) {
                tvMensagem.setText(mPedido.getMensagem());
                llMensagem.setVisibility(View.VISIBLE);
            } else {
                llMensagem.setVisibility(View.GONE);
            }

            if(mPedido.getData() != null){
                tvData.setText(mContext.getResources().getString(R.string.data, dateFormat.format(mPedido.getData())));
            } else {
                // Orders without a date get a fixed placeholder instead of the data string
                // resource.
                tvData.setText("Data: xx/xx/xxxx");
            }

            tvNumeroPedido.setText(mContext.getResources().getString(R.string.pedido_numero, String.valueOf(mPedido.getNumero())));
            tvTotal.setText(GenericUtils.formatCurrency(mPedido.getValorTotal()));
            // bind expects every order to have a payment condition, since its description is read
            // without a null check.
            tvCondPag.setText(mContext.getResources().getString(R.string.condicao_de_pagamento, mPedido.getCondPag().getDescricao()));

            // Sizes come from AppController and are set again on every bind, so recycled rows
            // match new ones.
            tvCondPag.setTextSize(AppController.FONT_SIZE_TEXT);
            tvTotal.setTextSize(AppController.FONT_SIZE_TEXT);
            tvLabelTotal.setTextSize(AppController.FONT_SIZE_TEXT);
            tvNumeroPedido.setTextSize(AppController.FONT_SIZE_HEADER1);
            tvData.setTextSize(AppController.FONT_SIZE_HEADER1);
            tvCliente.setTextSize(AppController.FONT_SIZE_HEADER1);

            // An empty item list marks the order with a reddish background; any other order is set
            // to white, which also clears that shade from a recycled view.
            if (mPedido.getItens().size() == 0) {
                itemView.setBackgroundColor(Color.rgb(183, 141, 141));
            } else {
                itemView.setBackgroundColor(Color.WHITE);
            }
        }
    }

    /**
     * Call this before the list is shown, or follow it with notifyDataSetChanged, for the change
     * to reach rows already bound.
     */
    public void setShowClient(boolean showClient) {
        this.isShowClient = showClient;
    }
}
