/*
 * RecyclerView adapter over the caller's list, kept by reference, so the caller must notify it
 * after changing the list. Each holder keeps the SyncStatus it last bound. Its click listener is
 * set once and reads that field only at tap time, so a recycled holder posts the status it
 * currently shows. Any screen registered on BusProvider can receive the event.
 */
package com.jalrolia.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarara.jalrolia.R;
import com.jalrolia.event.OnSyncStatusSelectedEvent;
import com.jalrolia.model.SyncStatus;
import com.jalrolia.utils.BusProvider;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Sync runs with their date, result and message. A tap posts OnSyncStatusSelectedEvent.
 */
public class SyncStatusAdapter extends RecyclerView.Adapter<SyncStatusAdapter.ViewHolder> {
	private List<SyncStatus> mList;
	private LayoutInflater mLayoutInflater;

	/**
	 * Day first, 24-hour time with seconds.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", new Locale("pt", "BR"));

	public SyncStatusAdapter(List<SyncStatus> list, Context context) {
		mList = list;
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = mLayoutInflater.inflate(R.layout.model_sync_status, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// The holder's field must be set before bind, which reads it, and the click listener reads
		// it later.
		holder.mSyncStatus = mList.get(position);
		holder.bind();
	}

	@Override
	public int getItemCount() {
		return mList.size();
	}

	public class ViewHolder extends RecyclerView.ViewHolder {
		SyncStatus mSyncStatus;

		TextView tvData;
		TextView tvStatus;
		TextView tvMensagem;

		public ViewHolder(View itemView) {
			super(itemView);

			tvData     = (TextView) itemView.findViewById(R.id.textView_data);
			tvStatus   = (TextView) itemView.findViewById(R.id.textView_status);
			tvMensagem = (TextView) itemView.findViewById(R.id.textView_mensagem);

			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// mSyncStatus is read when the tap happens, not when the listener is created.
					BusProvider.getInstance().post(new OnSyncStatusSelectedEvent(mSyncStatus));
				}
			});
		}

		public void bind() {
			tvData.setText(mSyncStatus.getDate() != null ? dateFormat.format(mSyncStatus.getDate()) : "");
			// A null success flag shows "Erro", the same as false.
			tvStatus.setText(Boolean.TRUE.equals(mSyncStatus.getIsSuccess()) ? "Sucesso" : "Erro");
			// A null message leaves the view empty.
			tvMensagem.setText(mSyncStatus.getErrorMessage());
		}
	}
}
