/*
 * Robolectric tests that drive the order screens end to end. Each test builds a current order with
 * the PedidoDados helpers, launches a real activity, taps views or menu entries, and then checks
 * both PedidoController.pedidoAtual and the text on screen. Before each test, setUp calls
 * TestSupport.reiniciar, keeps the key from chaveAtiva(1) and calls PedidoDados.gravar, in that
 * order. A test that changes a flag on the key must call gravarChave before it builds the activity
 * that reads the flag. The static pedidoAtual is shared between the test and the screens, so tests
 * set it or null it to force a reload. After a click, the main looper is idled so that posted work
 * finishes before anything is asserted.
 */
package com.jalrolia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalrolia.activity.AdicionarProdutoActivity;
import com.jalrolia.activity.ConcederDescontoActivity;
import com.jalrolia.activity.PriceChangeActivity;
import com.jalrolia.activity.PrincipalActivity;
import com.jalrolia.activity.SequencialActivity;
import com.jalrolia.controllers.AppController;
import com.jalrolia.controllers.ChaveAcessoController;
import com.jalrolia.controllers.PedidoController;
import com.jalrolia.fragments.ClientesTabletFragment;
import com.jalrolia.model.ChaveAcesso;
import com.jalrolia.model.ItemPedido;
import com.jalrolia.model.Pedido;
import com.quarara.jalrolia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

import static com.jalrolia.PedidoDados.ACUCAR;
import static com.jalrolia.PedidoDados.abrirProduto;
import static com.jalrolia.PedidoDados.CAFE;
import static com.jalrolia.PedidoDados.menu;
import static com.jalrolia.PedidoDados.pedidoAtual;
import static com.jalrolia.PedidoDados.precos;
import static com.jalrolia.PedidoDados.proxima;
import static com.jalrolia.PedidoDados.retomar;
import static com.jalrolia.TestSupport.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Current order, add/edit item, price change and discount, cart, payment condition. */
@RunWith(RobolectricTestRunner.class)
public class PedidoTest {

    /**
     * The key from chaveAtiva(1). Tests change its layout, surcharge-blocking or price-policy
     * flags, then store it with gravarChave before building any screen.
     */
    private ChaveAcesso chave;

    @Before
    public void setUp() throws Exception {
        TestSupport.reiniciar();
        chave = TestSupport.chaveAtiva(1);
        PedidoDados.gravar();
    }

    /**
     * Writes the possibly altered chave through ChaveAcessoController. Call it before building the
     * activity, or the screen runs with the key as setUp left it.
     */
    private void gravarChave() {
        new ChaveAcessoController().gravarChaveAcesso(chave);
    }

    /**
     * Robolectric keeps the most recently shown AlertDialog, and this returns null if none has
     * been shown. Callers that click a button on it therefore rely on a dialog having just
     * appeared.
     */
    private static AlertDialog alerta() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String mensagem() {
        // String.valueOf turns the CharSequence message into a String, so assertEquals compares
        // text. A null message becomes "null".
        return String.valueOf(shadowOf(alerta()).getMessage());
    }

    private static void quantidade(AdicionarProdutoActivity a, String qtde) {
        ((EditText) a.findViewById(R.id.edQuantidade)).setText(qtde);
    }

