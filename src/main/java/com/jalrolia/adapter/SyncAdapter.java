/*
 * Starts empty; callers add SyncService steps. Each getView reads the step's current
 * ProgressStatus, so redrawing the list shows the latest progress. All three views are set on
 * every bind, so a recycled row keeps nothing from another step.
 */
package com.jalrolia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarara.jalrolia.R;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.web.SyncService;

/**
 * One row per running sync step: its label, last status text and progress.
 */
public class SyncAdapter extends ArrayAdapter<SyncService> {

	public SyncAdapter(Context context) {
		// No initial list; steps are added later through ArrayAdapter.add.
		super(context, R.layout.item_sync);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		SyncService sync = getItem(position);

		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.item_sync, parent, false);
		}

		TextView tvLabel = (TextView) rowView.findViewById(R.id.textView_label);
		TextView tvStatus = (TextView) rowView.findViewById(R.id.textView_status);
		ProgressBar pbSync = (ProgressBar) rowView.findViewById(R.id.progressBar_sync);

		tvLabel.setText(sync.getLabel());

		// The step has no status until its first progress report.
		ProgressStatus status = sync.getProgressStatus();
		if (status != null) {
			// The percentage follows the status text in brackets: text "X" at 40 gives "X (40%)".
			// The bar takes max and progresso as they are.
			tvStatus.setText(status.getStatus() + " (" + status.getPencent() + "%)");
			pbSync.setMax(status.getMax());
			pbSync.setProgress(status.getProgresso());
		} else {
			// Reset explicitly because a recycled row may still show another step's values.
			tvStatus.setText("");
			pbSync.setMax(100);
			pbSync.setProgress(0);
		}
		rowView.setTag(sync);

		return rowView;
	}
}
