package com.jalrolia.activity;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.quarara.jalrolia.R;
import com.jalrolia.fragments.AdicionarProdutoFragment;

/**
 * Host of AdicionarProdutoFragment for a product passed in the "produto" extra. Like
 * AdicionarProdutoActivity, the fragment hides its own buttons here; unlike it, this screen adds
 * no OK item.
 */
public class DetalhesProdutoActivity extends UPActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adicionar_produto);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState == null) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("produto", getIntent().getSerializableExtra("produto"));
			AdicionarProdutoFragment fragment = new AdicionarProdutoFragment();
			fragment.setArguments(bundle);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.frameLayout_fragmentArea, fragment)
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
