/*
 * Drives SincronizaActivity through its options menu and its report button against the local
 * StandInServer. setUp gives each test an active key with its own serial, registers that serial as
 * active in the server's store, directs the key's mail to the local host with the key's login, and
 * holds a current order. One test sends orders and checks that the new client and order reach the
 * server, that the server's number is written back and that no note is sent. The other runs a
 * GreenMail SMTP server on port 587 that accepts only the key's login and checks both report
 * messages.
 */
package com.jalrolia.services;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.google.gson.JsonObject;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.jalrolia.TestSupport;
import com.jalrolia.activity.SincronizaActivity;
import com.jalrolia.controllers.AnotacoesController;
import com.jalrolia.controllers.ChaveAcessoController;
import com.jalrolia.controllers.PedidoController;
import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.Anotacao;
import com.jalrolia.model.ChaveAcesso;
import com.jalrolia.model.Cliente;
import com.jalrolia.model.LogDeErros;
import com.jalrolia.model.Pedido;
import com.quarara.jalrolia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import jakarta.mail.internet.MimeMessage;

import standin.Store;

import static com.jalrolia.TestSupport.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The legacy sync screen, started directly. */
@RunWith(RobolectricTestRunner.class)
public class SincronizaTest {

    /**
     * Counts setUp calls in this class, so serials end in -LEGADO-1, -LEGADO-2 and so on, keeping
     * the tests apart on the shared server store.
     */
    private static int serie;

    private Store store;

    @Before
    public void setUp() throws Exception {
        TestSupport.reiniciar();
        store = TestSupport.servidor().store();
        ChaveAcesso chave = TestSupport.chaveAtiva(1);
        chave.setSerial(TestSupport.SERIAL + "-LEGADO-" + (++serie));
        chave.setTipoPedidoPadao(2);
        chave.setPoliticaPrecoMinimo(4);
        // Mail goes to the local host with the key's e-mail as login, the one user the second
        // test's GreenMail accepts.
        chave.setSmtp("127.0.0.1");
        chave.setEmail("vendedor@jalrolia.example");
        chave.setPasswordEmail("segredo");
        new ChaveAcessoController().gravarChaveAcesso(chave);
        // The screen tests the connection when it opens; the licence server knows this serial as active.
        store.ativarSerial(chave.getSerial(), "");
        // An order in progress must exist, as it does on the screens that open this one.
        PedidoController.pedidoAtual = PedidoController.novoPedido();
    }

    @Test
    public void enviarPedidosEnviaSoClientesEPedidos() throws Exception {
        // Receives the base data first, so novoCliente and novoPedido find their municipality,
        // state, payment condition, price table and product.
        SyncTest.receberCadastrosBasicos();
        Cliente cliente = SyncTest.novoCliente("11144477735");
        Pedido pedido = SyncTest.novoPedido(cliente);
        Anotacao a = new Anotacao();
        a.setCliente(cliente);
        a.setConteudo("Não vai agora");
        a.setData(Calendar.getInstance().getTime());
        a.setIsEnviado(false);
        new AnotacoesController().gravaAnotacao(a);
        // Counts before the run: the server store keeps what earlier tests sent, so the assertions
        // compare growth, not totals.
        int clientes = store.recebidos("clientes").size();
        int pedidos = store.recebidos("pedidos").size();
        int anotacoes = store.recebidos("anotacoes").size();

        SincronizaActivity tela = Robolectric.buildActivity(SincronizaActivity.class).setup().get();
        MenuBuilder menu = new MenuBuilder(tela);
        tela.onCreateOptionsMenu(menu);
        // Item 3 is the send-orders entry; checking the title makes sure the index still points at
        // it.
        assertEquals("Enviar Pedidos!", menu.getItem(3).getTitle());
        // The tap waits until SyncManager reports the connection the screen tests when it opens.
        esperar(() -> com.jalrolia.web.SyncManager.isConectado());
        menu.performItemAction(menu.getItem(3), 0);

        // The order is marked sent in the database only after the upload, so this wait covers the
        // whole send.
        esperar(() -> new PedidoController().getPedidoById(pedido.getId()).getEnviado());
        assertEquals(clientes + 1, store.recebidos("clientes").size());
        // Index pedidos is the first order received during this test.
        JsonObject enviado = store.recebidos("pedidos").get(pedidos);
        Pedido local = new PedidoController().getPedidoById(pedido.getId());
        assertEquals(enviado.get("numero").getAsInt(), (int) local.getIdWebService());
        assertEquals((int) new com.jalrolia.controllers.ClienteController().getClienteById(cliente.getId()).getIdWebService(),
                enviado.get("cliente_id").getAsInt());
        // The note was stored unsent, yet the server's note count does not change: this action
        // sends clients and orders only.
        assertEquals(anotacoes, store.recebidos("anotacoes").size());
        // the run ends: the result panel shows
        esperar(() -> tela.findViewById(R.id.linearLayout_syncSuccess).getVisibility() == android.view.View.VISIBLE);
        assertFalse(com.jalrolia.web.SyncManager.isSincronizando());
    }

    @Test
    public void relatorioDeUsoVaiPorEmailAoSmtpDaChaveComOLoginDaChave() throws Exception {
        // Port 587 on the local host with one user; the message arrives only if the app logs in
        // with the key's e-mail and password.
        GreenMail smtp = new GreenMail(new ServerSetup(587, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
                .withConfiguration(GreenMailConfiguration.aConfig().withUser("vendedor@jalrolia.example", "segredo"));
        smtp.start();
        try {
            // The error log as Controller.gravaLogDeErrosUniversais stores it.
            DatabaseManager.getHelper().getlogDeErrosDao().create(new LogDeErros("erro Universal", "Classe: Teste\n\nFalhou"));
            SincronizaActivity tela = Robolectric.buildActivity(SincronizaActivity.class).setup().get();
            MenuBuilder menu = new MenuBuilder(tela);
            tela.onCreateOptionsMenu(menu);
            // Item 2 is the usage-report entry.
            assertEquals("Enviar relatorio de uso!", menu.getItem(2).getTitle());
            menu.performItemAction(menu.getItem(2), 0);

            // Waits up to 10 seconds for the first message.
            assertTrue(smtp.waitForIncomingEmail(10000, 1));
            MimeMessage email = smtp.getReceivedMessages()[0];
            assertEquals("Erro ocorrido com jalrolia", email.getSubject());
            assertEquals("suporte@empresa.example", email.getAllRecipients()[0].toString());
            assertTrue(GreenMailUtil.getBody(email).contains("erro Universal"));
            assertTrue(GreenMailUtil.getBody(email).contains("Falhou"));

            // the screen's report button, with the same login
            tela.findViewById(R.id.button_enviarRelatorio).performClick();
            // waitForIncomingEmail counts every message received so far, hence 2 for the button's
            // report.
            assertTrue(smtp.waitForIncomingEmail(10000, 2));
            assertEquals("Relatório de uso", smtp.getReceivedMessages()[1].getSubject());
        } finally {
            // Stopping in finally frees port 587 even when an assertion fails, so a later
            // GreenMail can bind it.
            smtp.stop();
        }
    }
}
