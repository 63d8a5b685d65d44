/*
 * Lets the user set a custom price for the current order item, PedidoController.itemAtual, as a
 * percentage margin over its cost, entered through a seek bar, a margin field or a price field.
 * custo is read once in onCreate and every conversion uses it: setMargem turns a margin into a
 * price, and setPreco turns a price back into a margin. carregaComponentes must run before any
 * view field is used. The Aplicar menu item checks that price and margin agree, stores the price
 * in PrecoController.precoPersonalizado and closes the screen.
 */
package com.jalrolia.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.quarara.jalrolia.R;
import com.jalrolia.controllers.PedidoController;
import com.jalrolia.controllers.PrecoController;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.GenericUtils;

public class PriceChangeActivity extends UPActivity {

	private TextView tvlucroBruto;
	private TextView tvPrecoMedio;
	private TextView tvUltimoPreco;
	private TextView tvCusto;
	private SeekBar seekPreco;

	private EditText edPreco;

	private EditText edMargem;
	/**
	 * Product cost loaded in onCreate; it is the base of every margin and price calculation on
	 * this screen.
	 */
	private Double custo;

	/**
	 * Looks up the views and attaches their listeners; the button listeners read edMargem and
	 * edPreco only when clicked, after those fields have been assigned below.
	 */
	public void carregaComponentes() {

		ImageButton btnSetMargem = (ImageButton) findViewById(R.id.btnAlterarPrecoSetMargem);
		ImageButton btnSetPreco = (ImageButton) findViewById(R.id.btnAlteraPrecoSetPreco);

		btnSetMargem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// An unparsable margin resets the field to 0 instead of showing a warning,
					// unlike the price button.
					PriceChangeActivity.this.setMargem(GenericUtils.parseNumber(edMargem.getText().toString()));
				} catch (Exception e) {
					edMargem.setText(GenericUtils.formatNumber(0.0));
				}
			}
		});

		btnSetPreco.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					PriceChangeActivity.this.setPreco(GenericUtils.parseNumber(edPreco.getText().toString()));
				} catch (Exception e) {
					messageWarning(PriceChangeActivity.this.getStringValue(R.string.validacao_valor_invalido));
				}

			}
		});

		edPreco = (EditText) findViewById(R.id.edAlterarPrecoValor);
		edPreco.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				edPreco.setSelection(edPreco.getText().length());
			}
		});

		// Recomputes the margin from the typed price on each key event; returning false still lets
		// the EditText handle the key, and unparsable text leaves the margin field unchanged.
		edPreco.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				Double valor = 0.0;
				String value = edPreco.getText().toString();
				try {
					valor = GenericUtils.parseNumber(value);
				} catch (Exception e) {
					return false;
				}
				setPreco(valor);

				return false;
			}
		});

		seekPreco = (SeekBar) findViewById(R.id.sbAlteraPrecoMargem);
		// Progress is cleared before the maximum is set, then placed at 50, the centre of 0 to
		// 100, which onCreate maps to a margin of 0.
		seekPreco.setProgress(0);
		seekPreco.setMax(100);
		seekPreco.setProgress(50);

		edMargem = (EditText) findViewById(R.id.edAlterarPrecoMargem);
		edMargem.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				Double valor = 0.0;
				String value = edMargem.getText().toString();
				try {
					valor = GenericUtils.parseNumber(value);
				} catch (Exception e) {
					valor = 0.0;
					return false;
				}
				setMargem(valor);

				return false;
			}
		});

		tvlucroBruto = (TextView) findViewById(R.id.tvAlterarPrecoLucro);

		tvPrecoMedio = (TextView) findViewById(R.id.tvAlterarPrecoPrecoMedio);
		tvUltimoPreco = (TextView) findViewById(R.id.tvAlterarPrecoUltimoPreco);
		tvCusto = (TextView) findViewById(R.id.tvAlterarPrecoCusto);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alterar_preco);
		carregaComponentes();
		// At the starting progress of 50 this gives (50 - 50) * 0.5 = 0, so the screen opens with
		// zero margin.
		Double margem = (double) ((seekPreco.getProgress() - 50) * 0.5f);
		Double atual;
		custo = PedidoController.itemAtual.getProduto().getCusto();
		// atual equals custo here, so the gross profit shown at start is zero.
		atual = PedidoController.itemAtual.getProduto().getCusto();
		tvCusto.setText(GenericUtils.formatCurrency(custo));
		edMargem.setText(GenericUtils.formatNumber(margem));
		tvlucroBruto.setText(GenericUtils.formatCurrency(atual - custo));
		tvPrecoMedio.setText(GenericUtils.formatCurrency(PedidoController.itemAtual.getProduto().getPrecoMedio()));
		tvUltimoPreco.setText(GenericUtils.formatCurrency(PedidoController.itemAtual.getProduto().getUltimoPreco()));
		edPreco.setText(GenericUtils.formatNumber(0.0));

		seekPreco.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int i = seekBar.getProgress();

				// Releasing below the centre snaps back to 50, so a negative margin from the bar
				// does not stay after release.
				if (i < 50) {
					seekBar.setProgress(50);
					i = 50;
				}

				// widens the range so the current position ends up in the middle
				seekBar.setProgress(0);
				// Example: releasing at 80 sets max to 160 with progress 80, so the next drag can
				// reach progress 160, a margin of 110.
				seekBar.setMax(i * 2);
				seekBar.setProgress(i);

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				// A negative progress is replaced by 1 before the margin is derived.
				progress = progress < 0 ? 1 : progress;
				// Here the margin is progress minus 50 without the 0.5 factor used in onCreate;
				// progress 70 gives margin 20, and with cost 10.00 the price is 12.00 and the
				// profit 2.00.
				Double margem = (double) (progress - 50);

				Double atual = (custo * (1 + margem / 100));
				edMargem.setText(GenericUtils.formatNumber(margem));
				tvlucroBruto.setText(GenericUtils.formatCurrency(atual - custo));
				tvPrecoMedio.setText(GenericUtils.formatCurrency(PedidoController.itemAtual.getProduto().getPrecoMedio()));
				edPreco.setText(GenericUtils.formatNumber(atual));
			}
		});

	}

	/**
	 * Returns true only when the price field is within 0.01 of cost times (1 + margin / 100); with
	 * cost 10 and margin 20 the expected price is 12.00, so 12.005 passes and 12.02 shows a
	 * warning. Text that cannot be parsed in either field also returns false.
	 */
	private boolean validacao() {
		boolean r = false;
		Double calculado;
		Double preco;

		try {
			calculado = (custo * (1 + (GenericUtils.parseNumber(edMargem.getText().toString()) / 100)));
			preco = GenericUtils.parseNumber(edPreco.getText().toString());
		} catch (Exception e) {
			messageWarning("Valor Inválido\nPor favor verifique os valores digitados");
			return r;
		}
		if (calculado > preco + 0.01 || calculado < preco - 0.01) {
			messageWarning("Preço incompatível com a margem\npor favor recalcule antes de aplicar");
		} else
			r = true;
		return r;
	}

	public void setMargem(Double margem) {
		Double atual;
		// Example: cost 10 and margin 15 give 10 * 1.15 = 11.50.
		atual = (custo * (1 + (margem / 100)));
		tvlucroBruto.setText(GenericUtils.formatCurrency(atual - custo));
		tvPrecoMedio.setText(GenericUtils.formatCurrency(PedidoController.itemAtual.getProduto().getPrecoMedio()));
		edPreco.setText(GenericUtils.formatNumber(atual));
	}

	public void setPreco(Double preco) {
		// Inverse of setMargem: price 12.50 on cost 10 gives 1250 / 10 - 100 = 25 percent.
		Double margem = ((preco * 100) / custo) - 100;

		edMargem.setText(GenericUtils.formatNumber(margem));
		tvlucroBruto.setText(GenericUtils.formatCurrency(preco - custo));
		tvPrecoMedio.setText(GenericUtils.formatCurrency(PedidoController.itemAtual.getProduto().getPrecoMedio()));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Only one item is added, so it is the one at index 0 in the next line.
		menu.add("Aplicar").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The price is parsed again after validation and handed over through a static
				// field, which code outside this screen reads once it closes.
				if (validacao()) {
					Double d = 0.0;
					String re = edPreco.getText().toString();
					try {
						d = GenericUtils.parseNumber(re);
					} catch (Exception e) {
						messageWarning(PriceChangeActivity.this.getStringValue(R.string.validacao_valor_invalido));
						DebugUtil.log(e);
						return false;
					}
					// Holds the chosen price as a value shared between screens; this activity only
					// writes it.
					PrecoController.precoPersonalizado = d;
					PriceChangeActivity.this.finish();
				}
				return false;
			}
		});

		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// sem implementação
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// sem implementação
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// sem implementação
	}

}
