/*
 * Displays every payment condition in a RecyclerView, loaded once from CondPagController when the
 * view is created, and adds the main menu to the action bar.
 */
package com.jalrolia.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.quarara.jalrolia.R;
import com.jalrolia.adapter.CondicaoPagamentoAdapter;
import com.jalrolia.controllers.CondPagController;

public class CondPagFragment extends SherlockFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept across configuration changes, yet the list is still reloaded in each onCreateView.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_cond_pag, container,
				false);

		RecyclerView mContent = (RecyclerView) view.findViewById(R.id.recyclerView_condPag);
		CondPagController condPagController = new CondPagController();
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
		mContent.setHasFixedSize(true);
		// The adapter gets the controller's full list; nothing here refreshes it afterwards, so
		// changes show only when the view is recreated.
		CondicaoPagamentoAdapter mAdapter = new CondicaoPagamentoAdapter(getActivity(), condPagController.getAllCondPag());
		mContent.setLayoutManager(layoutManager);
		mContent.setAdapter(mAdapter);

		return view;
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The activity's Sherlock menu inflater is used instead of the inflater passed in.
        MenuInflater menuInflater = ((SherlockFragmentActivity)getActivity()).getSupportMenuInflater();
        menuInflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }
}
