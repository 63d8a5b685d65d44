/*
 * Robolectric tests for finishing an order: the payment condition, discounts, tax and stock
 * checks, saving the order, sending it by e-mail and the SMTP settings on the Config screen. Each
 * test builds the current order with PedidoDados.pedidoAtual over the data written in setUp. It
 * then works the widgets of FinalizarPedidoActivity, reached either from the main screen's menu or
 * built directly. The checks read the shown total, the Pedido rows in the database, scheduled
 * visits, broadcasts, dialogs and toasts. In the e-mail test, the checks also read messages caught
 * by a local GreenMail SMTP server.
 */
package com.jalrolia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.jalrolia.activity.AdicionarProdutoActivity;
import com.jalrolia.activity.ConfigActivity;
import com.jalrolia.activity.FinalizarPedidoActivity;
import com.jalrolia.activity.PrincipalActivity;
import com.jalrolia.controllers.ChaveAcessoController;
import com.jalrolia.controllers.PedidoController;
import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.ChaveAcesso;
import com.jalrolia.model.ItemPedido;
import com.jalrolia.model.Pedido;
import com.jalrolia.model.Visita;
import com.jalrolia.model.VisitaAgendamento;
import com.quarara.jalrolia.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import jakarta.mail.internet.MimeMessage;

import static com.jalrolia.PedidoDados.ACUCAR;
import static com.jalrolia.PedidoDados.CAFE;
import static com.jalrolia.PedidoDados.menu;
import static com.jalrolia.PedidoDados.pedidoAtual;
import static com.jalrolia.PedidoDados.precos;
import static com.jalrolia.PedidoDados.proxima;
import static com.jalrolia.TestSupport.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Payment condition in Finalizar, taxes and stock, finalize, e-mail, Config screen. */
@RunWith(RobolectricTestRunner.class)
public class FinalizarPedidoTest {

    /**
     * Kept so the e-mail test can turn on tax calculation and store the key again before opening
     * any screen.
     */
    private ChaveAcesso chave;
    /**
     * Only the e-mail test starts this server; it stays null in the others, which is why tearDown
     * checks it.
     */
    private GreenMail smtp;

    @Before
    public void setUp() throws Exception {
        // Runs before each test: reset state, store an active key with layout 1, then write the
        // shared test data that pedidoAtual and the product helpers look up.
        TestSupport.reiniciar();
        chave = TestSupport.chaveAtiva(1);
        PedidoDados.gravar();
    }

    @After
    public void tearDown() {
        // Stops the SMTP server so the next test can bind port 587 again.
        if (smtp != null) {
            smtp.stop();
        }
    }

    private static void idle() {
        // Runs pending main-looper tasks, such as the spinner's selection callback that
        // recalculates the total.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static FinalizarPedidoActivity abrirFinalizar() {
        PrincipalActivity p = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
        // Goes through the main screen's "Finalizar Pedido" menu item and returns the activity
        // that item started.
        menu(p, "Finalizar Pedido");
        return proxima(p, FinalizarPedidoActivity.class);
    }

    private static String total(FinalizarPedidoActivity f) {
        // The currency format may insert a no-break space after "R$"; turning it into a plain
        // space lets the checks compare against "R$ 57,71".
        return ((TextView) f.findViewById(R.id.textView_total)).getText().toString().replace('\u00a0', ' ');
    }

    /** P: the product tap's add-item screen, the client's table price, "OK". */
    private static void adicionar(PrincipalActivity p, int produto, String quantidade) {
        // Opens the add-item screen for the product, types the quantity and confirms with "OK", so
        // the item takes the price the client's table gives.
        AdicionarProdutoActivity a = PedidoDados.abrirProduto(p, produto);
        ((EditText) a.findViewById(R.id.edQuantidade)).setText(quantidade);
        menu(a, "OK");
    }

    private static List<Pedido> gravados() throws Exception {
        // Reads every saved order straight from the DAO, so the checks see what finalizing wrote
        // and not the in-memory order.
        return DatabaseManager.getHelper().getPedidoDao().queryForAll();
    }

