package com.jalrolia.activity;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.quarara.jalrolia.R;
import com.jalrolia.fragments.ProdutosTabletFragment;

/**
 * Product lookup of the sequential layout: hosts ProdutosTabletFragment, which adds its own search
 * view to this screen's menu.
 */
public class ConsultarProdutosActivity extends UPActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adicionar_produto);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// After a recreation the fragment manager has already restored the fragment.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.frameLayout_fragmentArea, new ProdutosTabletFragment())
					.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
