/*
 * Seeds order test data through the app's DAOs and controllers, then offers lookups and a builder
 * for the current order. gravar saves the records in dependency order: unit before products,
 * tables before prices, state before municipality, and conditions before clients. The lookup
 * helpers only work after it has run. The screen helpers keep one static map from each activity
 * started by proxima to its ActivityController. retomar uses it to pause and resume a screen, and
 * fecharTerminadas uses it to run finished screens through pause, stop and destroy. menu builds an
 * options menu by reflection and clicks an item found by its title.
 */
package com.jalrolia;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalrolia.activity.AdicionarProdutoActivity;
import com.jalrolia.activity.PrincipalActivity;
import com.jalrolia.controllers.AppController;
import com.jalrolia.controllers.ChaveAcessoController;
import com.jalrolia.controllers.CarteirasCobrancasController;
import com.jalrolia.controllers.ClienteController;
import com.jalrolia.model.CarteiraCobranca;
import com.jalrolia.model.Transportadora;
import com.jalrolia.controllers.TabelaPrecoVendedorController;
import com.jalrolia.model.Estado;
import com.jalrolia.model.Municipio;
import com.jalrolia.model.TabelaPrecoVendedor;
import com.jalrolia.controllers.CondPagController;
import com.jalrolia.controllers.PedidoController;
import com.jalrolia.controllers.PrecoController;
import com.jalrolia.controllers.ProdutoController;
import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.Cliente;
import com.jalrolia.model.CondPag;
import com.jalrolia.model.ItemPedido;
import com.jalrolia.model.Pedido;
import com.jalrolia.model.Preco;
import com.jalrolia.model.Produto;
import com.jalrolia.model.TabelaPreco;
import com.jalrolia.model.UnidadeMedida;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Order test data, stored through the app's own controllers (a slice of stubs/server/seed.json),
 * and small screen helpers shared by the order tests.
 */
final class PedidoDados {

    /**
     * The product ids gravar stores, and the ids that item and pedidoAtual expect.
     */
    static final int CAFE = 1;
    static final int ACUCAR = 2;

    /**
     * Static and keyed by activity instance. Entries are added by proxima and removed only by
     * fecharTerminadas once the activity is finishing, so unfinished entries outlive a single
     * test.
     */
    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new HashMap<>();

    private PedidoDados() {
    }

    /** Products café (tables 15,90 / 14,30) and açúcar (24,50 / 22,00), cond. 1 and 2, two clients. */
    static void gravar() throws Exception {
        Gson gson = new Gson();
        // Unit 1 is saved first because each product's JSON refers to unidadeMedida id 1.
        DatabaseManager.getHelper().getUnidadeMedidaDao().createOrUpdate(
                gson.fromJson("{\"id\":1,\"descricao\":\"Unidade\",\"sigla\":\"UN\",\"isFracionario\":false}", UnidadeMedida.class));
        TabelaPreco varejo = gson.fromJson("{\"id\":1,\"descricao\":\"Tabela Varejo\",\"taxaDescontoMaximo\":10.0,\"isAtivo\":true}", TabelaPreco.class);
        TabelaPreco atacado = gson.fromJson("{\"id\":2,\"descricao\":\"Tabela Atacado\",\"taxaDescontoMaximo\":5.0,\"isAtivo\":true}", TabelaPreco.class);
        DatabaseManager.getHelper().getTabelaPrecoDao().createOrUpdate(varejo);
        DatabaseManager.getHelper().getTabelaPrecoDao().createOrUpdate(atacado);
        // Arguments are id, reference, description, cost and stock. Café costs 9.5 with 120 in
        // stock; açúcar costs 14.0 with 60.
        produto(CAFE, 1001, "Café torrado 500g", 9.5, 120.0);
        produto(ACUCAR, 1002, "Açúcar cristal 5kg", 14.0, 60.0);
        // Price ids 1, 2, 4 and 5 each link a product to a table. The retail table has 15.9 and
        // 24.5, and the wholesale table has 14.3 and 22.0.
        preco(1, CAFE, varejo, 15.9);
        preco(2, ACUCAR, varejo, 24.5);
        preco(4, CAFE, atacado, 14.3);
        preco(5, ACUCAR, atacado, 22.0);
        // Both tables are linked to the seller of the stored access key, so gravar relies on that
        // key already holding a seller.
        for (TabelaPreco t : new TabelaPreco[]{varejo, atacado}) {
            TabelaPrecoVendedor tpv = new TabelaPrecoVendedor();
            tpv.setTabelaPreco(t);
            tpv.setVendedor(new ChaveAcessoController().getChaveAcesso().getVendedor());
            // Asserting on getErro makes a failed save stop the test here, rather than show up
            // later as missing data.
            assertFalse(new TabelaPrecoVendedorController().gravaTabelaPrecoVendedor(tpv).getErro());
        }
        // State 35 is saved before the municipality, whose JSON refers to estado id 35. SP then
        // points both clients at this pair.
        DatabaseManager.getHelper().getEstadoDao().createOrUpdate(gson.fromJson("{\"id\":35,\"sigla\":\"SP\",\"nome\":\"São Paulo\"}", Estado.class));
        DatabaseManager.getHelper().getMunicipioDao().createOrUpdate(gson.fromJson(
                "{\"id\":3550308,\"nome\":\"São Paulo\",\"ibge\":3550308,\"estado\":{\"id\":35}}", Municipio.class));
        new CarteirasCobrancasController().gravaCarteirasCobrancas(
                gson.fromJson("{\"id\":1,\"descricao\":\"Boleto bancário\",\"isAtivo\":true}", CarteiraCobranca.class));
        DatabaseManager.getHelper().getTransportadoraDao().createOrUpdate(
                gson.fromJson("{\"id\":1,\"idErp\":801,\"nome\":\"Transportes Rápido Ltda\"}", Transportadora.class));
        // Condition 1 has no final surcharge; condition 2 has acrescimoFinal 2.5.
        CondPagController cpc = new CondPagController();
        cpc.gravaCondPag(gson.fromJson("{\"id\":1,\"descricao\":\"À vista\",\"isAtivo\":true,\"acrescimoFinal\":0.0}", CondPag.class));
        cpc.gravaCondPag(gson.fromJson("{\"id\":2,\"descricao\":\"30/60 dias\",\"isAtivo\":true,\"acrescimoFinal\":2.5}", CondPag.class));
        // The first client has web-service id 1, condition 1 and the retail table. The second has
        // web-service id 3, condition 1 and no price table.
        cliente("{\"idErp\":501,\"idWebService\":1,\"isAtivo\":true,\"nome\":\"Mercado Bom Preço Ltda\",\"cnpjCpf\":\"11222333000181\","
                + "\"email\":\"compras@bompreco.example\",\"tipoConsumo\":1," + SP + "}", 1, varejo);
        cliente("{\"idErp\":503,\"idWebService\":3,\"isAtivo\":true,\"nome\":\"Maria Souza\",\"cnpjCpf\":\"52998224725\","
                + "\"email\":\"maria@mercearia.example\",\"tipoConsumo\":1," + SP + "}", 1, null);
    }

