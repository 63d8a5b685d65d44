/*
 * Backs a spinner of Preco entries, using the preco_list row layout for both the closed view and
 * the drop-down. getView and getDropDownView each reuse convertView with a ViewHolder kept in its
 * tag and hand off to setProperties, which writes the price text and the table description. Price
 * text follows one rule, repeated in changeValueCurrentItem. With no ItemPedido set it shows the
 * final price, otherwise the price and formula computed for that item, and a non-empty formula is
 * appended after two spaces in parentheses.
 */
package com.jalrolia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quarara.jalrolia.R;
import com.jalrolia.model.ItemPedido;
import com.jalrolia.model.Preco;
import com.jalrolia.utils.GenericUtils;

import java.util.List;

public class PrecoSpinnerAdapter extends ArrayAdapter<Preco> {

    /**
     * Same list instance that is handed to the ArrayAdapter constructor; getItem reads positions
     * from it.
     */
    private List<Preco> mList;
    private LayoutInflater mLayoutInflater;
    /**
     * Null selects the plain final price; the setter does not redraw existing views.
     */
    private ItemPedido mItemPedido;

    public PrecoSpinnerAdapter(Context context, int resource, List<Preco> objects) {
        super(context, resource, objects);
        this.mList = objects;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new row is inflated once and its two TextViews are cached in the tag; a recycled row
        // takes its holder from the tag, skipping findViewById.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.preco_list, parent, false);

            holder = new ViewHolder();
            holder.tvPreco = convertView.findViewById(R.id.tvPreco);
            holder.tvTabela = convertView.findViewById(R.id.tvTabela);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        setProperties(holder, position);

        return convertView;
    }

    /**
     * Mirrors getView, so the drop-down rows look the same as the closed spinner.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.preco_list, parent, false);

            holder = new ViewHolder();
            holder.tvPreco = convertView.findViewById(R.id.tvPreco);
            holder.tvTabela = convertView.findViewById(R.id.tvTabela);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        setProperties(holder, position);

        return convertView;
    }

    @Override
    public Preco getItem(int position) {
        return mList.get(position);
    }

    /**
     * Fills both text fields for one position; called by getView and getDropDownView on every
     * bind, new or recycled.
     */
    private void setProperties(ViewHolder holder, int position) {
        Preco preco = getItem(position);

        if (getItemPedido() == null) {
            String formula = preco.getFormula();

            if (formula.length() > 0)
                holder.tvPreco.setText(GenericUtils.formatCurrency(preco.getPrecoFinal()) + "  (" + formula + ")");
            else
                holder.tvPreco.setText(GenericUtils.formatCurrency(preco.getPrecoFinal()));
        } else {
            String formula = preco.getFormula(this.getItemPedido());

            if (formula.length() > 0)
                holder.tvPreco.setText(GenericUtils.formatCurrency(preco.getPrecoByItem(getItemPedido())) + "  (" + formula + ")");
            else
                holder.tvPreco.setText(GenericUtils.formatCurrency(preco.getPrecoByItem(getItemPedido())));
        }

        holder.tvTabela.setText(preco.getTabelaPreco().getDescricao());
    }

    /**
     * Writes the same price text as setProperties into any TextView the caller passes in, so a
     * shown price can be refreshed without rebinding; the two copies of the rule must be changed
     * together.
     */
    public void changeValueCurrentItem(TextView tvPreco, Preco preco) {
        if (getItemPedido() == null) {
            String formula = preco.getFormula();

            if (formula.length() > 0)
                tvPreco.setText(GenericUtils.formatCurrency(preco.getPrecoFinal()) + "  (" + formula + ")");
            else
                tvPreco.setText(GenericUtils.formatCurrency(preco.getPrecoFinal()));
        } else {
            String formula = preco.getFormula(this.getItemPedido());

            if (formula.length() > 0)
                tvPreco.setText(GenericUtils.formatCurrency(preco.getPrecoByItem(getItemPedido())) + "  (" + formula + ")");
            else
                tvPreco.setText(GenericUtils.formatCurrency(preco.getPrecoByItem(getItemPedido())));
        }
    }

    public ItemPedido getItemPedido() {
        return mItemPedido;
    }

    /**
     * Only assigns the field; existing views show old text until they are redrawn or passed to
     * changeValueCurrentItem.
     */
    public void setItemPedido(ItemPedido mItemPedido) {
        this.mItemPedido = mItemPedido;
    }

    /**
     * Static, so it holds no reference to the adapter; instances are stored with View.setTag.
     */
    public static class ViewHolder {
        TextView tvPreco;
        TextView tvTabela;
    }
}
