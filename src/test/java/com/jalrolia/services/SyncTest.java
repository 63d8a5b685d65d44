/*
 * Runs the app's sync against the local StandInServer and checks what reaches the database, the
 * server store and the screens. setUp resets state, stores an active key with a fresh serial and
 * marks the app as connected. rodar taps a SyncActivity button, starts by hand the service the tap
 * requested and returns the SyncStatus that run saved. The full list ends at the key refresh,
 * which the server refuses with the text kept in recusa, and the short list ends with success.
 * Other tests run single steps through BackgroundSync.execute, break the server's data or port,
 * and cover the order broadcast, the version notice, the status list and the image download.
 */
package com.jalrolia.services;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.google.gson.JsonObject;
import com.jalrolia.TestSupport;
import com.jalrolia.activity.SyncActivity;
import com.jalrolia.activity.SyncStatusActivity;
import com.jalrolia.controllers.AnotacoesController;
import com.jalrolia.controllers.AppController;
import com.jalrolia.controllers.ChaveAcessoController;
import com.jalrolia.controllers.ClienteController;
import com.jalrolia.controllers.CondPagController;
import com.jalrolia.controllers.IntencoesComprasController;
import com.jalrolia.controllers.LocalizacaoController;
import com.jalrolia.controllers.NaoVisitasController;
import com.jalrolia.controllers.PedidoController;
import com.jalrolia.controllers.ProdutoController;
import com.jalrolia.controllers.TabelaPrecoController;
import com.jalrolia.controllers.VisitasController;
import com.jalrolia.database.DatabaseHelper;
import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.Anotacao;
import com.jalrolia.model.ChaveAcesso;
import com.jalrolia.model.Cliente;
import com.jalrolia.model.Imagem;
import com.jalrolia.model.IntencaoCompra;
import com.jalrolia.model.ItemPedido;
import com.jalrolia.model.Localizacao;
import com.jalrolia.model.NaoVisita;
import com.jalrolia.model.Pedido;
import com.jalrolia.model.SyncStatus;
import com.jalrolia.model.Visita;
import com.jalrolia.utils.Validacao;
import com.jalrolia.web.SyncManager;
import com.quarara.jalrolia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.List;

import standin.Store;

