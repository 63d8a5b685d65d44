/*
 * Reuses recycled rows, inflating R.layout.item only when none is given, and stores each item as
 * its row's tag.
 */
package com.jalrolia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quarara.jalrolia.R;
import com.jalrolia.model.Municipio;

import java.util.List;

/**
 * Shows each Municipio by name.
 */
public class MunicipioArrayAdapter extends ArrayAdapter<Municipio> {

	public MunicipioArrayAdapter(Context context, List<Municipio> lista) {
		// getView inflates R.layout.item instead of this layout.
		super(context, android.R.layout.simple_list_item_1, lista);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		Municipio municipio = getItem(position);

		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The cast to TextView below requires the root of R.layout.item to be a TextView.
			rowView = inflater.inflate(R.layout.item, parent, false);
		}

		((TextView) rowView).setText(municipio.getNome());
		// The tag holds the Municipio, so click handlers read it from the row view.
		rowView.setTag(municipio);

		return rowView;
	}
}
