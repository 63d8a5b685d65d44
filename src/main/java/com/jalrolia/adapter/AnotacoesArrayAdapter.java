/*
 * Shows each note's content as one text row in a list, reusing recycled rows and tagging each row
 * with its Anotacao.
 */
package com.jalrolia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quarara.jalrolia.R;
import com.jalrolia.model.Anotacao;

import java.util.List;

public class AnotacoesArrayAdapter extends ArrayAdapter<Anotacao> {

	public AnotacoesArrayAdapter(Context context, List<Anotacao> lista) {
		super(context, android.R.layout.simple_list_item_1, lista);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		
		Anotacao anotacao = this.getItem(position);
		
	    if (rowView == null) {
	        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        rowView = inflater.inflate(R.layout.item, parent, false);
	    }

	    // The whole inflated row is cast to TextView, so the root of R.layout.item must be a
	    // TextView.
	    TextView tv = (TextView) rowView;
	    tv.setText(anotacao.getConteudo());
	    // The tag lets click handlers get the note back from the row.
	    rowView.setTag(anotacao);

	    return rowView;
	}
}
