/*
 * Lets the user set a discount on the current order item (PedidoController.itemAtual) through
 * three linked fields: percentage, discount amount and final price, plus a seek bar. Editing any
 * one recomputes the other two from the table price. The starting price is read from
 * PrecoController.precoPersonalizado, and Apply writes the final price back there only if it is
 * not below the item's minimum price. itemAtual must be set before this activity starts.
 */
package com.jalrolia.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.quarara.jalrolia.R;
import com.jalrolia.componentes.CurrencyEditText;
import com.jalrolia.controllers.ChaveAcessoController;
import com.jalrolia.controllers.PedidoController;
import com.jalrolia.controllers.PrecoController;
import com.jalrolia.model.ChaveAcesso;
import com.jalrolia.utils.GenericUtils;

public class ConcederDescontoActivity extends UPActivity {

    private TextView tvValorTabela, tvValorMinimo, tvDescontoMaximo;
    private SeekBar seekDesconto;
    private CurrencyEditText edPercentual, edValor, edValorAtual;
    /**
     * valorTabela is the base for every percentage and amount; valorAtual is the final price being
     * edited and the value Apply stores.
     */
    private Double valorMinimo, valorTabela, descontoMaximo, valorAtual;
    /**
     * Read from the isPromocao intent extra; it decides whether the access key can block
     * discounts.
     */
    Boolean isPromocao;

