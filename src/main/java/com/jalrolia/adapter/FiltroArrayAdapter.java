/*
 * Shows ProdutoFiltro entries as single text rows. Each row's text is the filter's name, and its
 * tag is the filter object itself, so a click handler can read the filter back from the view.
 */
package com.jalrolia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quarara.jalrolia.R;
import com.jalrolia.model.ProdutoFiltro;

public class FiltroArrayAdapter extends ArrayAdapter<ProdutoFiltro> {

    public FiltroArrayAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ProdutoFiltro mPF = getItem(position);

        if(rowView == null){
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The root of R.layout.item is cast straight to TextView, so it must be one; the
            // simple_list_item_1 layout given to super is not used for these rows.
            rowView = inflater.inflate(R.layout.item, parent, false);
        }

        ((TextView)rowView).setText(mPF.getNome());
        rowView.setTag(mPF);

        return rowView;
    }
}