    /**
     * Positions as these tests use them: 1 picks the other price table (Atacado), and 2 opens
     * PriceChangeActivity or ConcederDescontoActivity, depending on the key's price policy.
     */
    private static void preco(AdicionarProdutoActivity a, int posicao) {
        Spinner s = (Spinner) a.findViewById(R.id.spinner_precos);
        s.setSelection(posicao);
        // The spinner's selection callback is posted rather than run at once. Idling the main
        // looper runs it, so the price change, or the screen it starts, happens before the next
        // assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** A stored order of the client with the product at the given price, dated yesterday. */
    private static void pedidoAnterior(int produto, double valor) {
        // Quantity 1 of the given product for "Bom Preço"; the client is the same one the tests'
        // current orders use.
        Pedido p = pedidoAtual("Bom Preço", 1, produto, 1);
        ItemPedido i = (ItemPedido) p.getItens().iterator().next();
        // Replaces the item's value with valor, passing its previous value along as the third
        // argument.
        i.setValor(valor, 0.0, i.getValor());
        Calendar ontem = Calendar.getInstance();
        ontem.add(Calendar.DAY_OF_MONTH, -1);
        // Dated yesterday, so it is stored as an earlier order. The add-item screen then shows its
        // price on the last-price button, for example R$ 23,00 in the açúcar case below.
        p.setData(ontem.getTime());
        // A failed save stops the test here rather than at a later, less clear assertion.
        assertFalse(new PedidoController().gravaPedido(p).getErro());
    }

    @Test
    public void pedidoAtualVoltaAposReinicioELimparEsvazia() {
        // 2 × café at 15,90 plus 1 × açúcar at 24,50 makes 56,30, the same sum the cart test reads
        // on screen.
        pedidoAtual("Bom Preço", 1, CAFE, 2, ACUCAR, 1);
        // The state is saved and then the static field is nulled, so starting PrincipalActivity
        // must rebuild the order from what was saved rather than find it still in memory.
        PedidoController.gravaEstadoAtual();
        PedidoController.pedidoAtual = null;

        PrincipalActivity p = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
        Pedido pedido = PedidoController.pedidoAtual;
        assertEquals(2, pedido.getItens().size());
        assertEquals(2.0 * 15.9 + 24.5, pedido.getValorTotal(), 0.001);

        // "Limpar" asks for confirmation, and only the positive button empties the items.
        menu(p, "Limpar");
        alerta().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, PedidoController.pedidoAtual.getItens().size());
        // Nulling the field and reloading with carregaPedidoAtual shows that the emptied order was
        // saved, not just cleared in memory.
        PedidoController.pedidoAtual = null;
        PedidoController.carregaPedidoAtual();
        assertEquals(0, PedidoController.pedidoAtual.getItens().size());
    }

    @Test
    public void sequencialNovoPedidoPedeClienteEContinuarSoComClienteECondicao() throws Exception {
        // Layout 2 is the one the sequential (S) tests use. It is stored before SequencialActivity
        // is built.
        chave.setLayoutPda(2);
        gravarChave();
        // With 0 as the second argument, the Continuar button stays hidden. Later, the same order
        // built with 1 makes it visible.
        pedidoAtual("Bom Preço", 0, CAFE, 1);
        SequencialActivity s = Robolectric.buildActivity(SequencialActivity.class).setup().get();
        esperar(() -> s.findViewById(R.id.button_continuarPedido) != null);
        assertFalse(s.findViewById(R.id.button_continuarPedido).isShown());

        // "Novo pedido" replaces the current order with one that has no client and no items, and
        // shows the client list fragment.
        s.findViewById(R.id.button_novoPedido).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        esperar(() -> s.getSupportFragmentManager().findFragmentById(R.id.frameLayout_fragmentContent) instanceof ClientesTabletFragment);
        assertNull(PedidoController.pedidoAtual.getCliente());
        assertEquals(0, PedidoController.pedidoAtual.getItens().size());

        // the client list and the payment-condition pane set both; "Voltar" shows the menu again
        pedidoAtual("Bom Preço", 1, CAFE, 2);
        // Back returns to the menu, and Continuar now shows for the rebuilt current order.
        s.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(s.findViewById(R.id.button_continuarPedido).isShown());
        s.findViewById(R.id.button_continuarPedido).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After Continuar the action bar has three tabs, and tab index 2 holds the payment
        // conditions.
        assertEquals(3, s.getSupportActionBar().getTabCount());

        // "Alterar" to 30/60 dias on the condition tab applies its 2,5% to the items
        s.getSupportActionBar().selectTab(s.getSupportActionBar().getTabAt(2));
        esperar(() -> s.findViewById(R.id.recyclerView_condPag) != null);
        RecyclerView condicoes = (RecyclerView) s.findViewById(R.id.recyclerView_condPag);
        // A RecyclerView creates no child rows until it is measured and laid out, and without rows
        // getChildAt returns null. 1000 × 2000 gives room for the rows used.
        condicoes.measure(0, 0);
        condicoes.layout(0, 0, 1000, 2000);
        // Row 1 is the 30/60 condition, and its confirmation dialog applies it to the existing
        // items.
        condicoes.getChildAt(1).performClick();
        alerta().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The chosen condition's id is 2.
        assertEquals(2, PedidoController.pedidoAtual.getCondPag().getId());
        // as if added under it: 15,90 + 2,5% is stored as 16,30, and "À vista" gives 15,90 back
        assertEquals(2 * 16.3, PedidoController.pedidoAtual.getValorTotal(), 0.001);
        // Row 0 switches back to "À vista". precos() then lists the single item at 15.9 again.
        condicoes.getChildAt(0).performClick();
        alerta().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("[15.9]", precos());
    }

