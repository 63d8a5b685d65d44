/*
 * Robolectric tests drive the client screens through their activities: the list on the main screen
 * and on the tablet menu, the town drawer and the search, selecting a client with a tap, the
 * details pane with due dates, notes and orders, the long-tap copy of an order, and the client
 * registration form. Each test opens an activity with the helpers from ProdutosTest. It then polls
 * with esperar until the asynchronous lists settle. The client names and the details pages are
 * read from private adapter and fragment fields by reflection, so these checks depend on the field
 * names mList and pedido. The static PedidoController.pedidoAtual is shared between the taps and
 * the assertions.
 */
package com.jalrolia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.widget.SearchView;
import com.google.gson.Gson;
import com.jalrolia.activity.CadastroClienteActivity;
import com.jalrolia.activity.ClienteDetalhesActivity;
import com.jalrolia.activity.MenuActivity;
import com.jalrolia.activity.PrincipalActivity;
import com.jalrolia.adapter.FragmentAdapter;
import com.jalrolia.controllers.AnotacoesController;
import com.jalrolia.controllers.ClienteController;
import com.jalrolia.controllers.PedidoController;
import com.jalrolia.model.Anotacao;
import com.jalrolia.model.Cliente;
import com.jalrolia.model.CondPag;
import com.jalrolia.model.ItemPedido;
import com.jalrolia.model.Pedido;
import com.quarara.jalrolia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.jalrolia.ProdutosTest.abrir;
import static com.jalrolia.ProdutosTest.campo;
import static com.jalrolia.ProdutosTest.clicar;
import static com.jalrolia.ProdutosTest.clicarMenu;
import static com.jalrolia.ProdutosTest.linha;
import static com.jalrolia.ProdutosTest.texto;
import static com.jalrolia.TestSupport.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Client list and selection, client details, client registration, notes. */
@RunWith(RobolectricTestRunner.class)
public class ClientesTest {

    /**
     * The two clients the screen data is expected to hold; clientes() compares against them in
     * adapter order, with this one listed first.
     */
    private static final String BOM_PRECO = "Mercado Bom Preço Ltda";
    private static final String PADARIA = "Padaria Central";

    @Before
    public void setUp() throws Exception {
        // Static state is reset before the tab, the key and the screen data are set up, and the
        // current order is cleared so that every test begins without one.
        TestSupport.reiniciar();
        PrincipalActivity.selectedTab = 1;
        TestSupport.chaveAtiva(1);
        TestSupport.gravaDadosTelas();
        PedidoController.pedidoAtual = null;
    }

    @Test
    public void principalListaBuscaMunicipioEToqueSelecionaOCliente() throws Exception {
        PrincipalActivity p = abrir(PrincipalActivity.class);
        // With no search and no town chosen, both clients are listed.
        assertEquals(Arrays.asList(BOM_PRECO, PADARIA), clientes(p));
        ((SearchView) campo(p, "searchView")).setQuery("padaria", true);
        // The query is submitted, but the list changes asynchronously, so the result is polled for
        // rather than asserted at once.
        esperar(() -> clientes(p).equals(Arrays.asList(PADARIA)));
        // Choosing a town replaces the name filter: the São Paulo client shows up even though the
        // "padaria" query did not match it.
        clicar((ListView) p.findViewById(R.id.left_drawer), "São Paulo");
        assertEquals(Arrays.asList(BOM_PRECO), clientes(p));
        // an item added under a condition with 2,5%: the client's own condition (no increase) takes it out
        PedidoController.pedidoAtual.setCondPag(new Gson().fromJson("{'id':2,'acrescimoFinal':2.5}", CondPag.class));
        ItemPedido item = new ItemPedido();
        item.setProduto(PedidoDados.produto(1));
        item.setQuantidade(1.0);
        item.setValor(16.3, 2.5, 16.3);
        PedidoController.pedidoAtual.addItem(item);
        // The tap puts the client into the current order and replaces the condition and the
        // consumption type, which the next assertions check.
        linha(p, BOM_PRECO).performClick();
        Cliente c = PedidoController.pedidoAtual.getCliente();
        assertEquals(BOM_PRECO, c.getNome());
        assertEquals(1, PedidoController.pedidoAtual.getCondPag().getId());
        assertEquals(Integer.valueOf(2), PedidoController.pedidoAtual.getTipoConsumo());
        // The delta of 0.0 demands exactly 15.9; 16.30 / 1.025 is about 15.902, so a plain
        // division would not pass this check.
        assertEquals(15.9, item.getValor(), 0.0);
    }

