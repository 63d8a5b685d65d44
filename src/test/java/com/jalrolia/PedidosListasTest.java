/*
 * Robolectric tests for the purchase-intention drawer and for the pending-orders and period-orders
 * lists. Orders are stored through gravado with dates relative to today, and then the list
 * activity is built. Lists fill asynchronously, so the tests use esperar to poll for the expected
 * adapter count rather than assert once. Tapping a row opens an items page, and its Excluir,
 * Editar, Copiar and CalcularImpostos buttons act on the order chosen last. Results are read from
 * PedidoController.pedidoAtual, from the activity's result and finishing state, from the DAO, or
 * from private fields through reflection.
 */
package com.jalrolia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.GsonBuilder;
import com.jalrolia.activity.PedidosPendentesActivity;
import com.jalrolia.activity.PedidosPeriodoActivity;
import com.jalrolia.activity.SequencialActivity;
import com.jalrolia.controllers.ChaveAcessoController;
import com.jalrolia.controllers.PedidoController;
import com.jalrolia.database.DatabaseManager;
import com.jalrolia.fragments.AdicionarProdutoFragment;
import com.jalrolia.fragments.IntencaoCompraFragment;
import com.jalrolia.fragments.ItensPedidoFragment;
import com.jalrolia.model.ChaveAcesso;
import com.jalrolia.model.IntencaoCompra;
import com.jalrolia.model.ItemPedido;
import com.jalrolia.model.Pedido;
import com.quarara.jalrolia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

import static com.jalrolia.PedidoDados.ACUCAR;
import static com.jalrolia.PedidoDados.CAFE;
import static com.jalrolia.PedidoDados.pedidoAtual;
import static com.jalrolia.TestSupport.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Purchase intention (S) and the order lists. */
@RunWith(RobolectricTestRunner.class)
public class PedidosListasTest {

    /**
     * The key from chaveAtiva(1). Tests that change it store it with ChaveAcessoController before
     * building any screen.
     */
    private ChaveAcesso chave;

    @Before
    public void setUp() throws Exception {
        TestSupport.reiniciar();
        chave = TestSupport.chaveAtiva(1);
        PedidoDados.gravar();
    }

    private static void idle() {
        // Runs the tasks posted to the main looper, so clicks and dialog results take effect
        // before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A stored, unsent order of the client, dated days from today. */
    private static Pedido gravado(String cliente, int dias, double... itens) {
        // pedidoAtual builds the order as the current order, and it is also stored here. itens
        // holds product-and-quantity pairs, such as CAFE, 2. dias is added to today's date, so −1
        // means yesterday and 0 means today.
        Pedido p = pedidoAtual(cliente, 1, itens);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, dias);
        p.setData(c.getTime());
        // A failed save stops the test at once.
        assertFalse(new PedidoController().gravaPedido(p).getErro());
        return p;
    }

    private static RecyclerView lista(Activity a) {
        RecyclerView r = (RecyclerView) a.findViewById(R.id.recyclerView_pedidos);
        // The list is measured and laid out on every call because the adapter may have reloaded
        // since the last one. Without layout, getChildAt returns null.
        r.measure(0, 0);
        r.layout(0, 0, 1000, 2000);
        return r;
    }

    /** Taps the row of the listed order, which opens its items page. */
    private static void abrirItens(Activity a, int linha) {
        lista(a).getChildAt(linha).performClick();
        idle();
        // The taxes button appearing is taken as the sign that the items page is shown.
        esperar(() -> a.findViewById(R.id.button_CalcularImpostos) != null);
    }

