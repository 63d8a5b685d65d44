/*
 * Drives the order-closing screen for the one shared order held in PedidoController.pedidoAtual.
 * onCreate fills the spinners, radio buttons and discount fields from that order, and each spinner
 * listener writes the user's choice straight back into it. The discount is held twice, as an
 * amount in desconto and as a percentage in taxaDesconto, and each edit recomputes one from the
 * other against the order's product total. The menu action runs validaFinalizacaoPedido, which may
 * first run an online tax check through a main-thread Handler. finalizarPedido then saves the
 * order, sends mail on a background thread, keeps the print text, logs the location and replaces
 * the shared order with a new one.
 */
package com.jalrolia.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.quarara.jalrolia.R;
import com.jalrolia.bluetooth.printer.DeviceListActivity;
import com.jalrolia.componentes.CurrencyEditText;
import com.jalrolia.controllers.CarteirasCobrancasController;
import com.jalrolia.controllers.CondPagController;
import com.jalrolia.controllers.IndicadorPresencaVendaController;
import com.jalrolia.controllers.LocalizacaoController;
import com.jalrolia.controllers.PedidoController;
import com.jalrolia.controllers.TipoConsumoController;
import com.jalrolia.controllers.TransportadorasController;
import com.jalrolia.controllers.VisitasAgendamentoController;
import com.jalrolia.model.CarteiraCobranca;
import com.jalrolia.model.CondPag;
import com.jalrolia.model.IndicadorPresencaVenda;
import com.jalrolia.model.Localizacao;
import com.jalrolia.model.Pedido;
import com.jalrolia.model.TipoConsumo;
import com.jalrolia.model.Transportadora;
import com.jalrolia.utils.CacheController;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.GenericUtils;
import com.jalrolia.utils.Validacao;
import com.jalrolia.web.SenderMail;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.List;

import javax.mail.MessagingException;

import static com.jalrolia.controllers.PedidoController.pedidoAtual;

/**
 * Screen state lives in the view fields below plus the shared pedidoAtual. carregaComponentes must
 * run after setContentView and before onCreate touches any of these fields.
 */
public class FinalizarPedidoActivity extends UPActivity
{
    byte FONT_TYPE;
    /**
     * These are static, so the printer socket and its stream are shared by every instance of this
     * screen and outlive it. connect opens the device list only while no socket is stored.
     */
    private static BluetoothSocket btsocket;
    private static OutputStream btoutputstream;
    /**
     * Holds the order HTML that preparePrint captures before the shared order is replaced;
     * print_bt sends this text to the printer.
     */
    private String impressao;
    private RadioButton rbDestinatario;
    private RadioButton rbEmitente;
    private RadioButton rbVenda;
    private RadioButton rbPreVenda;
    private RadioButton rbOrcamento;
    private TextView tvProdutos;
    private TextView tvTotal;
    private Button btnDescontoPorcentagem;
    private Button btnDescontoValor;
    private LinearLayout llDescontoPercent;
    private LinearLayout llDescontoValue;
    private CurrencyEditText edDescontoPercent;
    private CurrencyEditText edDescontoValue;
    private ImageButton btnAplicarDescontoPercent;
    private ImageButton btnAplicarDescontoValue;
    /**
     * Holds the discount as an amount of money, while taxaDesconto holds the same discount as a
     * percentage of the product total. aplicarTaxaDesconto and aplicarDesconto recompute each one
     * from the other.
     */
    private Double desconto = 0.0;
    private Double taxaDesconto = 0.0;
    private Spinner spinnerCondPag;
    private Spinner spinnerCarteiraCobranca;
    private Spinner spinnerTransportadoras;
    private Spinner spinnerTipoConsumo;
    private Spinner spinnerIndicadorPresencaVenda;
    private TextView tvCliente;
    private CheckBox cbEnviarEmail;
    private LinearLayout llCondPag;
    private EditText edEmail;
    private EditText edObsEmail;
    private LinearLayout llEmail;

    private Button btnObs;
    private EditText edObservacao;
    private EditText edObs;
    private EditText edObsCredito;

    private EditText edObsNota;
    private EditText edObsOrcamento;
    private LinearLayout llObservasoes;
    private LinearLayout llDescontoOpcoes;


    /**
     * These are fields because the spinner listeners look up the selected item through them. Both
     * are assigned in onCreate, after carregaComponentes has installed the listeners.
     */
    private ArrayAdapter<CarteiraCobranca> carteirasAdapter;

    private ArrayAdapter<Transportadora> transportadorasAdapter;
    /**
     * Set by the online tax check's Handler. When it is true, finalizarPedido shows a warning
     * dialog instead of saving.
     */
    private boolean error = false;

    /**
     * Created lazily in carregaComponentes. Both the spinner listener and onCreate's adapter use
     * it, so carregaComponentes must run first.
     */
    private IndicadorPresencaVendaController indicadorPresencaVendaController;

    private TipoConsumoController tipoConsumoController;