    /**
     * The xlarge qualifier gives the large-screen layout, in which the client list and the details
     * pane are found in the same activity.
     */
    @Test
    @Config(qualifiers = "xlarge")
    public void tabletMunicipioBuscaToqueMostraDetalhesVencimentosEAnotacoes() throws Exception {
        MenuActivity t = abrir(MenuActivity.class);
        // a second order of the client, for the items page below
        Pedido segundo = PedidoController.novoPedido();
        segundo.setCliente(PedidoDados.cliente("Bom Preço"));
        segundo.setCondPag(PedidoDados.condPag(1));
        segundo.setTipo(Pedido.TIPO_VENDA);
        PedidoDados.item(segundo, 1, 1.0);
        // The save has to succeed so that the client has two orders; abrirPedido waits for exactly
        // two rows.
        assertFalse(new PedidoController().gravaPedido(segundo, true).getErro());
        // Selecting action-bar tab 1 loads the client list; both the view and its two rows are
        // waited for.
        t.getSupportActionBar().selectTab(t.getSupportActionBar().getTabAt(1));
        esperar(() -> t.findViewById(R.id.recyclerView_clientes) != null && clientes(t).size() == 2);
        clicar((ListView) t.findViewById(R.id.left_drawer), "Campinas");
        esperar(() -> clientes(t).equals(Arrays.asList(PADARIA)));
        ProdutosTest.menu(t);
        // The search finds the São Paulo client while Campinas was the chosen town, so the search
        // replaces the town filter.
        t.searchView.setQuery("bom preço", true);
        esperar(() -> clientes(t).equals(Arrays.asList(BOM_PRECO)));

        linha(t, BOM_PRECO).performClick();
        // The details load asynchronously after the tap, so the due-date list and its adapter are
        // waited for before they are read.
        esperar(() -> t.findViewById(R.id.listview_vencimentos) != null
                && ((ListView) t.findViewById(R.id.listview_vencimentos)).getAdapter() != null);
        ListView vencimentos = (ListView) t.findViewById(R.id.listview_vencimentos);
        assertEquals(1, vencimentos.getAdapter().getCount());
        // Only the single due-date row exists, and its texts must include the document number from
        // the screen data.
        assertTrue(TestSupport.textosDe(vencimentos.getAdapter().getView(0, null, vencimentos)).contains("NF 4521/1"));
        assertEquals(BOM_PRECO, PedidoController.pedidoAtual.getCliente().getNome());
        assertEquals(1, PedidoController.pedidoAtual.getCondPag().getId());
        // The whole screen text is passed as the assertion message, so a failure shows what was on
        // screen.
        String tela = texto(t);
        assertTrue(tela, tela.contains("Rua das Flores"));
        assertTrue(tela, tela.contains("Café torrado 500g"));

        anotar(t, "Ligar na segunda");
        anotar(t, "Pediu catálogo");
        List<Anotacao> notas = new AnotacoesController().getByCliente(PedidoController.pedidoAtual.getCliente());
        // Notes are read back newest first: the second note is at index 0.
        assertEquals("Pediu catálogo", notas.get(0).getConteudo());
        assertEquals("Ligar na segunda", notas.get(1).getConteudo());
        // A freshly written note is not marked as sent.
        assertFalse(notas.get(0).getIsEnviado());
        // The notes list has the id left_drawer, the same as the town drawer, so it is looked up
        // under the due-date list's parent and not from the activity. There, the newest note sits
        // at adapter position 1.
        ListView anotacoes = (ListView) ((android.view.View) vencimentos.getParent()).findViewById(R.id.left_drawer);
        assertEquals("Pediu catálogo", ((Anotacao) anotacoes.getAdapter().getItem(1)).getConteudo());

        // the search also filters the frequent products
        assertEquals(1, ((List<?>) daPagina(t, 1, "mList")).size());
        // Page 1 held one frequent product; a search for a product it does not match empties that
        // list.
        t.searchView.setQuery("açúcar", true);
        esperar(() -> ((List<?>) daPagina(t, 1, "mList")).isEmpty());

        // the items page keeps the order chosen last, also when it is built again
        abrirPedido(t, 0);
        // The id shown for the first order is kept, and after the second order is opened, the test
        // waits until the shown id changes.
        int primeiro = mostrado(t);
        abrirPedido(t, 1);
        esperar(() -> mostrado(t) != primeiro);
        int escolhido = mostrado(t);
        ViewPager pager = (ViewPager) t.findViewById(R.id.pager);
        // The pager leaves page 3 and comes back without animation; the always-true waits separate
        // these moves, and the shown id must still be the order chosen last.
        pager.setCurrentItem(0, false);
        esperar(() -> true);
        pager.setCurrentItem(3, false);
        esperar(() -> true);
        assertEquals(escolhido, mostrado(t));
    }