    @Test
    public void adicionarItemComPrecoDeTabelaEUltimoPrecoEEditarNoCarrinho() throws Exception {
        // Yesterday's stored açúcar at 23,00 supplies the last price, and the current order starts
        // with no items.
        pedidoAnterior(ACUCAR, 23.0);
        pedidoAtual("Bom Preço", 1);
        PrincipalActivity p = Robolectric.buildActivity(PrincipalActivity.class).setup().get();

        // table price of the other table (Atacado 14,30), quantity 3
        AdicionarProdutoActivity a = abrirProduto(p, CAFE);
        // 3 × 14,30 = 42,90 in the subtotal. The currency format uses a no-break space, which is
        // replaced before comparing.
        quantidade(a, "3");
        preco(a, 1);
        assertEquals("R$ 42,90", ((TextView) a.findViewById(R.id.textView_subTotal)).getText().toString().replace('\u00a0', ' '));
        // "OK" adds the item and finishes the add-item screen.
        menu(a, "OK");
        assertTrue(a.isFinishing());
        ItemPedido item = (ItemPedido) PedidoController.pedidoAtual.getItens().iterator().next();
        assertEquals(14.3, item.getValor(), 0.001);
        assertEquals(3.0, item.getQuantidade(), 0.001);

        // the client's last price of açúcar (23,00)
        AdicionarProdutoActivity c = abrirProduto(p, ACUCAR);
        assertEquals("R$ 23,00", ((TextView) c.findViewById(R.id.button_ultimoPreco)).getText().toString().replace('\u00a0', ' '));
        // Tapping the last-price button uses 23,00 for açúcar, so the total is 3 × 14,30 + 23,00 =
        // 65,90.
        c.findViewById(R.id.button_ultimoPreco).performClick();
        menu(c, "OK");
        assertEquals(2, PedidoController.pedidoAtual.getItens().size());
        assertEquals(3.0 * 14.3 + 23.0, PedidoController.pedidoAtual.getValorTotal(), 0.001);

        // editing the first cart item changes it in place, at its own price, opening no price screen
        AppController.openAdicionarItem(item, p);
        AdicionarProdutoActivity e = proxima(p, AdicionarProdutoActivity.class);
        quantidade(e, "5");
        menu(e, "OK");
        // No price or discount screen is started after OK when an existing item is edited.
        assertNull(shadowOf(e).getNextStartedActivity());
        assertEquals(2, PedidoController.pedidoAtual.getItens().size());
        // The same item object is updated, and the order still holds two items: 5 × 14,30 + 23,00
        // = 94,50.
        assertEquals(5.0, item.getQuantidade(), 0.001);
        assertEquals(14.3, item.getValor(), 0.001);
        assertEquals(5.0 * item.getValor() + 23.0, PedidoController.pedidoAtual.getValorTotal(), 0.001);
    }

    @Test
    public void precoAcimaDaMaiorTabelaRecusadoComBloqueiaAcrescimo() throws Exception {
        // With surcharge blocking on, the stored last price 16,50 is above the highest table price
        // for café.
        chave.setBloqueiaAcrescimo(1);
        gravarChave();
        pedidoAnterior(CAFE, 16.5);
        pedidoAtual("Bom Preço", 1);
        PrincipalActivity p = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
        AdicionarProdutoActivity a = abrirProduto(p, CAFE);
        // Choosing the last price and pressing OK brings up the refusal. The screen stays open and
        // no item is added.
        a.findViewById(R.id.button_ultimoPreco).performClick();
        menu(a, "OK");
        assertEquals("Não é permitido dar acréscimo no item! O valor atual é maior que o valor máximo permitido.", mensagem());
        assertFalse(a.isFinishing());
        assertEquals(0, PedidoController.pedidoAtual.getItens().size());
    }