    /**
     * Carrega componentes da tela.
     */
    public void carregaComponentes()
    {

        // Must run after setContentView, because findViewById returns null for views that are not
        // in the current layout.
        spinnerIndicadorPresencaVenda = (Spinner) findViewById(R.id.spinner_indicadorPresencaVenda);
        spinnerTipoConsumo = (Spinner) findViewById(R.id.spinner_tipoConsumo);

        tvCliente = (TextView) findViewById(R.id.tvCliente);

        edEmail = (EditText) findViewById(R.id.editText_email);
        edObsEmail = (EditText)findViewById(R.id.editText_obsemail);
        cbEnviarEmail = (CheckBox) findViewById(R.id.checkbox_enviarEmail);


        // Shows the typed address, its note and the client-address list only while mailing is on.
        // Unchecking hides them but keeps their text and check states.
        cbEnviarEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                if (b)
                {
                    edEmail.setVisibility(View.VISIBLE);
                    edObsEmail.setVisibility(View.VISIBLE);
                    llEmail.setVisibility(View.VISIBLE);
                }
                else
                {
                    edEmail.setVisibility(View.GONE);
                    edObsEmail.setVisibility(View.GONE);
                    llEmail.setVisibility(View.GONE);
                }
            }
        });

        edEmail = (EditText) findViewById(R.id.editText_email);

        btnObs = (Button) findViewById(R.id.btnAddObservacao);
        spinnerCondPag = (Spinner) findViewById(R.id.spinner_CondPag);

        rbEmitente = (RadioButton) findViewById(R.id.rbEmitente);
        rbDestinatario = (RadioButton) findViewById(R.id.rbDestinatario);

        rbVenda = (RadioButton) findViewById(R.id.rbVenda);
        rbPreVenda = (RadioButton) findViewById(R.id.rbPreVenda);
        rbOrcamento = (RadioButton) findViewById(R.id.rbOrcamento);

        tvProdutos = (TextView) findViewById(R.id.textView_produtos);
        tvTotal = (TextView) findViewById(R.id.textView_total);

        btnDescontoPorcentagem = (Button) findViewById(R.id.button_descontoPorcentagem);
        btnDescontoValor = (Button) findViewById(R.id.button_descontoValor);
        llDescontoPercent = (LinearLayout) findViewById(R.id.linearLayout_descontoPercent);
        llDescontoValue = (LinearLayout) findViewById(R.id.linearLayout_descontoValue);

        llDescontoOpcoes = (LinearLayout) findViewById(R.id.linearLayout_descontoOpcoes);

        edDescontoPercent = (CurrencyEditText) findViewById(R.id.currncyEditText_descontoPercent);
        edDescontoValue = (CurrencyEditText) findViewById(R.id.currncyEditText_descontoValue);

        btnAplicarDescontoPercent = (ImageButton) findViewById(R.id.button_aplicarDescontoPercent);
        btnAplicarDescontoValue = (ImageButton) findViewById(R.id.button_aplicarDescontoValue);

        spinnerCarteiraCobranca = (Spinner) findViewById(R.id.spinner_carteira_cobranca);
        spinnerTransportadoras = (Spinner) findViewById(R.id.spinner_transportadora);

        llEmail = (LinearLayout) findViewById(R.id.linearLayout_email);
        llCondPag = (LinearLayout) findViewById(R.id.linearLayout_condPag);
        llObservasoes = (LinearLayout) findViewById(R.id.linearLayout_observacoes);

        edObsCredito = (EditText) findViewById(R.id.editText_observacaoCredito);
        edObsNota = (EditText) findViewById(R.id.editText_observacaoNota);
        edObsOrcamento = (EditText) findViewById(R.id.editText_observacaoOrcamento);
        edObs = (EditText) findViewById(R.id.editText_observacao);

        // Writes the chosen billing portfolio into the shared order. This also fires for the
        // position that onCreate sets, so an order with no portfolio ends up holding the item at
        // position 0.
        spinnerCarteiraCobranca.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
            	PedidoController.pedidoAtual.setCarteiraCobranca(carteirasAdapter.getItem(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });

        spinnerTransportadoras.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                Transportadora transp = transportadorasAdapter.getItem(i);
                // Position 0 is the synthetic entry with id -1 that onCreate adds. Picking it
                // clears the order's carrier to null instead of storing the placeholder.
                if (transp.getId() != -1)
                {
                	PedidoController.pedidoAtual.setTransportadora(transp);
                }
                else
                {
                	PedidoController.pedidoAtual.setTransportadora(null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });

        // The controller exists before the listener is attached, so the same list serves this
        // listener and the adapter that onCreate builds.
        if (indicadorPresencaVendaController == null)
        {
            indicadorPresencaVendaController = new IndicadorPresencaVendaController();
        }
        //Indicador Presenca Venda
        spinnerIndicadorPresencaVenda.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                IndicadorPresencaVenda ipv = (IndicadorPresencaVenda) parent.getItemAtPosition(position);
                // The chosen id is stored only when it matches an id in the controller's list.
                // With no match, the order keeps its previous value.
                for (IndicadorPresencaVenda indicadorPresencaVenda : indicadorPresencaVendaController.getIndicadoresPresencaVenda())
                {
                    if (indicadorPresencaVenda.getId().equals(ipv.getId()))
                    {
                        pedidoAtual.setIndicadorPresencaVenda(indicadorPresencaVenda.getId());
                        break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });


        if (tipoConsumoController == null)
        {
            tipoConsumoController = new TipoConsumoController();
        }
        //Tipo De Consumo
        spinnerTipoConsumo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                TipoConsumo tc = (TipoConsumo) parent.getItemAtPosition(position);

                // Matches the same way as the indicator listener: the id is written only when the
                // controller's list holds it. onCreate disables this spinner, so this listener
                // runs on programmatic selections.
                for (TipoConsumo tipoConsumo : tipoConsumoController.getTiposConsumo())
                {
                    if (tipoConsumo.getId().equals(tc.getId()))
                    {
                    	pedidoAtual.setTipoConsumo(tc.getId());
                        break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        spinnerCondPag.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
            	// The selected row view is stored in a static field of PedidoController. Interest
            	// is then recalculated on the order before recalcular redraws the totals from the
            	// updated order.
            	PedidoController.selectedCondPagView = view;
                pedidoAtual.setCondPag((CondPag) adapterView.getItemAtPosition(i));
                pedidoAtual.recalcularJuros();
                recalcular();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });

        // Swaps the discount options row for the percentage editor. btnDescontoValor does the same
        // for the amount editor.
        btnDescontoPorcentagem.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                llDescontoPercent.setVisibility(View.VISIBLE);
                llDescontoOpcoes.setVisibility(View.GONE);
                llDescontoValue.setVisibility(View.GONE);
            }
        });

        btnDescontoValor.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                llDescontoPercent.setVisibility(View.GONE);
                llDescontoOpcoes.setVisibility(View.GONE);
                llDescontoValue.setVisibility(View.VISIBLE);
            }
        });

        // Closes the editor, restores the options row and recomputes desconto and taxaDesconto
        // from the percent field. The on-screen totals are left to the text watchers and to later
        // recalcular calls.
        btnAplicarDescontoPercent.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                llDescontoPercent.setVisibility(View.GONE);
                llDescontoOpcoes.setVisibility(View.VISIBLE);
                aplicarTaxaDesconto();
            }
        });

        btnAplicarDescontoValue.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                llDescontoValue.setVisibility(View.GONE);
                llDescontoOpcoes.setVisibility(View.VISIBLE);
                aplicarDesconto();
            }
        });

        edDescontoPercent.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Only the focused field reacts. setText on the other field below fires that
                // field's watcher too, and without this check each watcher would keep rewriting
                // the other.
                if (edDescontoPercent.isFocused())
                {
                    aplicarTaxaDesconto();
                    tvProdutos.setText(GenericUtils.formatCurrency(pedidoAtual.getTotalProdutos()));
                    // This preview subtracts the discount but adds no tax value, unlike the total
                    // that recalcular draws.
                    tvTotal.setText(GenericUtils.formatCurrency(pedidoAtual.getTotalProdutos() - desconto));

                    // Mirrors the computed amount into the amount field. For example, 10 percent
                    // of a product total of 200 shows 20 here.
                    edDescontoValue.setText(GenericUtils.formatNumber(desconto));
                }
            }
        });

        edDescontoValue.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            @Override
            public void afterTextChanged(Editable editable)
            {
                if (edDescontoValue.isFocused())
                {
                    aplicarDesconto();
                    tvProdutos.setText(GenericUtils.formatCurrency(pedidoAtual.getTotalProdutos()));
                    tvTotal.setText(GenericUtils.formatCurrency(pedidoAtual.getTotalProdutos() - desconto));

                    // Mirrors the derived percentage into the percent field. For example, an
                    // amount of 30 on a product total of 200 shows 15 here.
                    edDescontoPercent.setText(GenericUtils.formatNumber(taxaDesconto));
                }
            }
        });

    }

    /**
     * Reads the percentage and derives the amount. A rate of 10 on a product total of 200 gives
     * desconto = 200 * (10 / 100) = 20. If parsing throws, the exception is only logged and both
     * fields keep their earlier values.
     */
    private void aplicarTaxaDesconto()
    {
        try
        {
            taxaDesconto = GenericUtils.parseNumber(edDescontoPercent.getText().toString());
            desconto = ((pedidoAtual.getTotalProdutos() * (taxaDesconto / 100)));
        }
        catch (Exception e)
        {
            DebugUtil.log(e);
        }
    }

    /**
     * Reverse of aplicarTaxaDesconto: an amount of 30 on a total of 200 gives 30 * 100 / 200 = 15
     * percent. A zero product total makes the double division yield Infinity or NaN instead of
     * throwing, so the catch is not reached in that case.
     */
    private void aplicarDesconto()
    {
        try
        {
            desconto = GenericUtils.parseNumber(edDescontoValue.getText().toString());
            taxaDesconto = (desconto * 100) / pedidoAtual.getTotalProdutos();
        }
        catch (Exception e)
        {
            DebugUtil.log(e);
        }
    }

    /**
     * Redraws the products total, the grand total and both discount fields from the current field
     * values. The grand total is products minus desconto plus the order's tax value, for example
     * 200 - 20 + 5 = 185.
     */
    private void recalcular()
    {
        try
        {
            tvProdutos.setText(GenericUtils.formatCurrency(pedidoAtual.getTotalProdutos()));
            tvTotal.setText(GenericUtils.formatCurrency(pedidoAtual.getTotalProdutos() - desconto + pedidoAtual.getValorImpostos()));
            edDescontoPercent.setText(GenericUtils.formatNumber(taxaDesconto));
            edDescontoValue.setText(GenericUtils.formatNumber(desconto));
        }
        catch (Exception e)
        {
            DebugUtil.log(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Substitui o tema
        setTheme(R.style.Theme_Sherlock_Light);
        // The theme is set before super.onCreate so that it applies to the views inflated
        // afterwards.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.finalizar_pedido);
        // Everything below relies on the views, listeners and controllers set up here, so this
        // call has to come before it.
        carregaComponentes();

        // 0 = orcamento, 1 = pre-venda, 2 = venda
        switch (pedidoAtual.getTipo())
        {
            case Pedido.TIPO_ORCAMENTO:
                rbOrcamento.setChecked(true);
                rbPreVenda.setChecked(false);
                rbVenda.setChecked(false);
                break;

            case Pedido.TIPO_PRE_VENDA:
                rbOrcamento.setChecked(false);
                rbPreVenda.setChecked(true);
                rbVenda.setChecked(false);
                break;

            case Pedido.TIPO_VENDA:
                rbOrcamento.setChecked(false);
                rbPreVenda.setChecked(false);
                rbVenda.setChecked(true);
                break;

            // Any other type leaves all three buttons unchecked. finalizarPedido then keeps the
            // order's existing type, because it changes the type only when one of them is checked.
            default:
                break;
        }

        // A missing consumption type falls back to the client's own before the spinner is filled,
        // so the reselection below can find it.
        if (pedidoAtual.getTipoConsumo() == null)
        {
        	pedidoAtual.setTipoConsumo(pedidoAtual.getCliente().getTipoConsumo());
        }

        //Preenche o spinner Tipo Consumo
        ArrayAdapter<TipoConsumo> tipoConsumoAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, tipoConsumoController.getTiposConsumo());
        int position = 0;
        // Disabled so the user cannot change the value; it comes only from the order or the
        // client.
        spinnerTipoConsumo.setEnabled(false);
        spinnerTipoConsumo.setAdapter(tipoConsumoAdapter);
        // The saved type is only reselected when the order has one; otherwise the spinner stays
        // on position 0 and its listener writes that item's id into the order.
        if (pedidoAtual.getTipoConsumo() != null)
        {
            for (TipoConsumo tipoConsumo : tipoConsumoController.getTiposConsumo())
            {
                if (pedidoAtual.getTipoConsumo().equals(tipoConsumo.getId()))
                {
                    spinnerTipoConsumo.setSelection(position);
                    break;
                }
                position++;
            }
        }

        //Preenche o spinner Indicador Presenca Venda
        ArrayAdapter<IndicadorPresencaVenda> indicadoresPresencaVendaAdapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item, indicadorPresencaVendaController.getIndicadoresPresencaVenda());
        spinnerIndicadorPresencaVenda.setAdapter(indicadoresPresencaVendaAdapter);
        position =0;
        // Reselects the saved indicator by id, the same way as the consumption type. If the order
        // has none, or its id is not in the list, the spinner stays on position 0.
        if (pedidoAtual.getIndicadorPresencaVenda() != null)
        {
            for (IndicadorPresencaVenda indicadorPresencaVenda : indicadorPresencaVendaController.getIndicadoresPresencaVenda())
            {
                if (pedidoAtual.getIndicadorPresencaVenda().equals(indicadorPresencaVenda.getId()))
                {
                    spinnerIndicadorPresencaVenda.setSelection(position);
                    break;
                }
                position++;
            }
        }

        // 1 = emitente, 2 = destinatario
        switch (pedidoAtual.getTipoFrete())
        {
            case 1:
                rbEmitente.setChecked(true);
                break;

            case 2:
                rbDestinatario.setChecked(true);
                break;

            // Any other code checks neither button. finalizarPedido will then save 2, because it
            // writes 1 only when rbEmitente is checked.
            default:
                break;
        }

        // Each client address that contains '@' becomes a lowercased checkbox in llEmail, and
        // entries without '@' are skipped. getSelectedEmails reads these checkboxes back when mail
        // is sent.
        String[] emailsAux = pedidoAtual.getCliente().getEmails();
        for (String email : emailsAux)
        {
            if (email.contains("@"))
            {
                CheckBox checkBox = new CheckBox(this);
                email = email.toLowerCase();
                checkBox.setText(email);
                llEmail.addView(checkBox);
            }
        }

        List<CarteiraCobranca> listaCarteiras = new CarteirasCobrancasController().getAll();

        carteirasAdapter = new ArrayAdapter<CarteiraCobranca>(this, android.R.layout.simple_spinner_dropdown_item, listaCarteiras);

        spinnerCarteiraCobranca.setAdapter(carteirasAdapter);

        // Position stays 0 when the order has no portfolio or its id is not found. The listener
        // then writes the item at that position back into the order.
        position = 0;

        if (pedidoAtual.getCarteiraCobranca() != null)
        {
            for (int i = 0; i < carteirasAdapter.getCount(); i++)
            {
                if (carteirasAdapter.getItem(i).getId() == pedidoAtual.getCarteiraCobranca().getId())
                {
                    position = i;
                    break;
                }
            }
        }

        spinnerCarteiraCobranca.setSelection(position);

        TransportadorasController transportadorasController = new TransportadorasController();
        List<Transportadora> listaTransportadoras = transportadorasController.getAll(20L);

        // Opcao com id -1: usa a transportadora do cadastro do cliente
        Transportadora doCliente = new Transportadora();
        doCliente.setNome("Cadastro do cliente");
        doCliente.setId(-1);
        // The placeholder goes in at index 0, so the carrier list always starts with it.
        listaTransportadoras.add(0, doCliente);

        transportadorasAdapter = new ArrayAdapter<Transportadora>(this, android.R.layout.simple_spinner_dropdown_item, listaTransportadoras);

        spinnerTransportadoras.setAdapter(transportadorasAdapter);

        // An order without a carrier, or with an id that is not in the list, selects position 0.
        // That is the placeholder, whose listener keeps the carrier null.
        position = 0;
        if (pedidoAtual.getTransportadora() != null)
        {
            for (int i = 0; i < transportadorasAdapter.getCount(); i++)
            {
                if (transportadorasAdapter.getItem(i).getId() == pedidoAtual.getTransportadora().getId())
                {

                    position = i;
                    break;
                }
            }
        }
        spinnerTransportadoras.setSelection(position);

	    // The rate is derived from the saved amount: a discount of 20 on products of 200 gives 10
	    // percent.
	    desconto = pedidoAtual.getDesconto();
	    taxaDesconto = desconto * 100 / pedidoAtual.getTotalProdutos();

        tvCliente.setText(pedidoAtual.getCliente().getNome());

        CondPagController controller = new CondPagController();
        List<CondPag> lista = controller.getAllCondPag();
        ArrayAdapter<CondPag> condPagAdapter = new ArrayAdapter<CondPag>(this, android.R.layout.simple_spinner_dropdown_item, lista);
        spinnerCondPag.setAdapter(condPagAdapter);

        // The order's own payment condition wins, and the client's default is preselected only
        // when the order has none. With neither, or with no matching id, the spinner stays on its
        // first entry, and its listener writes that entry into the order.
        if (pedidoAtual.getCondPag() != null)
        {
            for (int i = 0; i < condPagAdapter.getCount(); i++)
            {
                if (condPagAdapter.getItem(i).getId() == pedidoAtual.getCondPag().getId())
                {
                    spinnerCondPag.setSelection(i);
                    break;
                }
            }

        }
        else if (pedidoAtual.getCliente().getCondPag() != null)
        {
            for (int i = 0; i < condPagAdapter.getCount(); i++)
            {
                if (condPagAdapter.getItem(i).getId() == pedidoAtual.getCliente().getCondPag().getId())
                {
                    spinnerCondPag.setSelection(i);
                    break;
                }
            }
        }

        // Under the blockCondPag extra, the payment condition is hidden and disabled and discounts
        // cannot be opened or applied. The four observation fields are shown inline instead of the
        // note dialog, and finalizarPedido reads them only under the same extra.
        if (getIntent().getBooleanExtra("blockCondPag", false))
        {
            spinnerCondPag.setEnabled(false);
            llObservasoes.setVisibility(View.VISIBLE);
            btnObs.setVisibility(View.GONE);
            llCondPag.setVisibility(View.GONE);

            btnAplicarDescontoPercent.setEnabled(false);
            btnAplicarDescontoValue.setEnabled(false);
            btnDescontoPorcentagem.setEnabled(false);
            btnDescontoValor.setEnabled(false);
        }
        else
        {
            llCondPag.setVisibility(View.VISIBLE);
            llObservasoes.setVisibility(View.GONE);
            btnObs.setVisibility(View.VISIBLE);
        }

        // Each click builds a fresh EditText preloaded with the order's note. Ok stores the text,
        // and Cancelar clears the note to an empty string instead of leaving it as it was.
        btnObs.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(final View arg0)
            {
                AlertDialog.Builder alert = new AlertDialog.Builder(FinalizarPedidoActivity.this);
                alert.setTitle(getStringValue(R.string.observacao));
                edObservacao = new EditText(FinalizarPedidoActivity.this);
                edObservacao.setOnFocusChangeListener(new View.OnFocusChangeListener()
                {

                    @Override
                    public void onFocusChange(final View v, boolean hasFocus)
                    {
                        // The keyboard request is posted to the view's queue so it runs after this
                        // callback returns. It is posted whether focus is gained or lost; only
                        // gaining focus selects the text.
                        v.post(new Runnable()
                        {
                            public void run()
                            {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                            }
                        });
                        if (hasFocus)
                        {
                            ((EditText) v).selectAll();

                        }

                    }
                });
                alert.setView(edObservacao);
                if (pedidoAtual.getObservacao() != null)
                {
                    edObservacao.setText(pedidoAtual.getObservacao());
                }
                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                {

                    public void onClick(final DialogInterface dialog, final int whichButton)
                    {
                    	pedidoAtual.setObservacao(edObservacao.getText().toString());
                        dialog.dismiss();
                    }
                });

                alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int whichButton)
                    {
                        pedidoAtual.setObservacao("");

                        dialog.cancel();
                    }
                });

                alert.show();
            }
        });

        // Draws the totals once the discount fields hold the values derived above.
        recalcular();
    }

    /**
     * Builds a semicolon-separated list: each checked box in llEmail adds its text plus ';', then
     * the typed address is appended with no separator after it. For box text that contains both
     * '-' and '@', only the piece between the first and second hyphen is kept. Two checked boxes
     * and a typed address give 'first;second;typed'. With nothing typed the result ends in ';',
     * and with nothing at all it is empty.
     */
    private String getSelectedEmails()
    {
        StringBuilder emails = new StringBuilder();

        for (int i = 0; i < llEmail.getChildCount(); i++)
        {
            if (llEmail.getChildAt(i) instanceof CheckBox)
            {
                CheckBox checkBox = (CheckBox) llEmail.getChildAt(i);
                if (checkBox.isChecked())
                {
                    String email = checkBox.getText().toString();
                    if (email.contains("-") && email.contains("@"))
                    {
                        emails.append(email.split("-")[1]).append(";");
                    }
                    else
                    {
                        emails.append(email).append(";");
                    }
                }
            }
        }

        if (edEmail.getText() != null && edEmail.getText().length() > 0)
        {
            emails.append(edEmail.getText().toString());
        }

        return String.valueOf(emails);
    }

    /**
     * Only the amount is saved; the percentage is rebuilt from it on restore.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putDouble("desconto", desconto);
        super.onSaveInstanceState(outState);
    }

    /**
     * Recomputes the rate from the current product total, as onCreate does, then redraws. The
     * base-class call comes last, so any view state it restores is applied on top of these values.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        desconto = savedInstanceState.getDouble("desconto");
        taxaDesconto = (desconto * 100 / pedidoAtual.getTotalProdutos());
        recalcular();
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Redraws on every return to this screen, for example after the mail settings screen, so the
     * totals follow the shared order's current state.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        recalcular();
    }


    /**
     * Adds a single Finalizar action; its click result is whatever validaFinalizacaoPedido
     * returns.
     */
    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu)
    {
        menu.add("Finalizar").setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.getItem(0).setOnMenuItemClickListener(new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem menuItem)
            {
                return validaFinalizacaoPedido();
            }
        });

        return true;
    }

    /**
     * Takes one of three paths. If mail is requested but no SMTP host is configured, the user is
     * asked to configure one or continue without mail. If mail is requested with a host, the
     * online tax check runs first; otherwise the order is finished directly. In the first two
     * paths finishing happens later in a callback, so this method returns true at once.
     */
    private boolean validaFinalizacaoPedido()
    {
        boolean ok = true;
        if (cbEnviarEmail.isChecked() && ((SenderMail.getInstance().getChaveAcesso().getSmtp() == null) || (SenderMail.getInstance().getChaveAcesso().getSmtp()).equals("")))
        {
            // Configurar only opens the settings screen and leaves the order unfinished. Continuar
            // unchecks mail and finishes the order.
            new AlertDialog.Builder(this).setCancelable(false).setTitle("Alerta!").setMessage("Para poder enviar pedidos por email, vocc\u00ea deve configurar uma conta para envio. Deseja Configurar agora?").setPositiveButton("Configurar", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    startActivity(new Intent(FinalizarPedidoActivity.this, ConfigActivity.class));
                }
            }).setNegativeButton("Continuar", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    cbEnviarEmail.setChecked(false);
                    finalizarPedido();
                }
            }).create().show();


        }
        else if (cbEnviarEmail.isChecked())
        {

            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Calculando Impostos...");
            progressDialog.show();

            // Bound to the main looper so the check's result reaches the dialog and views on the
            // UI thread. Code 0 clears the error flag and 1 sets it; both dismiss the progress
            // dialog and call finalizarPedido, which acts on the flag. Any other code leaves the
            // progress dialog showing.
            Handler handler = new Handler(Looper.getMainLooper())
            {

                @Override
                public void handleMessage(Message msg)
                {
                    switch (msg.what)
                    {
                        case 0:
                            setError(false);
                            progressDialog.dismiss();
                            finalizarPedido();
                            break;

                        case 1:
                            setError(true);
                            progressDialog.dismiss();
                            finalizarPedido();

                            break;

                        default:
                            break;
                    }
                }
            };

            // The result comes back only as Handler messages; this method returns right after the
            // call.
            PedidoController pedidoController = new PedidoController();
            pedidoController.validarOnline(handler, pedidoAtual);

        }
        else
        {
            ok = finalizarPedido();
        }
        return ok;
    }

    /**
     * Returns false when the tax-error dialog is shown or saving fails, and true after a
     * successful save. The dialog's buttons either drop mail and retry, or run the whole
     * validation again.
     */
    private boolean finalizarPedido()
    {
        boolean ok = true;
        if (isError())
        {
            new AlertDialog.Builder(this).setTitle("Alerta!").setMessage("Houve um erro ao calcular o imposto de alguns itens. O email n\u00e3o ser\u00e1 enviado.").setPositiveButton("Continuar", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    setError(false);
                    cbEnviarEmail.setChecked(false);
                    finalizarPedido();
                }
            }).setNegativeButton("Recalcular Imposto", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Mail is still checked at this point, so this runs the online tax check and
                    // its progress dialog again.
                    validaFinalizacaoPedido();
                }
            }).create().show();
            ok = false;
        }
        else
        {
            PedidoController pedidoController = new PedidoController();
            
            // Form values are copied into the order first. recalculaTotais runs after setDesconto,
            // so the totals are rebuilt from the discount just set.
            pedidoAtual.setTipoFrete(rbEmitente.isChecked() ? 1 : 2);
            if (rbVenda.isChecked())
            {
                pedidoAtual.setTipo(Pedido.TIPO_VENDA);
            }
            else if (rbPreVenda.isChecked())
            {
                pedidoAtual.setTipo(Pedido.TIPO_PRE_VENDA);
            }
            else if (rbOrcamento.isChecked())
            {
                pedidoAtual.setTipo(Pedido.TIPO_ORCAMENTO);
            }
            
            pedidoAtual.setDesconto(desconto);
            
            // Every save marks the order as not cancelled.
            pedidoAtual.setIsCancelado(false);
            
            pedidoAtual.recalculaTotais();

            // The inline observation fields are copied only under blockCondPag, where they are
            // visible. Otherwise the note comes from the dialog, which already wrote it into the
            // order.
            if (getIntent().getBooleanExtra("blockCondPag", false))
            {
            	pedidoAtual.setObservacao(edObs.getText().toString());
            	pedidoAtual.setObservacaoCredito(edObsCredito.getText().toString());
            	pedidoAtual.setObservacaoNota(edObsNota.getText().toString());
            	pedidoAtual.setObservacaoOrcamento(edObsOrcamento.getText().toString());
            }

            // An existing date is kept; only a missing one is set to the current time.
            if (pedidoAtual.getData() == null)
            {
            	pedidoAtual.setData(Calendar.getInstance().getTime());
            }
            
            // On failure nothing after the save runs: the warning is shown and the screen stays
            // open with the same order.
            Validacao valida = pedidoController.gravaPedido(pedidoAtual);
            if (valida.erro)
            {
                messageWarning(valida.getMensagem());
                ok = false;
            }
            else
            {
                // Mail, the visit notice, the broadcast, the print text and the location all read
                // pedidoAtual, so each must stay before the order is replaced further down.
                if (cbEnviarEmail.isChecked())
                {
                    enviarEmail();
                }

                VisitasAgendamentoController visitaAgendamentoController = new VisitasAgendamentoController();
                visitaAgendamentoController.notifyOrderClosed(pedidoAtual);
                Intent intent = new Intent();
                intent.setAction("com.quarara.newOrder");
                // Sent with the action string only and no extras.
                sendBroadcast(intent);

                preparePrint();

                // A location is recorded only when the cache holds one, and its date is the
                // finishing time.
                Location loc = CacheController.getInstance().getLocation();
                if (loc != null)
                {
                    Localizacao localizacao = new Localizacao();
                    localizacao.setData(Calendar.getInstance().getTime());
                    localizacao.setLatitude(loc.getLatitude());
                    localizacao.setLongitude(loc.getLongitude());
                    localizacao.setCliente(pedidoAtual.getCliente());
                    localizacao.setPedido(pedidoAtual);
                    LocalizacaoController localizacaoController = new LocalizacaoController();
                    localizacaoController.gravaLocalizacao(localizacao);
                }
                // The shared order is replaced by a fresh one and that state is saved. This must
                // stay after every use of the finished order above.
                pedidoAtual = PedidoController.novoPedido();
                PedidoController.gravaEstadoAtual();
                setResult(RESULT_OK);
                finish();
            }
        }
        return ok;
    }

    private void enviarEmail()
    {
        // Sending runs off the UI thread because the mail call blocks. Failures are only reported
        // by toast and log and do not undo the saved order. The order is taken now, because
        // finalizarPedido replaces pedidoAtual with a new one right after this call.
        final com.jalrolia.model.Pedido pedido = pedidoAtual;
        // Started and never joined, so finalizarPedido goes on and finishes the screen while the
        // mail is still being sent. The thread reads edObsEmail and the address checkboxes itself.
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                showToast("Enviando email!", Toast.LENGTH_LONG);

                 String obsaux;

                 // An empty note replaces the template's '@obs' marker with an empty string.
                 if (edObsEmail.getText().length() == 0)
                 {
                	 obsaux = ""; 
                 }
                 else
                 {
                	 obsaux = edObsEmail.getText().toString();
                 }

                // The recipient string is built inside the thread, from the checkboxes as they are
                // after the order was saved.
                String emails = getSelectedEmails();
                try
                {
                    // The mail body is the order's HTML template with '@obs' replaced by the note,
                    // and the subject is fixed.
                    SenderMail.getInstance().sendMail(emails, "Dados do Pedido", pedido.getTemplateHtml(FinalizarPedidoActivity.this).replace("@obs", obsaux));
                    // Semicolons become line breaks so each recipient shows on its own line in the
                    // toast.
                    showToast("Email enviado com sucesso para " + emails.replace(";", "\n"), Toast.LENGTH_LONG);
                }
                catch (MessagingException e)
                {
                    // All three failure types give the same toast and log entry, and none of them
                    // undoes the saved order.
                    showToast("Erro ao enviar email para " + emails, Toast.LENGTH_LONG);
                    DebugUtil.log(e);
                }
                catch (UnsupportedEncodingException e)
                {
                    showToast("Erro ao enviar email para " + emails, Toast.LENGTH_LONG);
                    DebugUtil.log(e);
                }
                catch (IOException e)
                {
                    showToast("Erro ao enviar email para " + emails, Toast.LENGTH_LONG);
                    DebugUtil.log(e);
                }
            }
        });
        thread.start();
    }

    /**
     * Can be called from any thread, because the toast is posted to the UI thread through
     * runOnUiThread.
     */
    private void showToast(final String message, final int duration)
    {
        runOnUiThread(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(FinalizarPedidoActivity.this, message, duration).show();
                    }
                });
    }

    /**
     * Tab callbacks required by the base activity. They are left empty, so tab events do nothing
     * on this screen.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
    {

    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
    {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
    {

    }

    /**
     * Accessors for the tax-check flag, which the Handler in validaFinalizacaoPedido writes and
     * finalizarPedido reads.
     */
    public boolean isError()
    {
        return error;
    }

    public void setError(boolean error)
    {
        this.error = error;
    }

    /**
     * Keeps the finished order's HTML for printing, so it must run before pedidoAtual is replaced.
     * On IOException, impressao keeps its previous value.
     */
    private void preparePrint()
    {
        try
        {
            impressao = pedidoAtual.getTemplateHtml(FinalizarPedidoActivity.this);
        }
        catch (IOException e)
        {
            DebugUtil.log(e);
        }
    }

    /**
     * Without a stored socket, the device list opens and printing continues in onActivityResult.
     * With a socket, it prints at once; if getOutputStream fails here, print_bt fetches the stream
     * again itself. The screen closes through onBackPressed on both paths.
     */
    protected void connect()
    {
        if (btsocket == null)
        {
            Intent BTIntent = new Intent(getApplicationContext(), DeviceListActivity.class);
            this.startActivityForResult(BTIntent, 8960);
        }
        else
        {
            OutputStream opstream = null;
            try
            {
                opstream = btsocket.getOutputStream();
            }
            catch (IOException e)
            {
                DebugUtil.log(e);
            }

            btoutputstream = opstream;
            print_bt();
            onBackPressed();
        }
    }

    /**
     * Takes the socket from DeviceListActivity whatever the request code or result, and prints
     * only when one comes back. The screen then always closes with RESULT_CANCELED through
     * onBackPressed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        try
        {
            btsocket = DeviceListActivity.getSocket();
            if (btsocket != null)
            {
                print_bt();
            }
        }
        catch (Exception e)
        {
            DebugUtil.log(e);
        }
        onBackPressed();
    }

    /**
     * Sends ESC ! with FONT_TYPE, a carriage return (0x0D), the kept text in the platform default
     * charset, another carriage return, then flushes. An IOException at any step is logged and the
     * remaining bytes are not sent.
     */
    private void print_bt()
    {
        try
        {
            btoutputstream = btsocket.getOutputStream();

            // ESC ! n: seleciona o tipo de fonte da impressora
            byte[] printformat = new byte[]{0x1B, 0X21, FONT_TYPE};
            btoutputstream.write(printformat);

            btoutputstream.write(0x0D);
            btoutputstream.write(impressao.getBytes());
            btoutputstream.write(0x0D);
            btoutputstream.flush();
        }
        catch (IOException e)
        {
            DebugUtil.log(e);
        }
    }

    /**
     * Every back press, including those on the print paths, reports RESULT_CANCELED; only a
     * successful finalizarPedido reports RESULT_OK.
     */
    @Override
    public void onBackPressed()
    {
        setResult(RESULT_CANCELED);
        super.onBackPressed();

    }
}