    /**
     * A compile-time constant, so gravar can use it even though it is declared below. It is
     * appended as the last field of each client's JSON.
     */
    private static final String SP = "\"municipio\":{\"id\":3550308},\"estado\":{\"id\":35}";

    private static void produto(int id, long ref, String descricao, double custo, double estoque) {
        // The description is pasted into the JSON without escaping, so it must not contain a
        // double quote or a backslash.
        Produto p = new Gson().fromJson("{\"id\":" + id + ",\"referencia\":" + ref + ",\"descricao\":\"" + descricao
                + "\",\"estoque\":" + estoque + ",\"quantidadeEmbalagem\":1.0,\"isAtivo\":true,\"observacao\":\"\",\"custo\":" + custo
                + ",\"unidadeMedida\":{\"id\":1}}", Produto.class);
        assertFalse(new ProdutoController().gravaProduto(p).getErro());
    }

    private static void preco(int id, int produto, TabelaPreco tabela, double valor) {
        // The JSON supplies only the id and the value. Product and table are then set as loaded
        // objects.
        Preco p = new Gson().fromJson("{\"id\":" + id + ",\"preco\":" + valor + "}", Preco.class);
        p.setProduto(new ProdutoController().getProdutoById(produto));
        p.setTabelaPreco(tabela);
        assertFalse(new PrecoController().gravaPreco(p).getErro());
    }

    private static void cliente(String json, int condPag, TabelaPreco tabela) {
        Cliente c = new Gson().fromJson(json, Cliente.class);
        c.setCondPag(new CondPagController().getCondPagById(condPag));
        c.setTabelaPreco(tabela);
        assertFalse(new ClienteController().gravaCliente(c, true).getErro());
    }

    static Produto produto(int id) {
        return new ProdutoController().getProdutoById(id);
    }

    static Cliente cliente(String nome) {
        // Returns the first client the name search finds. If there is none, get(0) throws
        // IndexOutOfBoundsException.
        return new ClienteController().getClientesByNames(nome).get(0);
    }

    static CondPag condPag(int id) {
        return new CondPagController().getCondPagById(id);
    }

    /** An item at the product's table price, as AdicionarProdutoFragment.adicionar builds it. */
    static ItemPedido item(Pedido pedido, int produto, double quantidade) {
        ItemPedido item = new ItemPedido();
        item.setProduto(produto(produto));
        item.setQuantidade(quantidade);
        // The price is the product's base price, read from getPrecoBase.
        double preco = item.getProduto().getPrecoBase().getPreco();
        item.setValor(preco, 0.0, preco);
        item.setPedido(pedido);
        // The item is linked both ways, to the order and from the order's item list.
        pedido.addItem(item);
        return item;
    }

