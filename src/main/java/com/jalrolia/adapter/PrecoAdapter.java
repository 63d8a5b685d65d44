/*
 * Shows prices in a RecyclerView, one row per Preco with its table description and a formatted
 * price, optionally followed by its formula in parentheses. The selected price lives in static
 * fields on PrecoController. A click greys the tapped row, whitens the row recorded before, stores
 * the new price and view, and posts an OnPrecoSelectedEvent on the bus. Binding reads the same
 * static state, so a recycled row gets the grey highlight back whenever it shows the selected
 * price. When an ItemPedido is set, price and formula are computed for that item instead of using
 * the plain final price.
 */
package com.jalrolia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarara.jalrolia.R;
import com.jalrolia.controllers.PrecoController;
import com.jalrolia.event.OnPrecoSelectedEvent;
import com.jalrolia.model.ItemPedido;
import com.jalrolia.model.Preco;
import com.jalrolia.utils.BusProvider;
import com.jalrolia.utils.GenericUtils;

import java.util.List;

public class PrecoAdapter extends RecyclerView.Adapter<PrecoAdapter.ViewHolder> {

    /**
     * Held by reference as passed in; onBindViewHolder and getItemCount read it directly.
     */
    private List<Preco> mList;
    private LayoutInflater mLayoutInflater;
    /**
     * Null means rows show the plain final price. The setter only assigns the field, so rows
     * already on screen keep their old text until they are bound again.
     */
    private ItemPedido mItemPedido;

    public PrecoAdapter(Context context, List<Preco> precoList) {
        mList = precoList;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Assigned by onBindViewHolder before bind(). The click listener reads it at click time,
         * so it always refers to the price last bound into this holder.
         */
        public Preco mPreco;
        private TextView tvTabela, tvPreco;

        public ViewHolder(final View itemView) {
            super(itemView);
            tvTabela = itemView.findViewById(R.id.tvTabela);
            tvPreco = itemView.findViewById(R.id.tvPreco);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row recorded as selected is reset to white before this one is marked, so
                    // at most one tracked view stays grey.
                    if (PrecoController.selectedPrecoView != null)
                        PrecoController.selectedPrecoView.setBackgroundColor(Color.WHITE);

                    // Same grey as in bind(); both places must use the same colour or a rebound
                    // selected row would look different from a clicked one.
                    itemView.setBackgroundColor(Color.rgb(227, 227, 227));

                    // Both static fields are updated before the event is posted, so subscribers
                    // see PrecoController already pointing at the new price.
                    PrecoController.precoAtual = mPreco;
                    PrecoController.selectedPrecoView = itemView;

                    BusProvider.getInstance().post(new OnPrecoSelectedEvent(mPreco));
                }
            });
        }

        @SuppressLint("SetTextI18n")
        public void bind() {
            // With no selected price the background is left untouched, so it keeps whatever colour
            // the view had before.
            if (PrecoController.precoAtual != null) {
                // On a match this view is recorded as selectedPrecoView again, so the next click
                // whitens the row now on screen rather than an older view.
                if (PrecoController.precoAtual.getId() == mPreco.getId()) {
                    itemView.setBackgroundColor(Color.rgb(227, 227, 227));
                    PrecoController.selectedPrecoView = itemView;
                } else
                    itemView.setBackgroundColor(Color.WHITE);
            }

            tvTabela.setText(mPreco.getTabelaPreco().getDescricao());

            // A non-empty formula is appended after two spaces in parentheses; an empty one shows
            // the formatted price alone.
            if (getItemPedido() == null) {
                String formula = mPreco.getFormula();

                if (formula.length() > 0)
                    tvPreco.setText(GenericUtils.formatCurrency(mPreco.getPrecoFinal()) + "  (" + formula + ")");
                else
                    tvPreco.setText(GenericUtils.formatCurrency(mPreco.getPrecoFinal()));
            } else {
                // With an item set, both the formula and the price come from the item-aware
                // overloads, so the two parts of the text stay consistent.
                String formula = mPreco.getFormula(getItemPedido());

                if (formula.length() > 0)
                    tvPreco.setText(GenericUtils.formatCurrency(mPreco.getPrecoByItem(getItemPedido())) + "  (" + formula + ")");
                else
                    tvPreco.setText(GenericUtils.formatCurrency(mPreco.getPrecoByItem(getItemPedido())));
            }

            tvPreco.setTextSize(15);
            tvTabela.setTextSize(15);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.preco_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mPreco = mList.get(position);
        holder.bind();
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public ItemPedido getItemPedido() {
        return mItemPedido;
    }

    public void setItemPedido(ItemPedido mItemPedido) {
        this.mItemPedido = mItemPedido;
    }
}