    public void carregaComponentes(){

        tvValorTabela = (TextView) findViewById(R.id.tvConcederDescontoTabela);
        tvValorMinimo = (TextView) findViewById(R.id.tvPrecoMinimo);
        tvDescontoMaximo = (TextView) findViewById(R.id.tvDescontoMaximo);

        edPercentual = (CurrencyEditText) findViewById(R.id.edConcederDescontoPercentual);
        edValorAtual = (CurrencyEditText) findViewById(R.id.edConcederDescontoPrecoAtual);

        seekDesconto = (SeekBar) findViewById(R.id.sbConcederDescontoPercentual);
        // Resetting to 0 before changing the max lets progress 50 land at the centre of a 0–99
        // range. The listener is not yet attached, so these calls recompute nothing.
        seekDesconto.setProgress(0);
        seekDesconto.setMax(99);
        seekDesconto.setProgress(50);
        edValor = (CurrencyEditText) findViewById(R.id.edConcederDescontoValor);

        edPercentual.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the focused field reacts. The setters write into the other fields, and
                // without this check those writes would trigger their watchers and recompute in a
                // loop.
                if (edPercentual.isFocused()) {
                    Double valor;
                    String value = edPercentual.getText().toString();
                    try {
                        valor = GenericUtils.parseNumber(value);
                    } catch (Exception e) {
                        // Unparseable or empty text counts as 0.
                        valor = 0D;
                    }
                    setPercentual(valor);
                }
            }
        });

        edValorAtual.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (edValorAtual.isFocused()) {
                    Double valor;
                    String value = edValorAtual.getText().toString();
                    try {
                        valor = GenericUtils.parseNumber(value);
                    } catch (Exception e) {
                        valor = 0D;
                    }
                    setValorAtual(valor);
                }
            }
        });

        edValor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (edValor.isFocused()) {
                    Double valor;
                    String value = edValor.getText().toString();
                    try {
                        valor = GenericUtils.parseNumber(value);
                    } catch (Exception e) {
                        valor = 0D;
                    }
                    setValor(valor);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Sherlock_Light);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conceder_desconto);

        carregaComponentes();
        this.isPromocao = getIntent().getBooleanExtra("isPromocao", false);

        // With the thumb at 50, this gives (50 - 50) * 0.5 = 0% at start.
        Double percentual = (double) ((seekDesconto.getProgress() - 50) * 0.5f);

        this.valorTabela = PedidoController.itemAtual.getProduto().getPrecoBase().getPrecoByItem(PedidoController.itemAtual);
        this.valorMinimo = GenericUtils.round(PedidoController.itemAtual.getProduto().getPrecoMinimo(PedidoController.itemAtual));
        ChaveAcessoController chaveAcessoController = new ChaveAcessoController();
        ChaveAcesso chave = chaveAcessoController.getChaveAcesso();
        // A promotional item gets a maximum discount of 0 when the access key blocks promotional
        // discounts. The value is only shown and used in the warning text.
        if(this.isPromocao && chave.getBloquearDescontoPromocao()){
            this.descontoMaximo = 0.0;
        }else {
            this.descontoMaximo = PedidoController.itemAtual.getProduto().getTaxaDescontoMaximo(PedidoController.itemAtual);
        }
        // The price carried in from the caller becomes the starting final price.
        this.valorAtual = PrecoController.precoPersonalizado;

        // For promotions, the label is prefixed with the quantity and unit symbol.
        tvValorTabela.setText((isPromocao ? "Promoção " + PedidoController.itemAtual.getQuantidade() + " " + PedidoController.itemAtual.getProduto().getUnidadeMedida().getSigla() + " " : "") + GenericUtils.formatCurrency(valorTabela).replace(",", "."));
        tvValorMinimo.setText(GenericUtils.formatCurrency(valorMinimo));

        if(isPromocao && chave.getBloquearDescontoPromocao()){
            tvDescontoMaximo.setText("Promoção não permite desconto");
        }else {
            tvDescontoMaximo.setText(GenericUtils.formatNumber(descontoMaximo) + "%");
        }
        edValorAtual.setText(GenericUtils.formatNumber(valorAtual));
        edPercentual.setText(GenericUtils.formatNumber(percentual));
        edValor.setText(GenericUtils.formatNumber(0.0));

        // Recomputes the amount and percentage from the starting price, replacing the placeholder
        // values written just above.
        setValorAtual(valorAtual);

        seekDesconto.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (progress < 0) progress = 1;
                // Each step from the centre is one percent: progress 60 gives a 10% discount,
                // progress 40 gives a 10% increase.
                Double percentual = (double) (progress - 50);
                edPercentual.setText(GenericUtils.formatCurrency(percentual));
                setPercentual(percentual);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress below 50 would mean a negative discount; clamp it and widen the range
                int i = seekBar.getProgress();
                if (i < 50){
                    seekBar.setProgress(50);
                    i = 50;
                }
                // Each setProgress call also runs onProgressChanged, so the final setProgress(i)
                // is what leaves the fields matching the thumb. The new max of 149 allows up to
                // 99% discount.
                seekBar.setProgress(0);
                seekBar.setMax(149);
                seekBar.setProgress(i);
            }
        });
    }

    /**
     * Fails, with a warning, only when the final price is below the minimum price. The message
     * names the promotion when the access key blocks promotional discounts.
     */
    private boolean validacao(){

        boolean valido = true;
        if(this.valorAtual < this.valorMinimo){
            ChaveAcessoController chaveAcessoController = new ChaveAcessoController();
            ChaveAcesso chave = chaveAcessoController.getChaveAcesso();
            if(this.isPromocao && chave.getBloquearDescontoPromocao())
               messageWarning("Valor mínimo é de " + GenericUtils.formatCurrency(valorMinimo) + " porque este produto já está em promoção");
            else
               messageWarning("Valor mínimo é de " + GenericUtils.formatCurrency(valorMinimo) + " referente a " + descontoMaximo + "% de desconto");
            valido = false;
        }
        return valido;
    }

    /**
     * Example: table price 200 at 10% gives a discount of 20 and a final price of 180. The final
     * price is passed through trunca, unlike in setValorAtual.
     */
    public void setPercentual(Double percentual){

        Double desconto = this.valorTabela * (percentual / 100);
        this.edValor.setText(GenericUtils.formatNumber(desconto));
        this.valorAtual = trunca(this.valorTabela - desconto, GenericUtils.NUMERO_CASAS_DECIMAIS);
        this.edValorAtual.setText(GenericUtils.formatNumber(this.valorAtual));

    }

    /**
     * Example: table price 200 and final price 150 give a discount of 50 and 25%. A table price of
     * 0 makes the percentage NaN or Infinity rather than throwing.
     */
    public void setValorAtual(Double valor){

        Double desconto = this.valorTabela - valor;
        Double percentual = (desconto * 100) / this.valorTabela;

        this.edValor.setText(GenericUtils.formatNumber(desconto));
        this.valorAtual = valor;
        this.edPercentual.setText(GenericUtils.formatNumber(percentual));

    }

    /**
     * Formats the value with the given number of decimals in the default locale, then swaps a
     * decimal comma for a point so Double.parseDouble accepts it. Formatting rounds, so 12.345 at
     * two places becomes 12.35.
     */
    public Double trunca(Double valor, Integer decimal){

        String numero = String.format("%5."+decimal.toString()+"f", valor);

        return Double.parseDouble(numero.replace(",", "."));
    }

    /**
     * Example: table price 200 and a discount of 30 give 15% and a final price of 170.
     */
    public void setValor(Double desconto){

        Double percentual = (desconto * 100  / this.valorTabela);
        this.valorAtual = trunca(this.valorTabela - desconto, GenericUtils.NUMERO_CASAS_DECIMAIS);
        this.edPercentual.setText(GenericUtils.formatNumber(percentual));
        this.edValorAtual.setText(GenericUtils.formatNumber(this.valorAtual));

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        menu.add("Aplicar").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only a valid price is published to PrecoController.precoPersonalizado. Returning
                // false either way lets the menu continue its default handling.
                if(validacao()){
                    PrecoController.precoPersonalizado = valorAtual;
                    fechaTeclado();
                    finish();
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

    /**
     * This screen adds no tabs, so the tab callbacks are empty.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

}