    /** A current order for the client with the given items (product id, quantity pairs). */
    static Pedido pedidoAtual(String cliente, int condPag, double... itens) {
        // Replaces the static current order, so screens and helpers that read
        // PedidoController.pedidoAtual see this one.
        PedidoController.pedidoAtual = PedidoController.novoPedido();
        Pedido p = PedidoController.pedidoAtual;
        // A null client name or a condition of 0 leaves that field unset, so tests can build
        // incomplete orders.
        p.setCliente(cliente == null ? null : cliente(cliente));
        p.setCondPag(condPag == 0 ? null : condPag(condPag));
        // Values are read as pairs. For example, pedidoAtual(name, 1, CAFE, 2, ACUCAR, 1) adds 2
        // café and 1 açúcar. An odd count throws on the missing quantity.
        for (int i = 0; i < itens.length; i += 2) {
            item(p, (int) itens[i], itens[i + 1]);
        }
        return p;
    }

    /** The current order's item prices, unrounded, in the order they were added. */
    static String precos() {
        ArrayList<Double> precos = new ArrayList<>();
        for (ItemPedido item : PedidoController.pedidoAtual.getItens()) precos.add(item.getValor());
        // The list's toString gives text such as "[15.9, 24.5]".
        return precos.toString();
    }

    /** P: the product tap's AppController.openAdicionarItem, then the add-item screen. */
    static AdicionarProdutoActivity abrirProduto(PrincipalActivity p, int produto) {
        AppController.openAdicionarItem(produto(produto), p);
        return proxima(p, AdicionarProdutoActivity.class);
    }

    /** Starts the activity the given one asked for, with its intent. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T proxima(Activity origem, Class<T> classe) {
        // Takes the intent off the queue, so each call consumes one started activity. It first
        // checks that the intent is for the expected class.
        Intent intent = shadowOf(origem).getNextStartedActivity();
        assertEquals(classe.getName(), intent.getComponent().getClassName());
        // setup takes the screen through create, start and resume. The controller is kept so
        // retomar and fecharTerminadas can drive the lifecycle later.
        ActivityController<T> controller = Robolectric.buildActivity(classe, intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        return controller.get();
    }

    /** The screen comes back to the front (another one over it closed). */
    static void retomar(Activity activity) {
        // Only works for screens opened by proxima. Any other activity has no controller in the
        // map.
        CONTROLLERS.get(activity).pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the screen's options menu and picks the item with that title (submenus included). */
    static void menu(Activity activity, String titulo) {
        try {
            // MenuBuilder is created by reflection with the activity as context, because Menu is
            // an interface with no public implementation to build.
            android.view.Menu menu = (android.view.Menu) Class.forName("com.android.internal.view.menu.MenuBuilder")
                    .getConstructor(android.content.Context.class).newInstance(activity);
            activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
            MenuItem item = procura(menu, titulo);
            if (item == null) {
                throw new AssertionError("menu sem " + titulo);
            }
            // Reads the item's own click listener by reflection. Items that have one are clicked
            // through it; the rest go through onMenuItemSelected, as a normal tap would.
            Field f = item.getClass().getDeclaredField("mClickListener");
            f.setAccessible(true);
            MenuItem.OnMenuItemClickListener listener = (MenuItem.OnMenuItemClickListener) f.get(item);
            if (listener != null) {
                listener.onMenuItemClick(item);
            } else {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Idling lets the chosen action run. fecharTerminadas then completes the lifecycle of any
        // screen that the action finished.
        shadowOf(Looper.getMainLooper()).idle();
        fecharTerminadas();
    }

    /** Finished screens go through pause, stop and destroy, as the system does. */
    static void fecharTerminadas() {
        // Iterates over a copy of the keys, because removing from the map while iterating its own
        // key set would throw ConcurrentModificationException.
        for (Activity a : new ArrayList<>(CONTROLLERS.keySet())) {
            if (a.isFinishing()) {
                CONTROLLERS.remove(a).pause().stop().destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MenuItem procura(android.view.Menu menu, String titulo) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // String.valueOf turns a null title into "null", so a null title never throws.
            if (titulo.contentEquals(String.valueOf(item.getTitle()))) {
                return item;
            }
            // The search is depth-first: a submenu is searched before the next item at this level.
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                MenuItem achado = procura(sub, titulo);
                if (achado != null) {
                    return achado;
                }
            }
        }
        return null;
    }

    /** The first visible view showing exactly this text. */
    static View texto(View raiz, String texto) {
        // A view that is not VISIBLE (INVISIBLE or GONE) is skipped together with all its
        // children.
        if (raiz.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The text must match exactly, with no trimming or case folding. Checks stop at the first
        // match in child order.
        if (raiz instanceof TextView && texto.contentEquals(((TextView) raiz).getText())) {
            return raiz;
        }
        if (raiz instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) raiz;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = texto(g.getChildAt(i), texto);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }
}