    /**
     * Waits until the orders list shows exactly two rows, clicks the row at the given child index,
     * and then waits for the pager to have four pages. The row index counts the RecyclerView's
     * current children.
     */
    private static void abrirPedido(Activity t, int linha) {
        esperar(() -> t.findViewById(R.id.recyclerView_pedidos) != null
                && ((RecyclerView) t.findViewById(R.id.recyclerView_pedidos)).getChildCount() == 2);
        ((RecyclerView) t.findViewById(R.id.recyclerView_pedidos)).getChildAt(linha).performClick();
        esperar(() -> ((ViewPager) t.findViewById(R.id.pager)).getAdapter().getCount() == 4);
    }

    /** The id of the order on the client details' items page. */
    private static int mostrado(Activity t) {
        // The cast fails if page 3's fragment holds something other than a Pedido in that field.
        return ((Pedido) daPagina(t, 3, "pedido")).getId();
    }

    /** A field of the fragment on that page of the client details. */
    private static Object daPagina(Activity t, int pagina, String nome) {
        try {
            return campo(((FragmentAdapter) ((ViewPager) t.findViewById(R.id.pager)).getAdapter()).getItem(pagina), nome);
        } catch (Exception e) {
            // Reflection errors are wrapped in an unchecked exception so callers, including the
            // polling conditions, need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Taps the new-note button, types into the latest alert dialog and confirms it. The cast
     * assumes the dialog's custom view is the EditText itself.
     */
    private void anotar(Activity t, String conteudo) throws Exception {
        t.findViewById(R.id.btnNovaAnotacao).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText ed = (EditText) shadowOf(d).getView();
        ed.setText(conteudo);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar(() -> true);
        // The short sleep keeps consecutive notes from being written within the same few
        // milliseconds.
        Thread.sleep(5);
    }

    @Test
    public void toqueLongoMostraDadosEPedidosECopiaUmPedidoNoAtual() throws Exception {
        PrincipalActivity p = abrir(PrincipalActivity.class);
        linha(p, BOM_PRECO).performLongClick();
        // Robolectric records the started intent instead of starting the activity, so the details
        // activity is built by hand from that intent.
        Intent i = shadowOf(p).getNextStartedActivity();
        assertEquals(ClienteDetalhesActivity.class.getName(), i.getComponent().getClassName());
        ClienteDetalhesActivity d = Robolectric.buildActivity(ClienteDetalhesActivity.class, i).setup().get();
        esperar(() -> texto(d).contains(BOM_PRECO));
        // Tab 2 of the details holds the client's orders; the single order row is waited for.
        d.getSupportActionBar().selectTab(d.getSupportActionBar().getTabAt(2));
        esperar(() -> d.findViewById(R.id.recyclerView_pedidos) != null
                && ((RecyclerView) d.findViewById(R.id.recyclerView_pedidos)).getChildCount() == 1);
        ((RecyclerView) d.findViewById(R.id.recyclerView_pedidos)).getChildAt(0).performLongClick();
        esperar(() -> true);
        // The neutral button of the dialog opened by the long tap copies that order into the
        // current order.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        esperar(() -> true);
        // An id of 0 shows that the copy is a new, unsaved order; it carries the client and the
        // one item, and the details screen closes.
        assertEquals(0, PedidoController.pedidoAtual.getId());
        assertEquals(BOM_PRECO, PedidoController.pedidoAtual.getCliente().getNome());
        List<ItemPedido> itens = new ArrayList<>(PedidoController.pedidoAtual.getItens());
        assertEquals(1, itens.size());
        assertEquals(Long.valueOf(12), itens.get(0).getProduto().getReferencia());
        assertTrue(d.isFinishing());
    }

    @Test
    public void cadastroDeClienteGravaAlteradoERecusaDocumentoInvalidoOuNomeVazio() throws Exception {
        PrincipalActivity p = abrir(PrincipalActivity.class);
        clicarMenu(p, "Cadastrar Cliente");
        Intent i = shadowOf(p).getNextStartedActivity();
        assertEquals(CadastroClienteActivity.class.getName(), i.getComponent().getClassName());
        // As with the details, the recorded intent is used to build the registration activity.
        CadastroClienteActivity c = Robolectric.buildActivity(CadastroClienteActivity.class, i).setup().get();
        esperar(() -> true);
        // an unknown state disables the city field without a crash; a known one enables it again
        View municipio = c.findViewById(R.id.edMunicipio);
        preencher(c, R.id.edEstado, "ZZ");
        // The focus listener is called directly, so the city field's state is checked as if the
        // field had just gained focus.
        municipio.getOnFocusChangeListener().onFocusChange(municipio, true);
        assertFalse(municipio.isEnabled());
        preencher(c, R.id.edEstado, "SP");
        // The field is enabled again right after the state text changes, with no focus event.
        assertTrue(municipio.isEnabled());
        preencher(c, R.id.edNome, "Maria Souza");
        preencher(c, R.id.edCnpj, "12345678900");
        clicarMenu(c, "Salvar");
        // The dialog message is a heading and the reason, joined by a newline; the whole text is
        // compared.
        assertEquals("Erro de validação\nCPF/CNPJ inválido", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        preencher(c, R.id.edCnpj, "11144477735");
        preencher(c, R.id.edNome, "");
        clicarMenu(c, "Salvar");
        assertEquals("Erro de validação\nnome não pode estar vazio", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Two stored clients + 1 = 3, so neither refused save added a row.
        assertEquals(3, new ClienteController().getAllClientes().size() + 1);
        preencher(c, R.id.edNome, "Maria Souza");
        clicarMenu(c, "Salvar");
        Cliente nova = new ClienteController().getClientesByNames("Maria").get(0);
        assertEquals("11144477735", nova.getCnpjCpf());
        // The alterado field is read by reflection; a client saved from this form carries 1 there.
        assertEquals(1, campo(nova, "alterado"));

        // Setting clienteAtual before the activity is built, with no intent, opens the form in
        // edit mode on that client, filled with its document.
        ClienteController.clienteAtual = new ClienteController().getClientesByNames("Padaria").get(0);
        CadastroClienteActivity e = Robolectric.buildActivity(CadastroClienteActivity.class).setup().get();
        assertEquals("52998224725", ((EditText) e.findViewById(R.id.edCnpj)).getText().toString());
        preencher(e, R.id.edNome, "Padaria Central Nova");
        clicarMenu(e, "Salvar");
        // The client is read back by the same id, so the edit updated the existing row and marked
        // it altered.
        Cliente editada = new ClienteController().getClienteById(ClienteController.clienteAtual.getId());
        assertEquals("Padaria Central Nova", editada.getNome());
        assertEquals(1, campo(editada, "alterado"));
    }

    private static void preencher(Activity a, int id, String valor) {
        ((EditText) a.findViewById(id)).setText(valor);
    }

    /**
     * Reads the client names from the private mList of the list's adapter. A missing view, adapter
     * or field ends up as an IllegalStateException, so polling callers first check that the view
     * exists.
     */
    private static List<String> clientes(Activity a) {
        List<String> r = new ArrayList<>();
        RecyclerView rv = (RecyclerView) a.findViewById(R.id.recyclerView_clientes);
        try {
            for (Object o : (List<?>) campo(rv.getAdapter(), "mList")) {
                r.add(((Cliente) o).getNome());
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return r;
    }
}
