/*
 * Passes a page position through a background step and, back on the main thread, selects that page
 * on the detail activity and hides its indeterminate progress indicator.
 */
package com.jalrolia.utils;

import android.os.AsyncTask;

import com.jalrolia.activity.ProdutoDetalhesActivity;

public class PageTask extends AsyncTask<Integer, String, Integer> {

	private ProdutoDetalhesActivity act;

	public PageTask(ProdutoDetalhesActivity act) {
		this.act = act;

	}

	@Override
	protected Integer doInBackground(Integer... params) {
		return params[0];

	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Integer position) {
		// Nothing happens when the task was built without an activity.
		if (act != null) {
			act.selectPage(position);
			act.setSupportProgressBarIndeterminateVisibility(false);

		}

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(String... values) {
	}

}
