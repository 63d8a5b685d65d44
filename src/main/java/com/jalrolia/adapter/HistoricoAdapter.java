/*
 * Lists past order items for a product history, and each row shows the order date, quantity, unit
 * price and line total. onBindViewHolder hands the ViewHolder its ItemPedido, and bind formats all
 * four fields through string resources and GenericUtils.
 */
package com.jalrolia.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarara.jalrolia.R;
import com.jalrolia.model.ItemPedido;
import com.jalrolia.utils.GenericUtils;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class HistoricoAdapter extends RecyclerView.Adapter<HistoricoAdapter.ViewHolder> {
    private List<ItemPedido> mList;
    private Context mContext;
    private LayoutInflater mLayoutInflater;

    /**
     * One pt-BR day/month/year formatter is shared by all rows of this adapter.
     */
    private SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", new Locale("pt", "BR"));

    public HistoricoAdapter(Context context, List<ItemPedido> list) {
        mContext = context;
        mList    = list;

        mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.historico_item_list, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mItemPedido = mList.get(position);
        holder.bind();
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ItemPedido mItemPedido;
        TextView tvData;
        TextView tvQtde;
        TextView tvValor;
        TextView tvValorTotal;

        public ViewHolder(View itemView) {
            super(itemView);

            tvData = (TextView) itemView.findViewById(R.id.tvHistoricoItemData);
            tvQtde = (TextView) itemView.findViewById(R.id.tvHistoricoItemQtde);
            tvValor = (TextView) itemView.findViewById(R.id.tvHistoricoItemValor);
            tvValorTotal = (TextView) itemView.findViewById(R.id.tvHistoricoItemTotal);
        }

        public void bind() {
            // An order without a date shows a fixed placeholder instead of a formatted date.
            tvData.setText(mItemPedido.getPedido().getData() == null ? "xx.xx.xxxx" : format.format(mItemPedido.getPedido().getData()));
            tvQtde.setText(mContext.getResources().getString(R.string.qtd, GenericUtils.formatNumber(mItemPedido.getQuantidade())));
            tvValor.setText(mContext.getResources().getString(R.string.unit, GenericUtils.formatCurrency(mItemPedido.getValor())));

            // The total is computed rather than stored: a unit value of 2.5 with quantity 4 gives
            // 10.0, which then goes through formatCurrency.
            double total = mItemPedido.getValor() * mItemPedido.getQuantidade();
            tvValorTotal.setText(mContext.getResources().getString(R.string.total_param, GenericUtils.formatCurrency(total)));
        }
    }
}