import static com.jalrolia.TestSupport.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The full and the short sync against the stand-in, and a failing step. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /** The stand-in lives as long as the JVM and delivers each record once per serial: each test has its own serial. */
    private static int serie;

    /**
     * The same store object in every test; a test that changes its records or version restores
     * them in a finally block.
     */
    private Store store;
    /**
     * The exact refusal text the server gives for this test's serial; a full run ends with this
     * message.
     */
    private String recusa;

    @Before
    public void setUp() throws Exception {
        TestSupport.reiniciar();
        store = TestSupport.servidor().store();
        // Due dates are fetched once a day; a key made today has fetched none yet.
        ChaveAcesso chave = TestSupport.chaveAtiva(1);
        chave.setTipoPedidoPadao(2);
        chave.setPoliticaPrecoMinimo(4);
        chave.setSerial(TestSupport.SERIAL + "-SYNC-" + (++serie));
        recusa = "Este servidor não ativa licenças: o serial " + chave.getSerial() + " não pode ser ativado aqui.";
        new ChaveAcessoController().gravarChaveAcesso(chave);
        // The screens that open SyncActivity (Menu, Principal, Sequencial) hold an order in progress,
        // and the start (MainUpMarket) has tested the connection.
        PedidoController.pedidoAtual = PedidoController.novoPedido();
        SyncManager.setConectado(true);
    }

    @Test
    public void sincronizacaoCompletaRecebeTudoEnviaPendentesEParaNaChave() throws Exception {
        SyncActivity tela = Robolectric.buildActivity(SyncActivity.class).setup().get();
        // First run: receives everything; nothing local is pending yet.
        SyncStatus status = rodar(tela, R.id.button_sincronizar);

        DatabaseHelper h = DatabaseManager.getHelper();
        // Each count compares the local rows of one kind with the server's records of that kind,
        // so each receiving step must store every record once.
        assertEquals(store.registros("Produtos").size(), h.getProdutoDao().countOf());
        assertEquals(store.registros("ProdutosFornecedores").size(), h.getProdutoFornecedorDao().countOf());
        assertEquals(store.registros("Precos").size(), h.getPrecoDao().countOf());
        // Two price rows point at product 1, so prices are not stored one per product.
        assertEquals(2, h.getPrecoDao().queryForEq("produto_id", 1).size());
        assertEquals(store.registros("Imagens").size(), h.getImagemDao().countOf());
        // Image rows keep a mini URL ending in /imagens/<id>-mini.jpg; the download test edits
        // this URL.
        assertTrue(h.getImagemDao().queryForId(1).getUrlMini().endsWith("/imagens/1-mini.jpg"));
        assertEquals(store.registros("Promocoes").size(), h.getCadernoPromocaoDao().countOf());
        assertEquals(2, h.getCadernoPromocaoProdutoDao().countOf());
        assertEquals(store.registros("CondPag").size(), h.getCondPagDao().countOf());
        assertEquals(store.registros("TabelasPrecos").size(), h.getTabelaPrecoDao().countOf());
        assertEquals(store.registros("Clientes").size(), h.getClienteDao().countOf());
        assertEquals(store.registros("Vencimentos").size(), h.getVencimentoDao().countOf());
        assertEquals(store.registros("VisitasAgendamento").size(), h.getVisitaAgendamentoDao().countOf());
        assertEquals(store.registros("Transportadoras").size(), h.getTransportadoraDao().countOf());
        assertEquals(store.registros("CarteirasClientes").size(), h.getCarteiraClientesDao().countOf());
        assertEquals(store.registros("CarteirasClientesVendedor").size(), h.getCarteiraClientesVendedorDao().countOf());
        assertEquals(store.registros("CarteirasCobrancas").size(), h.getCarteiraCobrancaDao().countOf());
        assertEquals(store.registros("Estados").size(), h.getEstadoDao().countOf());
        assertEquals(store.registros("Municipios").size(), h.getMunicipioDao().countOf());
        // The orders getPedidos(true) returns match the server's Historicos records in number.
        List<Pedido> historico = new PedidoController().getPedidos(true);
        assertEquals(store.registros("Historicos").size(), historico.size());
        // The run reaches the key refresh, which the licence server refuses: that ends it, shown and saved.
        assertFalse(status.getIsSuccess());
        assertEquals(recusa, status.getErrorMessage());
        // The screen's error view shows the same text the status record holds.
        assertEquals(recusa, ((TextView) tela.findViewById(R.id.textView_error)).getText().toString());

        // The app's own records are sent by the next run and marked with the server's ids.
        Cliente novo = novoCliente("11144477735");
        Pedido pedido = novoPedido(novo);
        pendentes(novo, pedido);
        // The second run still ends at the refused key refresh, but the sending steps before it
        // have already run.
        status = rodar(tela, R.id.button_sincronizar);
        assertEquals(recusa, status.getErrorMessage());

        JsonObject clienteEnviado = store.recebidos("clientes").get(0);
        assertEquals("Padaria Nova", clienteEnviado.get("nome").getAsString());
        Cliente clienteLocal = new ClienteController().getClienteById(novo.getId());
        // The server assigned id 4 to the new client and the app stored it as idWebService.
        assertEquals(4, (int) clienteLocal.getIdWebService());
        assertTrue(new ClienteController().getClientePendentes().isEmpty());
        JsonObject pedidoEnviado = store.recebidos("pedidos").get(0);
        // The order carries cliente_id 4, the client's new server id, so the client is sent and
        // its id stored before the order goes out.
        assertEquals(4, pedidoEnviado.get("cliente_id").getAsInt());
        Pedido pedidoLocal = new PedidoController().getPedidoById(pedido.getId());
        assertTrue(pedidoLocal.getEnviado());
        // The order's server number comes back as its idWebService.
        assertEquals(pedidoEnviado.get("numero").getAsInt(), (int) pedidoLocal.getIdWebService());
        assertEquals(1, store.recebidos("anotacoes").size());
        assertEquals(1, (int) DatabaseManager.getHelper().getAnotacaoDao().queryForAll().get(0).getIdWebService());
        assertEquals(1, store.recebidos("visitas").size());
        // An empty getNotSended list shows that kind was marked sent after the upload.
        assertTrue(new VisitasController().getNotSended().isEmpty());
        assertEquals(1, store.recebidos("naoVisitas").size());
        assertTrue(new NaoVisitasController().getNotSended().isEmpty());
        assertEquals(1, store.recebidos("intencoesCompras").size());
        assertTrue(new IntencoesComprasController().getNotSended().isEmpty());
        // the location goes after the client and the order it points to, with their server ids
        JsonObject local = store.recebidos("localizacoes").get(0);
        assertEquals(4, local.get("cliente_id").getAsInt());
        assertEquals((int) pedidoLocal.getIdWebService(), local.get("pedido_id").getAsInt());
        assertTrue(new LocalizacaoController().getNotSended().isEmpty());
    }

    @Test
    public void passosDeRegrasDeDescontoDepoisDaChaveGravamCadaTipo() throws Exception {
        // Loads the data the rule steps read first.
        receberCadastrosBasicos();
        DatabaseHelper h = DatabaseManager.getHelper();
        // Sixteen rule steps run in order outside the service, each with a no-op callback;
        // afterwards the base rules match the server in number and each later kind has one row.
        BackgroundSync[] passos = {new ReceberRegrasDescontoSync(), new ReceberRegrasDescontoVendedorSync(),
                new ReceberRegrasDescontoCarteirasClientesSync(), new ReceberRegrasDescontoClientesSync(),
                new ReceberRegrasDescontoEstadoSync(), new ReceberRegrasDescontoFamiliaSync(),
                new ReceberRegrasDescontoFornecedorSync(), new ReceberRegrasDescontoGrupoClienteSync(),
                new ReceberRegrasDescontoGrupoProdutoSync(), new ReceberRegrasDescontoMarcaSync(),
                new ReceberRegrasDescontoMunicipioSync(), new ReceberRegrasDescontoProdutoSync(),
                new ReceberRegrasDescontoRegiaoSync(), new ReceberRegrasDescontoTabelaPrecoSync(),
                new ReceberRegrasDescontoTipoCadastroSync(), new ReceberRegrasDescontoTipoConsumoSync()};
        for (BackgroundSync passo : passos) {
            passo.setCallBack(v -> { });
            // The pair's second part tells failure; the assertion message names the step and its
            // error text.
            Pair<String, Validacao> r = passo.execute();
            assertFalse(passo.getClass().getSimpleName() + ": " + r.second.getMensagem(), r.second.getErro());
        }
        assertEquals(store.registros("RegrasDesconto").size(), h.getRegraDescontoDao().countOf());
        assertEquals(1, h.getRegraDescontoVendedorDao().countOf());
        assertEquals(1, h.getRegraDescontoCarteiraClienteDao().countOf());
        assertEquals(1, h.getRegraDescontoClienteDao().countOf());
        assertEquals(1, h.getRegraDescontoEstadoDao().countOf());
        assertEquals(1, h.getRegraDescontoFamiliaDao().countOf());
        assertEquals(1, h.getRegraDescontoFornecedorDao().countOf());
        assertEquals(1, h.getRegraDescontoGrupoClienteDao().countOf());
        assertEquals(1, h.getRegraDescontoGrupoProdutoDao().countOf());
        assertEquals(1, h.getRegraDescontoMarcaDao().countOf());
        assertEquals(1, h.getRegraDescontoMunicipioDao().countOf());
        assertEquals(1, h.getRegraDescontoProdutoDao().countOf());
        assertEquals(1, h.getRegraDescontoRegiaoDao().countOf());
        assertEquals(1, h.getRegraDescontoTabelaPrecoDao().countOf());
        assertEquals(1, h.getRegraDescontoTipoCadastroDao().countOf());
        assertEquals(1, h.getRegraDescontoTipoConsumoDao().countOf());
    }

    @Test
    public void sincronizacaoResumidaRodaAListaCurtaEConclui() throws Exception {
        SyncActivity tela = Robolectric.buildActivity(SyncActivity.class).setup().get();
        SyncStatus status = rodar(tela, R.id.button_sincronizar_resumido);

        // The short list has no key refresh, so it ends well; steps outside it (images, payment
        // conditions, carriers, states, history) are not run.
        assertTrue(status.getIsSuccess());
        assertEquals("Sincronizado com sucesso", status.getErrorMessage());
        DatabaseHelper h = DatabaseManager.getHelper();
        assertEquals(store.registros("Produtos").size(), h.getProdutoDao().countOf());
        assertEquals(store.registros("Precos").size(), h.getPrecoDao().countOf());
        assertEquals(store.registros("Clientes").size(), h.getClienteDao().countOf());
        assertEquals(store.registros("VisitasAgendamento").size(), h.getVisitaAgendamentoDao().countOf());
        // Steps only the full list runs leave zero rows: images, payment conditions, carriers,
        // states, and orders, since no history is received.
        assertEquals(0, h.getImagemDao().countOf());
        assertEquals(0, h.getCondPagDao().countOf());
        assertEquals(0, h.getTransportadoraDao().countOf());
        assertEquals(0, h.getEstadoDao().countOf());
        assertEquals(0, h.getPedidoDao().countOf());

        // a check-in at a client registered here goes out after the client, with its server id
        Cliente novo = novoCliente("12345678909");
        // A null order gives a check-in tied to the client only.
        localizacao(novo, null);
        assertTrue(rodar(tela, R.id.button_sincronizar_resumido).getIsSuccess());
        List<JsonObject> locais = store.recebidos("localizacoes");
        // Only the last received location is checked, since the shared store may hold locations
        // from earlier tests.
        assertEquals((int) new ClienteController().getClienteById(novo.getId()).getIdWebService(),
                locais.get(locais.size() - 1).get("cliente_id").getAsInt());
    }

    @Test
    public void servidorForaDoArTerminaARodadaComAMensagem() throws Exception {
        // Points the private server at a port with no listener, so the first request cannot
        // connect.
        new ChaveAcessoController().setPrivateServerEnv("127.0.0.1:" + portaFechada());
        SyncActivity tela = Robolectric.buildActivity(SyncActivity.class).setup().get();
        SyncStatus status = rodar(tela, R.id.button_sincronizar);

        assertFalse(status.getIsSuccess());
        assertEquals("Houve um problema ao conectar-se com o servidor", status.getErrorMessage());
        assertEquals(status.getErrorMessage(), ((TextView) tela.findViewById(R.id.textView_error)).getText().toString());
        // The run stops before storing any product.
        assertEquals(0, DatabaseManager.getHelper().getProdutoDao().countOf());
    }

    @Test
    public void registroQueOAppRecusaEAvisadoAoServidorETerminaARodada() throws Exception {
        // The first product record is copied with stock set to the string "muito" and stored in
        // its place, so reading stock as a number fails.
        JsonObject original = store.registros("Produtos").get(0);
        JsonObject estragado = original.deepCopy();
        estragado.addProperty("estoque", "muito");
        store.gravar("Produtos", estragado);
        // Counted before the run, since the shared store keeps earlier success reports.
        int avisos = store.recebidos("sucessos").size();
        SyncStatus status;
        SyncActivity tela = Robolectric.buildActivity(SyncActivity.class).setup().get();
        try {
            status = rodar(tela, R.id.button_sincronizar);
        } finally {
            // Restoring in finally keeps the broken record from reaching later tests on the same
            // store.
            store.gravar("Produtos", original);
        }

        // The products' lot fails to process: the failure is reported with setSucesso, the lot
        // stays unconfirmed and that error ends the run.
        List<JsonObject> sucessos = store.recebidos("sucessos");
        assertEquals(avisos + 1, sucessos.size());
        assertEquals("receberLotesProdutos", sucessos.get(avisos).get("hash").getAsString());
        // sucesso "0" reports the failed lot of receberLotesProdutos.
        assertEquals("0", sucessos.get(avisos).get("sucesso").getAsString());
        assertFalse(status.getIsSuccess());
        assertEquals("Erro ao sincornizar produto!", status.getErrorMessage());
        assertEquals(status.getErrorMessage(), ((TextView) tela.findViewById(R.id.textView_error)).getText().toString());
        // No product is stored: the whole lot is dropped.
        assertEquals(0, DatabaseManager.getHelper().getProdutoDao().countOf());
    }

    @Test
    public void pedidoFinalizadoDisparaAResumidaSoComTipoSincronizacao2() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Before the key's sync type is set to 2, the new-order broadcast starts no service.
        app.sendBroadcast(new Intent("com.quarara.newOrder"));
        // An always-true condition makes esperar idle the main looper once, which delivers the
        // broadcast.
        esperar(() -> true);
        assertNull(shadowOf(app).getNextStartedService());

        ChaveAcesso chave = new ChaveAcessoController().getChaveAcesso();
        chave.setTipoSincronizacao(2);
        new ChaveAcessoController().gravarChaveAcesso(chave);
        app.sendBroadcast(new Intent("com.quarara.newOrder"));
        esperar(() -> true);
        Intent servico = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundSyncService.class.getName(), servico.getComponent().getClassName());
        // The started service gets isResumido true, so it runs the short list.
        assertTrue(servico.getBooleanExtra("isResumido", false));
    }

    @Test
    public void servicoReiniciadoPeloSistemaSemIntentRodaACompleta() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A sticky service restarted by the system gets a null intent: the full run, up to the refused key refresh.
        Robolectric.buildService(BackgroundSyncService.class).create().get().onStartCommand(null, 0, 1);
        assertEquals(recusa, registroDaRodada(app).getErrorMessage());
    }

    @Test
    public void avisoDeAtualizacaoQuandoAVersaoDoServidorDifere() throws Exception {
        // Cleared first, so the assertion below shows that opening the screen sets the version.
        AppController.VERSAO_ATUAL = "";
        SyncActivity tela = Robolectric.buildActivity(SyncActivity.class).setup().get();
        // The start set the app's own version from the package (versionName of the manifest).
        assertEquals("1.0", AppController.VERSAO_ATUAL);
        // Sleeps 1.5 s and idles the looper, so work the screen scheduled for later has run before
        // the card's visibility is read.
        SystemClock.sleep(1500);
        esperar(() -> true);
        assertEquals(View.GONE, tela.findViewById(R.id.cardView_atualizacao).getVisibility());

        // A different server version makes a new screen show the update card; finally restores
        // "1.0" for later tests.
        store.setVersao("1.1");
        try {
            SyncActivity outra = Robolectric.buildActivity(SyncActivity.class).setup().get();
            esperar(() -> outra.findViewById(R.id.cardView_atualizacao).getVisibility() == View.VISIBLE);
        } finally {
            store.setVersao("1.0");
        }
    }

    @Test
    public void statusListaAsRodadasEUmToqueMostraOErro() throws Exception {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR, -1);
        // The successful run is dated one hour back and the failed one now, so the failed run
        // sorts first.
        DatabaseManager.getHelper().getSyncStatusDao().create(new SyncStatus(true, "Sincronizado com sucesso", null, c.getTime()));
        DatabaseManager.getHelper().getSyncStatusDao().create(new SyncStatus(false, "Erro ao sincornizar Produto!",
                "Expected a double but was STRING", Calendar.getInstance().getTime()));
        SyncStatusActivity tela = Robolectric.buildActivity(SyncStatusActivity.class).setup().get();
        RecyclerView lista = (RecyclerView) tela.findViewById(R.id.recyclerView_sync_status);
        // Waits until both rows are laid out as children of the list.
        esperar(() -> lista.getChildCount() == 2);
        // Each row gives the outcome label and then the message, each on its own line in textos'
        // output.
        assertTrue(TestSupport.textos(tela).contains("Erro\nErro ao sincornizar Produto!\n"));
        assertTrue(TestSupport.textos(tela).contains("Sucesso\nSincronizado com sucesso\n"));

        // Newest first: the tap on the first row shows that run's exception.
        lista.getChildAt(0).performClick();
        esperar(() -> true);
        // Tapping a row hides the list and shows that run's exception text; OK brings the list
        // back.
        assertEquals(View.GONE, lista.getVisibility());
        assertEquals("Expected a double but was STRING",
                ((TextView) tela.findViewById(R.id.textView_exception)).getText().toString());
        tela.findViewById(R.id.button_ok).performClick();
        assertEquals(View.VISIBLE, lista.getVisibility());
    }

    @Test
    public void baixarImagensGravaOsArquivosEApontaOsQueFaltamNoServidor() throws Exception {
        // Products then images run directly, so image rows exist before the menu action.
        for (BackgroundSync passo : new BackgroundSync[]{new ReceberProdutosSync(), new ReceberImagensSync()}) {
            passo.setCallBack(v -> { });
            assertFalse(passo.execute().second.getErro());
        }
        Imagem segunda = DatabaseManager.getHelper().getImagemDao().queryForId(2);
        // The second image's mini URL is changed to a file the server does not have, so only that
        // download fails.
        segunda.setUrlMini(segunda.getUrlMini().replace("2-mini", "2-mini-apagada"));
        DatabaseManager.getHelper().getImagemDao().update(segunda);
        SyncActivity tela = Robolectric.buildActivity(SyncActivity.class).setup().get();
        MenuBuilder menu = new MenuBuilder(tela);
        tela.onCreateOptionsMenu(menu);
        // Item 0 is the image download entry.
        assertEquals("Baixar Imagens", menu.getItem(0).getTitle());
        menu.performItemAction(menu.getItem(0), 0);

        // Waits past the progress dialog until the summary alert replaces it.
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog resumo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Erros durante o download", shadowOf(resumo).getTitle().toString());
        assertEquals("Ocorreram alguns erros durante o download das imagens.\n\n"
                + "A imagem 2 mini  do produto 2 não foi encontrada no servidor.\n\n", shadowOf(resumo).getMessage().toString());
        // Files are saved as <folder>/<image id>/original.jpg, medium.jpg and mini.jpg under
        // external storage.
        String pasta = Environment.getExternalStorageDirectory().getPath() + "/jalrolia/imagens/";
        for (String arquivo : new String[]{"1/original.jpg", "1/medium.jpg", "1/mini.jpg", "2/original.jpg", "2/medium.jpg"}) {
            assertTrue(arquivo, new File(pasta + arquivo).length() > 0);
        }
        // The failed download leaves no file and a false mini flag, while the same image's other
        // sizes are saved and flagged.
        assertFalse(new File(pasta + "2/mini.jpg").exists());
        Imagem primeira = DatabaseManager.getHelper().getImagemDao().queryForId(1);
        assertTrue(primeira.getIsDownloaded() && primeira.getIsDownloadedMedium() && primeira.getIsDownloadedMini());
        // getPictureMini holds the local path of the saved mini file.
        assertEquals(pasta + "1/mini.jpg", primeira.getPictureMini());
        segunda = DatabaseManager.getHelper().getImagemDao().queryForId(2);
        assertTrue(segunda.getIsDownloaded());
        assertFalse(segunda.getIsDownloadedMini());
    }

    // ------------------------------------------------------------------ helpers

    /** Taps the button, runs the service the screen started as the host would, and waits for the run's record. */
    private SyncStatus rodar(SyncActivity tela, int botao) throws Exception {
        // Robolectric records service starts without running them, so the intent the tap produced
        // is read back, the service is built with it and one start command is delivered.
        Application app = RuntimeEnvironment.getApplication();
        tela.findViewById(botao).performClick();
        Intent servico = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundSyncService.class.getName(), servico.getComponent().getClassName());
        Robolectric.buildService(BackgroundSyncService.class, servico).create().startCommand(0, 1);
        return registroDaRodada(app);
    }

    /** The run saves its record, then opens the status screen: waits for that and returns the record. */
    private static SyncStatus registroDaRodada(Application app) throws Exception {
        // The run opens SyncStatusActivity only after saving its record, so a started activity
        // means the record exists; the newest record by id is this run's.
        esperar(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent aberta = shadowOf(app).getNextStartedActivity();
        assertEquals(SyncStatusActivity.class.getName(), aberta.getComponent().getClassName());
        return DatabaseManager.getHelper().getSyncStatusDao().queryBuilder().orderBy("id", false).queryForFirst();
    }

    /** The steps the discount rules read from (products, clients, price tables), run as the service runs them. */
    private static int portaFechada() throws Exception {
        // Binds a free port and closes the socket on return, which leaves a port number with no
        // listener for the connection-failure test.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Runs the base receiving steps outside the service, each with a no-op callback, and fails on
     * the first step that reports an error; novoCliente and novoPedido depend on what these steps
     * store.
     */
    static void receberCadastrosBasicos() {
        BackgroundSync[] passos = {new ReceberProdutosSync(), new ReceberProdutosFornecedoresSync(), new ReceberPrecosSync(),
                new ReceberCondPagSync(), new ReceberTabelasPrecosSync(), new ReceberClientesSync(),
                new ReceberCarteirasClientesSync(), new ReceberEstadosSync(), new ReceberMunicipiosSync()};
        for (BackgroundSync passo : passos) {
            passo.setCallBack(v -> { });
            assertFalse(passo.execute().second.getErro());
        }
    }

    /**
     * Stores a new client locally with no server id and flags it as changed, which the full and
     * send-orders runs pick up as pending. Municipality 3509502 and state 35 must already be
     * received; otherwise queryForId returns null and the client is stored without them.
     */
    static Cliente novoCliente(String cnpjCpf) throws Exception {
        Cliente c = new Cliente();
        c.setNome("Padaria Nova");
        c.setNomeFantasia("Padaria Nova");
        c.setCnpjCpf(cnpjCpf);
        c.setInscricaoEstadual("");
        c.setLogradouro("Rua Nova");
        c.setNumero(10);
        c.setBairro("Centro");
        c.setComplemento("");
        c.setCep("13015000");
        c.setEmail("padaria@nova.example");
        c.setTelefone("1930000000");
        c.setCelular("19990000000");
        c.setObservacao("");
        c.setAtivo(true);
        c.setVendedorId(1);
        c.setTipoConsumo(1);
        c.setMunicipio(DatabaseManager.getHelper().getMunicipioDao().queryForId(3509502));
        c.setEstado(DatabaseManager.getHelper().getEstadoDao().queryForId(35));
        c.setAlterado(1);
        Validacao v = new ClienteController().gravaCliente(c);
        assertFalse(v.getMensagem(), v.getErro());
        return c;
    }

    /**
     * Builds and stores an unsent order for the client from received rows: payment condition 1,
     * product 1, price table 1, two units at 15.9. addItem's result is checked before gravaPedido,
     * so a refused item fails here and is never saved.
     */
    static Pedido novoPedido(Cliente cliente) {
        Pedido p = PedidoController.novoPedido();
        p.setCliente(cliente);
        p.setCondPag(new CondPagController().getCondPagById(1));
        p.setTipo(2);
        ItemPedido item = new ItemPedido();
        item.setProduto(new ProdutoController().getProdutoById(1));
        item.setTabelaPreco(new TabelaPrecoController().getTabelaPrecoById(1));
        item.setQuantidade(2d);
        item.setValor(15.9, 0d, 15.9);
        Validacao v = p.addItem(item);
        assertFalse(v.getMensagem(), v.getErro());
        v = new PedidoController().gravaPedido(p);
        assertFalse(v.getMensagem(), v.getErro());
        return p;
    }

    /**
     * Stores one unsent record of each kind the full run sends: a note and a visit for the new
     * client, a non-visit at the received client with server id 2, a purchase intention of five
     * units of product 2 with none served, and a location tied to client and order.
     */
    private void pendentes(Cliente cliente, Pedido pedido) throws Exception {
        Anotacao a = new Anotacao();
        a.setCliente(cliente);
        a.setConteudo("Ligar na segunda");
        a.setData(Calendar.getInstance().getTime());
        a.setIsEnviado(false);
        new AnotacoesController().gravaAnotacao(a);
        Visita v = new Visita();
        v.setCliente(cliente);
        v.setPedido(pedido);
        v.setData(Calendar.getInstance().getTime());
        v.setSended(false);
        new VisitasController().gravaVisita(v);
        NaoVisita nv = new NaoVisita();
        nv.setCliente(new ClienteController().getClienteByidWebService(2));
        nv.setData(Calendar.getInstance().getTime());
        nv.setJustificativa("Loja fechada");
        nv.setSended(false);
        new NaoVisitasController().gravaNaoVisita(nv);
        IntencaoCompra ic = new IntencaoCompra();
        ic.setProduto(new ProdutoController().getProdutoById(2));
        ic.setCliente(cliente);
        ic.setVendedor(new ChaveAcessoController().getChaveAcesso().getVendedor());
        ic.setQuantidade(5d);
        ic.setQuantidadeAtendida(0d);
        ic.setIsAtivo(true);
        ic.setIsEnviado(false);
        new IntencoesComprasController().gravaIntencaoCompra(ic);
        localizacao(cliente, pedido);
    }

    /** A stored location at the client, tied to the order when there is one. */
    private static void localizacao(Cliente cliente, Pedido pedido) {
        // Fixed coordinates; a null pedido leaves the location tied to the client only.
        Localizacao l = new Localizacao();
        l.setData(Calendar.getInstance().getTime());
        l.setLatitude(-22.9);
        l.setLongitude(-47.06);
        l.setCliente(cliente);
        l.setPedido(pedido);
        new LocalizacaoController().gravaLocalizacao(l);
    }
}