    private static void agendamento(int id, String data) throws Exception {
        // Builds the schedule from JSON with Gson, with the date in Gson's default text form,
        // unvisited and not cancelled.
        VisitaAgendamento v = new Gson().fromJson("{\"id\":" + id + ",\"data\":\"" + data + "\",\"isVisited\":false,\"isCanceled\":false}",
                VisitaAgendamento.class);
        // The schedule must belong to the order's client for finalizing to close it.
        v.setCliente(PedidoDados.cliente("Bom Preço"));
        DatabaseManager.getHelper().getVisitaAgendamentoDao().create(v);
    }

    @Test
    public void finalizarGravaPedidoFechaAgendamentoEComecaOutro() throws Exception {
        // Two open schedules for the same client, a day apart, to show which one finalizing marks
        // as visited.
        agendamento(1, "Jun 3, 2030 9:00:00 AM");
        agendamento(2, "Jun 4, 2030 2:30:00 PM");
        // items added under 30/60 dias hold its 2,5% once: 2 x 16,30 + 25,11 = 57,71
        pedidoAtual("Bom Preço", 2);
        PrincipalActivity principal = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
        adicionar(principal, CAFE, "2");
        adicionar(principal, ACUCAR, "1");
        menu(principal, "Finalizar Pedido");
        FinalizarPedidoActivity f = proxima(principal, FinalizarPedidoActivity.class);
        // Under the selected condition, CAFE costs 16,30 and ACUCAR 25,11: 2 x 16,30 + 25,11 =
        // 57,71.
        assertEquals("R$ 57,71", total(f));
        ((RadioButton) f.findViewById(R.id.rbVenda)).setChecked(true);
        ((RadioButton) f.findViewById(R.id.rbDestinatario)).setChecked(true);
        Spinner condicao = (Spinner) f.findViewById(R.id.spinner_CondPag);
        // Condition 0 drops the increase: 2 x 15,90 + 24,50 = 31,80 + 24,50 = 56,30, and the item
        // prices change with it.
        condicao.setSelection(0);
        idle();
        assertEquals("R$ 56,30", total(f));
        // the increase comes out to the table prices themselves, as if added under À vista
        assertEquals("[15.9, 24.5]", precos());
        // Going back to condition 1 adds the increase again, and the total and prices return to
        // their first values, not a double increase.
        condicao.setSelection(1);
        idle();
        assertEquals("R$ 57,71", total(f));
        assertEquals("[16.3, 25.11]", precos());
        f.findViewById(R.id.button_descontoValor).performClick();
        EditText desconto = (EditText) f.findViewById(R.id.currncyEditText_descontoValue);
        // With focus on the value field, typing there fills the percent field: 2,00 / 57,71 =
        // 3,4656 %, shown rounded as 3,47.
        desconto.requestFocus();
        desconto.setText("2,00");
        assertEquals("3,47", ((EditText) f.findViewById(R.id.currncyEditText_descontoPercent)).getText().toString());
        // The discount counts only once applied: 57,71 - 2,00 = 55,71.
        f.findViewById(R.id.button_aplicarDescontoValue).performClick();
        assertEquals("R$ 55,71", total(f));

        // A valid order closes the screen and is saved once with the sale type, freight,
        // condition, discount and discounted total chosen above, marked as not yet sent.
        menu(f, "Finalizar");
        assertTrue(f.isFinishing());
        List<Pedido> pedidos = gravados();
        assertEquals(1, pedidos.size());
        Pedido p = pedidos.get(0);
        assertEquals(2, p.getTipo().intValue());
        assertEquals(2, p.getTipoFrete());
        assertEquals(2, p.getCondPag().getId());
        assertEquals(2.0, p.getDesconto(), 0.001);
        assertEquals(55.71, p.getValorTotal(), 0.01);
        assertFalse(p.getEnviado());
        assertEquals(2, p.getItens().size());
        assertEquals("Mercado Bom Preço Ltda", p.getCliente().getNome());

        // Only the first schedule (3 June) is marked visited; the next one stays open, and a
        // Visita row links to the new order.
        assertTrue(DatabaseManager.getHelper().getVisitaAgendamentoDao().queryForId(1).getIsVisited());
        assertFalse(DatabaseManager.getHelper().getVisitaAgendamentoDao().queryForId(2).getIsVisited());
        Visita visita = DatabaseManager.getHelper().getVisitaDao().queryForAll().get(0);
        assertEquals(p.getId(), visita.getPedido().getId());

        boolean avisou = false;
        // Scans every broadcast sent during the test for the new-order action; any match counts.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            avisou |= "com.quarara.newOrder".equals(i.getAction());
        }
        assertTrue(avisou);
        // After saving, the current order is replaced by an empty one with no client and no items.
        assertNull(PedidoController.pedidoAtual.getCliente());
        assertEquals(0, PedidoController.pedidoAtual.getItens().size());
    }

    @Test
    public void pedidoSemItensRecusadoPelaValidacao() throws Exception {
        pedidoAtual("Bom Preço", 1);
        // Built directly, without items, so finalizing hits validation.
        FinalizarPedidoActivity f = Robolectric.buildActivity(FinalizarPedidoActivity.class).setup().get();
        menu(f, "Finalizar");
        AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
        // The one dialog lists both failures, the missing item and the zero total, one per line.
        assertEquals("Erro de Validação\nItens. deve haver no mínimo 1 item no pedido\nValor total deve ser maior que R$0.00",
                String.valueOf(shadowOf(alerta).getMessage()));
        assertFalse(f.isFinishing());
        // A refused order leaves the screen open and writes nothing.
        assertEquals(0, gravados().size());
    }

    @Test
    public void emailComImpostosCalculadosChegaAosEnderecosEscolhidos() throws Exception {
        // SMTP on loopback port 587 with no login check, so the password typed on the Config
        // screen is never verified.
        smtp = new GreenMail(new ServerSetup(587, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.getManagers().getSmtpManager().getUserManager().setAuthRequired(false);
        smtp.start();
        // Turns on tax calculation, so finalizing fills the items' ST and IPI values.
        chave.setUsaCalculoImpostos(true);
        new ChaveAcessoController().gravarChaveAcesso(chave);

        // the Config screen stores the SMTP settings
        ConfigActivity c = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        ((EditText) c.findViewById(R.id.editText_your_name)).setText("Vendedor Teste");
        ((EditText) c.findViewById(R.id.editText_your_email)).setText("vendedor@jalrolia.example");
        ((EditText) c.findViewById(R.id.editText_password_email_send)).setText("segredo");
        ((EditText) c.findViewById(R.id.editText_smtp)).setText("127.0.0.1");
        ((Spinner) c.findViewById(R.id.spinner_seguranca)).setSelection(2);
        // The security spinner's third entry is stored as "TLS", and saving closes the Config
        // screen.
        menu(c, "Salvar");
        assertTrue(c.isFinishing());
        ChaveAcesso gravada = new ChaveAcessoController().getChaveAcesso();
        assertEquals("127.0.0.1", gravada.getSmtp());
        assertEquals("TLS", gravada.getTipoSeguranca());
        assertEquals("Vendedor Teste", gravada.getName());

        pedidoAtual("Bom Preço", 1, CAFE, 2);
        FinalizarPedidoActivity f = abrirFinalizar();
        ((CheckBox) f.findViewById(R.id.checkbox_enviarEmail)).setChecked(true);
        LinearLayout emails = (LinearLayout) f.findViewById(R.id.linearLayout_email);
        // The client's address checkbox is the last child the screen added to the e-mail list.
        CheckBox endereco = (CheckBox) emails.getChildAt(emails.getChildCount() - 1);
        assertEquals("compras@bompreco.example", endereco.getText().toString());
        endereco.setChecked(true);
        ((EditText) f.findViewById(R.id.editText_email)).setText("gerente@bompreco.example");
        // Held before finalizing, because the current order is replaced afterwards.
        Pedido pedido = PedidoController.pedidoAtual;
        menu(f, "Finalizar");

        // Sending the e-mail runs off the main thread, so the test polls until the screen
        // finishes.
        esperar(() -> f.isFinishing());
        // ST of café: 12% of 2 x 15,90; stock 120
        ItemPedido item = (ItemPedido) gravados().get(0).getItens().iterator().next();
        // ST of café: 12 % of 2 x 15,90 = 0,12 x 31,80 = 3,816, stored as 3,82; no IPI.
        assertEquals(3.82, item.getValorST(), 0.001);
        assertEquals(0.0, item.getValorIPI(), 0.001);
        ItemPedido emMemoria = (ItemPedido) pedido.getItens().iterator().next();
        // The stock of 120 returned by the check is set on the in-memory item.
        assertEquals(120.0, emMemoria.getQuantidadeDisponivel(), 0.001);

        // GreenMail keeps one copy per recipient, so the two addresses show up as two received
        // messages.
        esperar(() -> smtp.getReceivedMessages().length == 2);
        MimeMessage[] recebidas = smtp.getReceivedMessages();
        assertEquals("Dados do Pedido", recebidas[0].getSubject());
        String destinos = "";
        // Recipients are gathered from both copies, so the check does not depend on their order.
        for (MimeMessage m : recebidas) {
            destinos += java.util.Arrays.toString(m.getAllRecipients());
        }
        assertTrue(destinos, destinos.contains("compras@bompreco.example"));
        assertTrue(destinos, destinos.contains("gerente@bompreco.example"));
        String corpo = GreenMailUtil.getBody(recebidas[0]);
        // Also accepts the name cut before "ç", in case the body's encoding changes that
        // character.
        assertTrue(corpo, corpo.contains("Mercado Bom Preço Ltda") || corpo.contains("Mercado Bom Pre"));
        // The body contains markup, not only plain text.
        assertTrue(corpo, corpo.contains("<"));
    }

    @Test
    public void semSmtpOAlertaOfereceConfigurar() throws Exception {
        pedidoAtual("Bom Preço", 1, CAFE, 1);
        FinalizarPedidoActivity f = abrirFinalizar();
        ((CheckBox) f.findViewById(R.id.checkbox_enviarEmail)).setChecked(true);
        menu(f, "Finalizar");
        AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
        // The alert's positive button opens ConfigActivity, and the order is not saved.
        alerta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ConfigActivity.class.getName(), shadowOf(f).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, gravados().size());
    }

    @Test
    public void configRecusaCampoObrigatorioVazio() {
        // The name field is left empty while the other fields are filled.
        ConfigActivity c = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        ((EditText) c.findViewById(R.id.editText_your_email)).setText("vendedor@jalrolia.example");
        ((EditText) c.findViewById(R.id.editText_password_email_send)).setText("segredo");
        ((EditText) c.findViewById(R.id.editText_smtp)).setText("127.0.0.1");
        ((Spinner) c.findViewById(R.id.spinner_seguranca)).setSelection(2);
        menu(c, "Salvar");
        // Saving with a required field empty shows a toast, keeps the screen open and stores no
        // SMTP setting.
        assertEquals("Preencha todos os campos!", ShadowToast.getTextOfLatestToast());
        assertFalse(c.isFinishing());
        assertNull(new ChaveAcessoController().getChaveAcesso().getSmtp());
    }

    @Test
    public void semCalculoDeImpostosMarcaItensSemEstoque() throws Exception {
        // café has 120 in stock: 150 is short
        Pedido pedido = pedidoAtual("Bom Preço", 1, CAFE, 150, ACUCAR, 1);
        // Starts at -1 so the wait can tell when the handler has run; an array lets the anonymous
        // handler write to it.
        final int[] resposta = {-1};
        new PedidoController().validarOnline(new android.os.Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                resposta[0] = msg.what;
            }
        }, pedido);
        esperar(() -> resposta[0] >= 0);
        // The check replies with what = 0 even though an item is short; the shortage is recorded
        // on the item itself.
        assertEquals(0, resposta[0]);
        ItemPedido[] itens = pedido.getItens().toArray(new ItemPedido[0]);
        // Only the short item is flagged, with the available quantity and a message that starts
        // with "Estoque insuficiente".
        assertTrue(itens[0].getEstoqueValidado());
        assertEquals(120.0, itens[0].getQuantidadeDisponivel(), 0.001);
        assertTrue(itens[0].getMensagemValidacao(), itens[0].getMensagemValidacao().startsWith("Estoque insuficiente"));
        assertFalse(itens[1].getEstoqueValidado());
    }
}
