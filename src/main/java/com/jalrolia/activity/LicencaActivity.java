/*
 * Reads the stored access key once, in onCreate, and writes it as four labelled lines into a
 * single text view. Nothing reloads it later, so a key changed elsewhere shows only when this
 * screen is created again.
 */
package com.jalrolia.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.quarara.jalrolia.R;
import com.jalrolia.controllers.ChaveAcessoController;
import com.jalrolia.model.ChaveAcesso;

/**
 * Shows the access key: serial, seller, whether it is active and the sync server. Read only.
 */
public class LicencaActivity extends UPActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that the Sherlock action bar used below
		// exists.
		setTheme(R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.licenca);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		TextView tvLicenca = (TextView) findViewById(R.id.textView_licenca);

		// getChaveAcesso returns null when the key cannot be read.
		ChaveAcesso chave = new ChaveAcessoController().getChaveAcesso();
		// A missing key leaves a one-line notice and skips the labelled lines.
		if (chave == null) {
			tvLicenca.setText("Chave de acesso não encontrada");
			return;
		}

		StringBuilder sb = new StringBuilder();
		// Each null part prints as empty so its label still shows; a key with no seller gives
		// "Vendedor: " and a blank.
		sb.append("Serial: ").append(chave.getSerial() != null ? chave.getSerial() : "").append("\n");
		sb.append("Vendedor: ").append(chave.getVendedor() != null && chave.getVendedor().getNome() != null
				? chave.getVendedor().getNome() : "").append("\n");
		// Boolean.TRUE.equals turns a null flag into "Não" instead of failing on unboxing.
		sb.append("Ativo: ").append(Boolean.TRUE.equals(chave.getAtivo()) ? "Sim" : "Não").append("\n");
		sb.append("Servidor: ").append(chave.getUrl() != null ? chave.getUrl() : "");
		tvLicenca.setText(sb.toString());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up closes this screen.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
