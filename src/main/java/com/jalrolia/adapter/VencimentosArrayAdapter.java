/*
 * Starts empty; callers add the Vencimento items. Recycled rows are reused, each row shows its
 * three values separated by two spaces, and each row carries its Vencimento as its tag for click
 * handlers.
 */
package com.jalrolia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quarara.jalrolia.R;
import com.jalrolia.model.Vencimento;
import com.jalrolia.utils.GenericUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shows each Vencimento as its document, due date and amount on one row.
 */
public class VencimentosArrayAdapter extends ArrayAdapter<Vencimento> {

	/**
	 * Date only, day first, with no time.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", new Locale("pt", "BR"));

	public VencimentosArrayAdapter(Context context) {
		// getView inflates R.layout.item instead of this layout.
		super(context, android.R.layout.simple_list_item_1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		Vencimento vencimento = getItem(position);

		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The TextView cast below requires the root of R.layout.item to be a TextView.
			rowView = inflater.inflate(R.layout.item, parent, false);
		}

		// Due date and amount are required by Vencimento.validacao; the document may be empty.
		String documento = vencimento.getDocumento() != null ? vencimento.getDocumento() : "";
		((TextView) rowView).setText(documento + "  " + dateFormat.format(vencimento.getDataVencimento())
				+ "  " + GenericUtils.formatCurrency(vencimento.getValor()));
		// With no document the row starts with the two spaces before the date.
		rowView.setTag(vencimento);

		return rowView;
	}
}
