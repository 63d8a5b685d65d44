/*
 * Shows the most recent sync status records in a list and lets the user read the exception text of
 * a selected record. onCreate queries at most 60 SyncStatus rows, newest first by "date", and
 * passes them to SyncStatusAdapter. An Otto @Subscribe handler receives OnSyncStatusSelectedEvent,
 * fills the exception panel and swaps it in for the list, and the OK button swaps the list back.
 */
package com.jalrolia.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarara.jalrolia.R;
import com.jalrolia.adapter.SyncStatusAdapter;
import com.jalrolia.database.DatabaseManager;
import com.jalrolia.event.OnSyncStatusSelectedEvent;
import com.jalrolia.model.SyncStatus;
import com.jalrolia.utils.DebugUtil;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SyncStatusActivity extends UPActivity implements View.OnClickListener {

    private RecyclerView mRecyclerView;
    private LinearLayout mLayoutException;
    private TextView mTvException;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Sherlock_Light);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_status);

        Button mButtonOk = (Button) findViewById(R.id.button_ok);
        mButtonOk.setOnClickListener(this);

        mLayoutException = (LinearLayout) findViewById(R.id.linearLayout_exception);
        mTvException = (TextView) findViewById(R.id.textView_exception);

        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView_sync_status);

        mRecyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager mLayoutManager;

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        List<SyncStatus> mList = new ArrayList<SyncStatus>();

        try {
            // Sorts descending by the "date" column and caps the result at 60 rows. If the query
            // throws SQLException, it is logged and the list stays empty, so the adapter shows no
            // rows.
            mList.addAll(DatabaseManager.getHelper().getSyncStatusDao().queryBuilder()
                    .orderBy("date", false)
                    .limit(60L).query());
        } catch (SQLException e) {
            DebugUtil.log(e);
        }

        SyncStatusAdapter mAdapter = new SyncStatusAdapter(mList, this);

        mRecyclerView.setAdapter(mAdapter);
    }

    @Subscribe
    public void onSyncStatusSelected(OnSyncStatusSelectedEvent event) {
        // Fills the panel with the selected record's exception message before hiding the list.
        mTvException.setText(event.getSyncStatus().getExceptionMessage());
        showException();
    }

    private void showException() {
        mRecyclerView.setVisibility(View.GONE);
        mLayoutException.setVisibility(View.VISIBLE);
    }
    private void dismissException() {
        mRecyclerView.setVisibility(View.VISIBLE);
        mLayoutException.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Only the OK button is handled; clicks from any other view id are ignored.
        switch (v.getId()) {
            case R.id.button_ok:
                dismissException();
                break;
            default:
                break;
        }
    }
}
