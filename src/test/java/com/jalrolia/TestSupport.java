package com.jalrolia;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalrolia.activity.MainUpMarket;
import com.jalrolia.controllers.AppController;
import com.jalrolia.controllers.ChaveAcessoController;
import com.jalrolia.controllers.ClienteController;
import com.jalrolia.controllers.MunicipioController;
import com.jalrolia.controllers.PedidoController;
import com.jalrolia.controllers.PrecoController;
import com.jalrolia.controllers.ProdutoController;
import com.jalrolia.controllers.ProdutoFiltroController;
import com.jalrolia.controllers.VendedorController;
import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.ChaveAcesso;
import com.jalrolia.model.Vendedor;
import com.jalrolia.utils.RetrofitFactory;
import com.jalrolia.web.SenderMail;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test set-up. Robolectric keeps the app's classes loaded between the tests of a class, so
 * the static state the app keeps is cleared before each test; the stand-in back-end runs once per
 * test JVM.
 */
public final class TestSupport {

    public static final String SERIAL = "SERIAL-TESTE";

    private static StandInServer servidor;

    private TestSupport() {
    }

    public static StandInServer servidor() throws IOException {
        if (servidor == null) {
            servidor = StandInServer.start(0, 0);
        }
        return servidor;
    }

    /** Clears the app's static state and opens the test's own database. */
    public static void reiniciar() {
        set(DatabaseManager.class, "instance", null);
        set(DatabaseManager.class, "helper", null);
        set(ChaveAcessoController.class, "currentChaveAcesso", null);
        set(SenderMail.class, "instance", null);
        set(RetrofitFactory.class, "restAdapterExterno", null);
        set(RetrofitFactory.class, "restAdapterInterno", null);
        PedidoController.pedidoAtual = null;
        PedidoController.itemAtual = null;
        PedidoController.editandoItem = false;
        ClienteController.clienteAtual = null;
        ClienteController.listaClientes = null;
        ProdutoController.listaProdutos = null;
        ProdutoController.novosProdutos = null;
        ProdutoController.queryProduto = "";
        ProdutoFiltroController.filtroAtual = null;
        PrecoController.precoAtual = null;
        PrecoController.precoPersonalizado = 0d;
        MunicipioController.MUNICIPIO_ATUAL = 0L;
        MainUpMarket.finalizar = false;
        AppController.bloquearCarrinho = false;
        AppController.bloquearProdutos = false;
        AppController.produtoSelecionado = null;
        DatabaseManager.init(RuntimeEnvironment.getApplication());
        if (Boolean.getBoolean("teste.log")) {
            ShadowLog.stream = System.out;
        }
    }

    /**
     * Stores an unactivated key whose private-server setting points at the stand-in, as the
     * activation screen's "Servidor Privado" does.
     */
    public static ChaveAcesso chaveNaoAtivada() throws IOException {
        ChaveAcessoController cac = new ChaveAcessoController();
        // Row 1 exists before the activation screen, as on the app's own start.
        cac.getChaveAcesso();
        cac.setPrivateServerEnv("127.0.0.1:" + servidor().httpsPort());
        return cac.getChaveAcesso();
    }

    /**
     * Test code alone stores an active key (the licence server never grants one): the seller of
     * the seed and the stand-in's addresses.
     */
    public static ChaveAcesso chaveAtiva(int layoutPda) throws IOException {
        Vendedor vendedor = new Gson().fromJson("{\"id\":1,\"nome\":\"Vendedor Teste\"}", Vendedor.class);
        new VendedorController().gravaVendedor(vendedor);
        ChaveAcesso chave = chaveNaoAtivada();
        chave.setSerial(SERIAL);
        chave.setVendedor(vendedor);
        chave.setAtivo(true);
        chave.setLayoutPda(layoutPda);
        chave.setPoliticaPreco(2);
        chave.setCadastroCliente(0);
        chave.setBloqueiaAcrescimo(0);
        chave.setApenasClientesVendedor(false);
        chave.setIpServerExternal("http://127.0.0.1:" + servidor().httpPort());
        chave.setIpServerInternal("http://127.0.0.1:" + servidor().httpPort());
        new ChaveAcessoController().gravarChaveAcesso(chave);
        return chave;
    }

    /** The visible texts of a screen, in layout order. */
    public static String textos(Activity activity) {
        StringBuilder sb = new StringBuilder();
        textos(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void textos(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                textos(g.getChildAt(i), sb);
            }
        }
    }

    /** Runs the main looper until the condition holds; background work runs on real threads. */
    public static void esperar(BooleanSupplier condicao) {
        long fim = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > fim) {
                throw new AssertionError("tempo esgotado");
            }
            SystemClock.sleep(20);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void set(Class<?> classe, String campo, Object valor) {
        try {
            Field f = classe.getDeclaredField(campo);
            f.setAccessible(true);
            f.set(null, valor);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
