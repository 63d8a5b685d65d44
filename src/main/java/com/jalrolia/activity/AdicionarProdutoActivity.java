/*
 * Shows one product-editing fragment on a light action-bar screen. onCreate copies the
 * serializable "produto" extra from the launching intent into the fragment's arguments and swaps
 * the fragment into the frame area. The OK action item does not call the fragment; it sends an
 * "ACTION_ADICIONAR_ITEM" broadcast. The Up button closes the screen.
 */
package com.jalrolia.activity;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.quarara.jalrolia.R;
import com.jalrolia.fragments.AdicionarProdutoFragment;

public class AdicionarProdutoActivity extends UPActivity {
	private SherlockFragment mFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adicionar_produto);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Bundle bundle = new Bundle();
		// The extra is copied even when the intent lacks it, so for a new item the fragment gets a
		// null "produto".
		bundle.putSerializable("produto", getIntent().getSerializableExtra("produto"));
		mFragment = new AdicionarProdutoFragment();
		mFragment.setArguments(bundle);
		replace(mFragment);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
		
	}
	
	
	/**
	 * Also stores the fragment in mFragment, so the field always points to the fragment that was
	 * last committed.
	 */
	private void replace(SherlockFragment fr){
		mFragment = fr;
		getSupportFragmentManager()
		.beginTransaction()
		.replace(R.id.frameLayout_fragmentArea, fr)
		.commit();	
	}
	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragmentActivity#onCreateOptionsMenu(com.actionbarsherlock.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("OK").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Whatever receiver is registered for this action does the actual add; this
				// activity holds no product data of its own.
				sendBroadcast(new Intent("ACTION_ADICIONAR_ITEM"));
				return true;
			}
		});
		return true;
	}
}