    @Test
    public void alterarPrecoPelaMargem() throws Exception {
        // With price policy 1, spinner position 2 opens PriceChangeActivity.
        chave.setPoliticaPreco(1);
        gravarChave();
        pedidoAtual("Bom Preço", 1);
        PrincipalActivity p = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
        AdicionarProdutoActivity a = abrirProduto(p, CAFE);
        preco(a, 2);
        PriceChangeActivity pc = proxima(a, PriceChangeActivity.class);
        // custo 9,50: margin 60% is 15,20; a price not matching the margin is refused
        ((EditText) pc.findViewById(R.id.edAlterarPrecoMargem)).setText("60,00");
        ((EditText) pc.findViewById(R.id.edAlterarPrecoValor)).setText("16,00");
        // 16,00 does not match a 60% margin, so Aplicar is refused and the screen stays open.
        menu(pc, "Aplicar");
        assertEquals("Preço incompatível com a margem\npor favor recalcule antes de aplicar", mensagem());
        assertFalse(pc.isFinishing());
        // The recalculate button writes the price from the margin: 9,50 × 1,60 = 15,20.
        pc.findViewById(R.id.btnAlterarPrecoSetMargem).performClick();
        assertEquals("15,20", ((EditText) pc.findViewById(R.id.edAlterarPrecoValor)).getText().toString());
        menu(pc, "Aplicar");
        assertTrue(pc.isFinishing());

        // retomar brings the add-item screen back after the price screen has finished, and its OK
        // then adds the item at the new price.
        retomar(a);
        quantidade(a, "2");
        menu(a, "OK");
        ItemPedido item = (ItemPedido) PedidoController.pedidoAtual.getItens().iterator().next();
        // 2 × 15,20 = 30,40.
        assertEquals(15.2, item.getValor(), 0.001);
        assertEquals(30.4, PedidoController.pedidoAtual.getValorTotal(), 0.001);
    }

    @Test
    public void concederDescontoAbaixoDoMinimoRecusado() throws Exception {
        // minimum by the table's maximum discount (Varejo 10%): 15,90 x 0,9 = 14,31
        chave.setPoliticaPrecoMinimo(5);
        gravarChave();
        pedidoAtual("Bom Preço", 1);
        PrincipalActivity p = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
        AdicionarProdutoActivity a = abrirProduto(p, CAFE);
        preco(a, 2);
        // With minimum-price policy 5, spinner position 2 opens ConcederDescontoActivity instead.
        ConcederDescontoActivity cd = proxima(a, ConcederDescontoActivity.class);
        EditText valor = (EditText) cd.findViewById(R.id.edConcederDescontoPrecoAtual);
        valor.requestFocus();
        valor.setText("14,00");
        // 14,00 is below the 14,31 minimum, so it is refused and the screen stays open.
        menu(cd, "Aplicar");
        assertEquals("Valor mínimo é de R$ 14,31 referente a 10.0% de desconto", mensagem().replace('\u00a0', ' '));
        assertFalse(cd.isFinishing());
        // 14,50 is above the minimum, so it is accepted and the discount screen finishes.
        valor.setText("14,50");
        menu(cd, "Aplicar");
        assertTrue(cd.isFinishing());

        retomar(a);
        menu(a, "OK");
        ItemPedido item = (ItemPedido) PedidoController.pedidoAtual.getItens().iterator().next();
        // The item keeps the discounted value, and the discount is 15,90 − 14,50 = 1,40.
        assertEquals(14.5, item.getValor(), 0.001);
        assertEquals(1.4, item.getDesconto(), 0.001);
    }

    @Test
    public void carrinhoListaTotalEApagaItemComToqueLongo() {
        pedidoAtual("Bom Preço", 1, CAFE, 2, ACUCAR, 1);
        PrincipalActivity p = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
        // Tab index 2 of PrincipalActivity is the cart. Idling lets the tab's content attach
        // before the list is looked up.
        p.getSupportActionBar().selectTab(p.getSupportActionBar().getTabAt(2));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        RecyclerView lista = (RecyclerView) p.findViewById(R.id.recyclerView_carrinho);
        lista.measure(0, 0);
        lista.layout(0, 0, 1000, 2000);
        assertEquals(2, lista.getAdapter().getItemCount());
        TextView soma = (TextView) p.findViewById(R.id.tvSoma);
        // The shown text is passed as the assertion message, so a failure reports what was on
        // screen. The expected sum is 2 × 15,90 + 24,50 = 56,30.
        assertTrue(soma.getText().toString(), soma.getText().toString().replace('\u00a0', ' ').contains("R$ 56,30"));

        // A long press on row 0 (café) asks to delete it, and the positive button confirms.
        lista.getChildAt(0).performLongClick();
        alerta().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The adapter, the current order and the sum text all drop to açúcar alone at 24,50.
        assertEquals(1, lista.getAdapter().getItemCount());
        assertEquals(1, PedidoController.pedidoAtual.getItens().size());
        assertEquals(24.5, PedidoController.pedidoAtual.getValorTotal(), 0.001);
        assertTrue(soma.getText().toString(), soma.getText().toString().replace('\u00a0', ' ').contains("R$ 24,50"));
    }
}
