/*
 * Prepares the app for a Robolectric test and reads its screens back. reiniciar resets the app's
 * static fields, by direct assignment or by reflection through set, and then opens a fresh
 * database. servidor starts the local StandInServer on its first call and keeps it in a static
 * field. chaveNaoAtivada and chaveAtiva store the access key the app takes its server addresses
 * from. gravaDadosTelas fills the database through the app's own controllers, checking each result
 * with verifica. Call reiniciar before the key and data methods, since they write through the
 * database it opens.
 */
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

    /**
     * Base serial of the active key; the sync tests append a suffix and a counter, so each test
     * presents its own serial to the server.
     */
    public static final String SERIAL = "SERIAL-TESTE";

    /**
     * Null until the first servidor call; every later call returns the same instance, so the
     * records its store holds carry over from one test to the next.
     */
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
        // Public static fields are reset by plain assignment; the private ones above need set.
        // Together they cover the current order and item, client, product lists and query, filter,
        // price, municipality and the app's blocking flags, so no test starts with another test's
        // selection.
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
        // Runs only after the instance and helper fields were set to null, so init starts with no
        // database object from an earlier test and binds to the current Robolectric application.
        DatabaseManager.init(RuntimeEnvironment.getApplication());
        // Boolean.getBoolean reads the JVM system property teste.log; only when it is "true" does
        // Robolectric's log output go to the console.
        if (Boolean.getBoolean("teste.log")) {
            ShadowLog.stream = System.out;
        }
    }

    /**
     * Stores an unactivated key whose private-server setting points at the stand-in, as the
     * activation screen's "Servidor Privado" does.
     */
    public static ChaveAcesso chaveNaoAtivada() throws IOException {
        // The first getChaveAcesso makes sure row 1 exists before the private-server setting is
        // written to it.
        ChaveAcessoController cac = new ChaveAcessoController();
        // Row 1 exists before the activation screen, as on the app's own start.
        cac.getChaveAcesso();
        // The private server points at the HTTPS port, whereas chaveAtiva gives the external and
        // internal addresses the HTTP port.
        cac.setPrivateServerEnv("127.0.0.1:" + servidor().httpsPort());
        // The key is fetched after setPrivateServerEnv and not before it, so the caller gets it
        // with that setting applied.
        return cac.getChaveAcesso();
    }

    /**
     * Test code alone stores an active key (the licence server never grants one): the seller of
     * the seed and the stand-in's addresses.
     */
    public static ChaveAcesso chaveAtiva(int layoutPda) throws IOException {
        // Gson fills only id and name. The seller is stored before the key refers to it, and its
        // id 1 is the vendedor_id the seed clients and novoCliente use.
        Vendedor vendedor = new Gson().fromJson("{\"id\":1,\"nome\":\"Vendedor Teste\"}", Vendedor.class);
        new VendedorController().gravaVendedor(vendedor);
        // Builds on the unactivated key, so the private-server setting is kept and only the fields
        // set below change.
        ChaveAcesso chave = chaveNaoAtivada();
        chave.setSerial(SERIAL);
        chave.setVendedor(vendedor);
        chave.setAtivo(true);
        chave.setLayoutPda(layoutPda);
        chave.setPoliticaPreco(2);
        chave.setCadastroCliente(0);
        chave.setBloqueiaAcrescimo(0);
        chave.setApenasClientesVendedor(false);
        // Both addresses use the HTTP port, while the private-server setting kept from
        // chaveNaoAtivada uses the HTTPS port.
        chave.setIpServerExternal("http://127.0.0.1:" + servidor().httpPort());
        chave.setIpServerInternal("http://127.0.0.1:" + servidor().httpPort());
        // A fresh controller writes the changed key; until this call the changes exist only on the
        // returned object.
        new ChaveAcessoController().gravarChaveAcesso(chave);
        return chave;
    }

    /** The visible texts of a screen, in layout order. */
    public static String textos(Activity activity) {
        StringBuilder sb = new StringBuilder();
        textos(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    /**
     * Walks the tree depth-first, parent before children, so lines follow layout order. A view
     * that is INVISIBLE or GONE hides its whole subtree. Buttons and other TextView subclasses
     * count too; a TextView with empty text adds nothing. Each text ends with a newline, so a row
     * showing "Erro" above a message gives "Erro\n" followed by the message and "\n".
     */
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
        // 60000 ms deadline in wall-clock time. Thread.sleep alone adds at least 20 ms per round,
        // so the loop runs at most about 3000 rounds before it fails.
        long fim = System.currentTimeMillis() + 60000;
        while (true) {
            // The looper is idled before the condition is checked, so main-thread messages posted
            // by background threads are handled first. A condition that is already true returns
            // after one pass, which is why esperar(() -> true) just flushes pending main-thread
            // work.
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > fim) {
                throw new AssertionError("tempo esgotado");
            }
            // Under Robolectric this advances the emulated clock, so delayed main-thread messages
            // come due; the Thread.sleep below gives the real background threads time to progress.
            SystemClock.sleep(20);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt is rethrown unchecked, which ends the wait.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Writes a static field by name, private or not; the null target works only because the field
     * is static. A missing or inaccessible field raises IllegalStateException instead of being
     * skipped, so a renamed field makes reiniciar fail at once.
     */
    private static void set(Class<?> classe, String campo, Object valor) {
        try {
            Field f = classe.getDeclaredField(campo);
            f.setAccessible(true);
            f.set(null, valor);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- main screens: the data the product and client screens list ----

    /**
     * Stores, through the app's controllers, a price table of the seller, three products (ref 12
     * "Café torrado" of group Mercearia registered two days ago, ref 5 "Parafuso 12mm" of group
     * Ferragens and ref 30 "Açúcar cristal" of Mercearia, both registered two months ago), two
     * clients in two municipalities (the first with a payment condition, a price table and an
     * overdue title) and a stored order of the first client with 3 × ref 12. Needs chaveAtiva.
     */
    public static void gravaDadosTelas() throws Exception {
        // Gson's fromJson on a string parses leniently, so the single-quoted JSON below is
        // accepted; the yyyy-MM-dd format applies to the date fields read here.
        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().setDateFormat("yyyy-MM-dd").create();
        ChaveAcesso chave = new ChaveAcessoController().getChaveAcesso();
        // Prices are read against the current order, which the app always holds once it runs.
        PedidoController.pedidoAtual = PedidoController.novoPedido();
        // Table id 1 is the one every price row from produto refers to through
        // 'tabelaPreco':{'id':1}.
        com.jalrolia.model.TabelaPreco tabela = gson.fromJson(
                "{'id':1,'descricao':'Tabela Varejo','taxaDescontoMaximo':10.0,'isAtivo':true}", com.jalrolia.model.TabelaPreco.class);
        verifica(new com.jalrolia.controllers.TabelaPrecoController().gravaTabPreco(tabela));
        com.jalrolia.model.TabelaPrecoVendedor tpv = new com.jalrolia.model.TabelaPrecoVendedor();
        tpv.setTabelaPreco(tabela);
        tpv.setVendedor(chave.getVendedor());
        verifica(new com.jalrolia.controllers.TabelaPrecoVendedorController().gravaTabelaPrecoVendedor(tpv));
        // dia is long (24 × 60 × 60 × 1000 = 86,400,000), so 60 × dia = 5,184,000,000 is computed
        // in long arithmetic; in int it would overflow.
        long dia = 24L * 60 * 60 * 1000;
        // The first and third products share group id 1, so gravarGrupo is called twice with that
        // group.
        produto(gson, 1, 12, "Café torrado 500g", "{'id':1,'descricao':'Mercearia'}", 15.9, 2 * dia);
        produto(gson, 2, 5, "Parafuso 12mm", "{'id':2,'descricao':'Ferragens'}", 2.5, 60 * dia);
        produto(gson, 3, 30, "Açúcar cristal 5kg", "{'id':1,'descricao':'Mercearia'}", 24.5, 60 * dia);
        com.jalrolia.model.CondPag condPag = gson.fromJson("{'id':1,'descricao':'30 dias','isAtivo':true,'acrescimoFinal':0.0}",
                com.jalrolia.model.CondPag.class);
        verifica(new com.jalrolia.controllers.CondPagController().gravaCondPag(condPag));
        com.jalrolia.model.Estado sp = gson.fromJson("{'id':35,'sigla':'SP','nome':'São Paulo'}", com.jalrolia.model.Estado.class);
        verifica(new com.jalrolia.controllers.EstadoController().gravarEstado(sp));
        // Each municipality's id doubles as its ibge code.
        com.jalrolia.model.Municipio saoPaulo = municipio(gson, sp, 3550308, "São Paulo");
        com.jalrolia.model.Municipio campinas = municipio(gson, sp, 3509502, "Campinas");
        com.jalrolia.model.Cliente bomPreco = gson.fromJson("{'idWebService':1,'idErp':501,'isAtivo':true,'nome':'Mercado Bom Preço Ltda',"
                + "'nomeFantasia':'Bom Preço','cnpjCpf':'11222333000181','logradouro':'Rua das Flores','numero':120,"
                + "'bairro':'Centro','cep':'01001000','email':'compras@bompreco.example','vendedor_id':1,'tipoConsumo':2}",
                com.jalrolia.model.Cliente.class);
        bomPreco.setMunicipio(saoPaulo);
        bomPreco.setEstado(sp);
        bomPreco.setCondPag(condPag);
        bomPreco.setTabelaPreco(tabela);
        // Only this first client gets a payment condition and a price table; the second client
        // below has neither.
        verifica(new ClienteController().gravaCliente(bomPreco, false));
        com.jalrolia.model.Cliente padaria = gson.fromJson("{'idWebService':2,'idErp':502,'isAtivo':true,'nome':'Padaria Central',"
                + "'nomeFantasia':'Central','cnpjCpf':'52998224725','logradouro':'Avenida Brasil','numero':45,"
                + "'bairro':'Cambuí','cep':'13025000','vendedor_id':1,'tipoConsumo':1}", com.jalrolia.model.Cliente.class);
        padaria.setMunicipio(campinas);
        padaria.setEstado(sp);
        verifica(new ClienteController().gravaCliente(padaria, false));
        com.jalrolia.model.Vencimento vencimento = gson.fromJson(
                "{'id':1,'documento':'NF 4521/1','dataVencimento':'2024-02-10','valor':350.0,'observacao':''}", com.jalrolia.model.Vencimento.class);
        vencimento.setCliente(bomPreco);
        verifica(new com.jalrolia.controllers.VencimentosController().gravaVencimento(vencimento));
        // A second novoPedido separate from pedidoAtual, dated five days back, holding three units
        // of product id 1 at the same 15.9 its price row stores.
        com.jalrolia.model.Pedido pedido = PedidoController.novoPedido();
        pedido.setCliente(bomPreco);
        pedido.setCondPag(condPag);
        pedido.setTipo(2);
        pedido.setData(new java.util.Date(System.currentTimeMillis() - 5 * dia));
        com.jalrolia.model.ItemPedido item = new com.jalrolia.model.ItemPedido();
        item.setProduto(new ProdutoController().getProdutoById(1));
        item.setQuantidade(3d);
        item.setValor(15.9, 0d, 15.9);
        pedido.addItem(item);
        verifica(new PedidoController().gravaPedido(pedido, true));
    }

    /**
     * Splices the arguments into single-quoted JSON, so descriptions and groups must not contain a
     * single quote. Every product gets stock 50, package quantity 1 and unit UN. The group and
     * unit are stored before the product and the price after it, with the price id equal to the
     * product id, in table 1. Example: idade 60 × dia gives a registration date sixty days before
     * now.
     */
    private static void produto(com.google.gson.Gson gson, int id, long ref, String descricao, String grupo, double preco,
            long idade) throws Exception {
        com.jalrolia.model.Produto p = gson.fromJson("{'id':" + id + ",'referencia':" + ref + ",'descricao':'" + descricao
                + "','estoque':50.0,'quantidadeEmbalagem':1.0,'isAtivo':true,'observacao':'','custo':1.0,"
                + "'unidadeMedida':{'id':1,'descricao':'Unidade','sigla':'UN','isFracionario':false},'grupo':" + grupo + "}",
                com.jalrolia.model.Produto.class);
        p.setDataCadastro(new java.util.Date(System.currentTimeMillis() - idade));
        verifica(new com.jalrolia.controllers.GrupoController().gravarGrupo(p.getGrupo()));
        verifica(new com.jalrolia.controllers.UnidadeMedidaController().gravarUnidadeMedida(p.getUnidadeMedida()));
        verifica(new ProdutoController().gravaProduto(p));
        com.jalrolia.model.Preco pr = gson.fromJson("{'id':" + id + ",'preco':" + preco + ",'produto_id':" + id + ",'referencia':" + ref
                + ",'personalizado':false,'tabelaPreco':{'id':1}}", com.jalrolia.model.Preco.class);
        pr.setProduto(p);
        verifica(new PrecoController().gravaPreco(pr));
    }

    private static com.jalrolia.model.Municipio municipio(com.google.gson.Gson gson, com.jalrolia.model.Estado estado, int id,
            String nome) {
        // The id is used for both id and ibge.
        com.jalrolia.model.Municipio m = gson.fromJson("{'id':" + id + ",'nome':'" + nome + "','ibge':" + id + "}",
                com.jalrolia.model.Municipio.class);
        m.setEstado(estado);
        verifica(new MunicipioController().gravarMunicipio(m));
        return m;
    }

    /** The visible texts of one view and its children. */
    public static String textosDe(View v) {
        // Same walk as textos, but it can start at any view, so a single row or panel can be read
        // on its own.
        StringBuilder sb = new StringBuilder();
        textos(v, sb);
        return sb.toString();
    }

    /**
     * Turns a failed Validacao into an IllegalStateException carrying the controller's message and
     * cause, so a seed write that fails stops the set-up at that write.
     */
    private static void verifica(com.jalrolia.utils.Validacao v) {
        if (v.getErro()) {
            throw new IllegalStateException(v.getMensagem(), v.getException());
        }
    }
}