    private static void confirmar() {
        // Assumes a confirmation dialog has just been shown, presses its positive button, and then
        // runs the posted work.
        AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
        alerta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void intencaoDeCompraGravadaDuasVezesComProdutoECliente() throws Exception {
        // Layout 2 selects the S flow used for this intention screen.
        chave.setLayoutPda(2);
        new ChaveAcessoController().gravarChaveAcesso(chave);
        pedidoAtual("Bom Preço", 1);
        SequencialActivity s = Robolectric.buildActivity(SequencialActivity.class).setup().get();
        idle();
        // a product tap (ProdutoAdapter) shows the add-item screen, whose drawer holds the intention
        AdicionarProdutoFragment fr = new AdicionarProdutoFragment();
        // The product goes under the "produto" key as JSON, with only @Expose fields included.
        // s.replace puts the fragment in place and its drawer alongside it.
        Bundle b = new Bundle();
        b.putSerializable("produto", new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(PedidoDados.produto(CAFE)));
        fr.setArguments(b);
        s.replace(fr);
        idle();
        // The fragment in fragment_drawerContent is the intention form the test fills in.
        IntencaoCompraFragment ic = (IntencaoCompraFragment) s.getSupportFragmentManager().findFragmentById(R.id.fragment_drawerContent);
        View v = ic.getView();
        EditText qtde = (EditText) v.findViewById(R.id.edQuantidade);
        // quantity 0 is refused with the validation's message, and nothing shows as saved
        qtde.setText("0");
        v.findViewById(R.id.button_registrar).performClick();
        assertEquals("Erro de validação\nquantidade deve ser maior que 0 (zero)",
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals(View.GONE, v.findViewById(R.id.linearLayout_intencaoSuccess).getVisibility());
        // Two valid saves, 5 and 7, should give two records.
        qtde.setText("5");
        v.findViewById(R.id.button_registrar).performClick();
        qtde.setText("7");
        v.findViewById(R.id.button_registrar).performClick();

        // Read straight from the DAO, so the check does not depend on the screen's own list.
        List<IntencaoCompra> gravadas = DatabaseManager.getHelper().getIntencaoCompraDao().queryForAll();
        assertEquals(2, gravadas.size());
        for (IntencaoCompra i : gravadas) {
            // The fields are private and are read through campo, which looks them up on the
            // record's own class.
            assertEquals(CAFE, ((com.jalrolia.model.Produto) campo(i, "produto")).getId());
            assertEquals("Mercado Bom Preço Ltda", ((com.jalrolia.model.Cliente) campo(i, "cliente")).getNome());
            assertNotNull(campo(i, "vendedor"));
            assertEquals(Boolean.FALSE, campo(i, "isEnviado"));
        }
        // The record order is not assumed, so the quantities are summed: 5 + 7 = 12.
        assertEquals(12.0, (Double) campo(gravadas.get(0), "quantidade") + (Double) campo(gravadas.get(1), "quantidade"), 0.001);
        ListView listadas = (ListView) v.findViewById(R.id.listView_intencoes);
        // The drawer list refreshes after the saves, so its count is polled.
        esperar(() -> listadas.getAdapter().getCount() == 2);
    }

    @Test
    public void pendentesAbreItensExcluiEditaECopia() throws Exception {
        // antigo (Maria) is dated yesterday and novo (Bom Preço) today. The current order is then
        // replaced by a new one, so neither stored order is current while the list is in use.
        Pedido antigo = gravado("Maria", -1, ACUCAR, 1);
        Pedido novo = gravado("Bom Preço", 0, CAFE, 2);
        PedidoController.pedidoAtual = PedidoController.novoPedido();

        PedidosPendentesActivity a = Robolectric.buildActivity(PedidosPendentesActivity.class).setup().get();
        esperar(() -> lista(a).getAdapter().getItemCount() == 2);
        // the newest first; Excluir deletes the order chosen last and the list reloads
        abrirItens(a, 1);
        abrirItens(a, 0);
        a.findViewById(R.id.button_excluir).performClick();
        confirmar();
        // getPedidoById gives null once the order has been deleted.
        assertNull(new PedidoController().getPedidoById(novo.getId()));
        esperar(() -> lista(a).getAdapter().getItemCount() == 1);

        // Editar makes the listed order the current one and closes the screen
        abrirItens(a, 0);
        a.findViewById(R.id.button_editar).performClick();
        idle();
        assertEquals(antigo.getId(), PedidoController.pedidoAtual.getId());
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        // Copiar gives a new order (id 0) with the listed items
        PedidoController.pedidoAtual = PedidoController.novoPedido();
        PedidosPendentesActivity c = Robolectric.buildActivity(PedidosPendentesActivity.class).setup().get();
        esperar(() -> lista(c).getAdapter().getItemCount() == 1);
        abrirItens(c, 0);
        c.findViewById(R.id.button_copiar).performClick();
        idle();
        // Id 0 marks an unsaved new order, which holds antigo's single açúcar item.
        assertEquals(0, PedidoController.pedidoAtual.getId());
        assertEquals(1, PedidoController.pedidoAtual.getItens().size());
        assertTrue(c.isFinishing());
    }

    @Test
    public void periodoFiltraSoOsDiasEscolhidosMesmoFiltrandoDuasVezes() throws Exception {
        gravado("Bom Preço", -1, CAFE, 1);
        gravado("Maria", 0, ACUCAR, 1);
        PedidosPeriodoActivity a = Robolectric.buildActivity(PedidosPeriodoActivity.class).setup().get();
        // At the start only one of the two stored orders is listed.
        esperar(() -> lista(a).getAdapter().getItemCount() == 1);

        Calendar ontem = Calendar.getInstance();
        ontem.add(Calendar.DAY_OF_MONTH, -1);
        // The start and end fields are both set to yesterday through the DatePickerDialog each one
        // opens. updateDate and then the positive button mirror a user's choice.
        for (int campo : new int[]{R.id.textView_dateStart, R.id.textView_dateEnd}) {
            a.findViewById(campo).performClick();
            DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
            d.updateDate(ontem.get(Calendar.YEAR), ontem.get(Calendar.MONTH), ontem.get(Calendar.DAY_OF_MONTH));
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        // Filtering twice must still give one row. The sleep and idle let a late reload land, so a
        // duplicate from the second filter would show as a count of 2.
        a.findViewById(R.id.button_filtrar).performClick();
        esperar(() -> lista(a).getAdapter().getItemCount() == 1);
        a.findViewById(R.id.button_filtrar).performClick();
        idle();
        esperar(() -> lista(a).getAdapter().getItemCount() > 0);
        Thread.sleep(500);
        idle();
        assertEquals(1, lista(a).getAdapter().getItemCount());
    }

    @Test
    public void calcularImpostosDeUmPedidoListado() throws Exception {
        // Tax calculation is turned on in the key and stored before the list opens.
        chave.setUsaCalculoImpostos(true);
        new ChaveAcessoController().gravarChaveAcesso(chave);
        // The listed order is café × 2 and is stored. atual is café × 1 for Maria and is only held
        // in memory, so the list shows one order.
        gravado("Bom Preço", 0, CAFE, 2);
        Pedido atual = pedidoAtual("Maria", 1, CAFE, 1);

        PedidosPendentesActivity a = Robolectric.buildActivity(PedidosPendentesActivity.class).setup().get();
        esperar(() -> lista(a).getAdapter().getItemCount() == 1);
        abrirItens(a, 0);
        a.findViewById(R.id.button_CalcularImpostos).performClick();
        // mostrado returns the order instance held by the items page, which is the object the
        // calculation updates.
        Pedido listado = mostrado(a);
        ItemPedido item = (ItemPedido) listado.getItens().iterator().next();
        // The calculation finishes later, so the item's ST value is polled.
        esperar(() -> item.getValorST() > 0);
        // ST of café: 12% of 2 x 15,90, on the listed order; the current order is left alone
        assertEquals(3.82, item.getValorST(), 0.001);
        assertEquals(120.0, item.getQuantidadeDisponivel(), 0.001);
        assertEquals(0.0, ((ItemPedido) atual.getItens().iterator().next()).getValorST(), 0.001);
    }

    private static Object campo(Object o, String nome) throws Exception {
        // getDeclaredField searches only the object's own class, so a field inherited from a
        // superclass raises NoSuchFieldException.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(nome);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The order shown by the items page. */
    private static Pedido mostrado(PedidosPendentesActivity a) throws Exception {
        // Returns the pedido field of the first attached ItensPedidoFragment, and fails if the
        // items page is not there.
        for (android.support.v4.app.Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof ItensPedidoFragment) {
                java.lang.reflect.Field campo = ItensPedidoFragment.class.getDeclaredField("pedido");
                campo.setAccessible(true);
                return (Pedido) campo.get(f);
            }
        }
        throw new AssertionError("sem ItensPedidoFragment");
    }
}
