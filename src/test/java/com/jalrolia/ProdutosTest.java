/*
 * Robolectric tests for the product list, search, drawer filters, image gallery, price history and
 * the S product lookup, on the phone screen (PrincipalActivity) and the tablet one (MenuActivity,
 * under the xlarge qualifier). abrir fills the static product and client lists before building the
 * activity, as the launcher would. produtos reads the adapter's private list through reflection,
 * so the assertions check what the adapter holds rather than which rows are drawn. Drawer rows and
 * menu entries are run through helpers that build their views or the menu directly and call the
 * listeners. setUp resets, selects tab 0, activates the key, writes the screen data and clears the
 * current order.
 */
package com.jalrolia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.actionbarsherlock.widget.SearchView;
import com.jalrolia.activity.CadastroFiltrosActivity;
import com.jalrolia.activity.ConsultarProdutosActivity;
import com.jalrolia.activity.MainUpMarket;
import com.jalrolia.activity.MenuActivity;
import com.jalrolia.activity.PrincipalActivity;
import com.jalrolia.activity.ProdutoDetalhesActivity;
import com.jalrolia.activity.ProdutoHistoricoActivity;
import com.jalrolia.activity.SequencialActivity;
import com.jalrolia.componentes.TouchImageView;
import com.jalrolia.controllers.AppController;
import com.jalrolia.controllers.ClienteController;
import com.jalrolia.controllers.ImagemController;
import com.jalrolia.controllers.PedidoController;
import com.jalrolia.controllers.ProdutoController;
import com.jalrolia.controllers.ProdutoFiltroController;
import com.jalrolia.model.Grupo;
import com.jalrolia.model.Imagem;
import com.jalrolia.model.Produto;
import com.jalrolia.model.ProdutoFiltro;
import com.quarara.jalrolia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.jalrolia.TestSupport.esperar;
import static com.jalrolia.TestSupport.textos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Product list and search, filters, gallery and history, product lookup (S). */
@RunWith(RobolectricTestRunner.class)
public class ProdutosTest {

    /**
     * Descriptions of the three seeded products. The unfiltered list holds them in the order
     * ACUCAR, CAFE, PARAFUSO.
     */
    private static final String CAFE = "Café torrado 500g";
    private static final String PARAFUSO = "Parafuso 12mm";
    private static final String ACUCAR = "Açúcar cristal 5kg";

    @Before
    public void setUp() throws Exception {
        TestSupport.reiniciar();
        // selectedTab is static and would otherwise carry over from an earlier test. It is set to
        // 0 so the product tab opens.
        PrincipalActivity.selectedTab = 0;
        TestSupport.chaveAtiva(1);
        TestSupport.gravaDadosTelas();
        // Cleared so that no current order carries over into the test.
        PedidoController.pedidoAtual = null;
    }

    @Test
    public void principalListaOsProdutosComPrecoEBuscaPorReferenciaEDescricao() throws Exception {
        PrincipalActivity p = abrir(PrincipalActivity.class);
        assertEquals(Arrays.asList(ACUCAR, CAFE, PARAFUSO), produtos(p));
        esperar(() -> textos(p).contains(CAFE));
        // texto swaps the no-break space in "R$ 15,90" for a plain one before searching.
        assertTrue(texto(p).contains("R$ 15,90"));
        // The phone screen keeps its SearchView in a private field, which is read through
        // reflection.
        buscar(p, (SearchView) campo(p, "searchView"));
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void tabletBuscaPorReferenciaEDescricao() throws Exception {
        MenuActivity t = abrir(MenuActivity.class);
        // The tablet list fills after setup, so its size is polled.
        esperar(() -> produtos(t).size() == 3);
        buscar(t, t.searchView);
    }

    /** Same rules on P and T (the tablet fragment's own listener, which S also uses). */
    private void buscar(Activity a, SearchView sv) throws Exception {
        // A numeric query searches by reference. "12" returns only café, even though "Parafuso
        // 12mm" contains those digits.
        sv.setQuery("12", true);
        esperar(() -> produtos(a).equals(Arrays.asList(CAFE)));
        // a reference result is not paged when its last row shows
        RecyclerView rv = (RecyclerView) a.findViewById(R.id.recyclerView_produtos);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        // The scroll listeners are copied before they are called, so a listener that removes
        // itself does not break the loop. Each gets a 1-pixel downward scroll, as when the last
        // row comes into view.
        for (Object l : new ArrayList<>((List<?>) campo(rv, "mScrollListeners"))) {
            ((RecyclerView.OnScrollListener) l).onScrolled(rv, 0, 1);
        }
        // The loader hides and the list is unchanged, so no extra page was appended.
        esperar(() -> a.findViewById(R.id.linearLayout_loader).getVisibility() != View.VISIBLE);
        assertEquals(Arrays.asList(CAFE), produtos(a));
        sv.setQuery("#30", true);
        esperar(() -> produtos(a).equals(Arrays.asList(ACUCAR)));
        // A plain-text query matches the description regardless of case: "parafuso" finds
        // "Parafuso 12mm".
        sv.setQuery("parafuso", true);
        esperar(() -> produtos(a).equals(Arrays.asList(PARAFUSO)));
        // "#5" has fewer than 3 characters and is no number: refused like "ca"
        sv.setQuery("#5", true);
        // The refusal is a toast, and the list keeps the previous result.
        esperar(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Digite no mínimo 3 caracteres", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(PARAFUSO), produtos(a));
    }

    @Test
    public void principalFiltroDoDrawerMostraSoSeusProdutosEFicaGuardado() throws Exception {
        // The filter on group 1 is stored before the screen opens, so the drawer lists it.
        ProdutoFiltro mercearia = filtro("Mercearia", 1);
        PrincipalActivity p = abrir(PrincipalActivity.class);
        ListView drawer = (ListView) p.findViewById(R.id.left_drawer);
        // Choosing the filter narrows the list to açúcar and café and records it as the last
        // filter used. "Novos Produtos" then shows only café.
        clicar(drawer, "Mercearia");
        assertEquals(Arrays.asList(ACUCAR, CAFE), produtos(p));
        assertEquals(mercearia.getId(), new AppController().getUltimoFiltroUtilizado().getId());
        clicar(drawer, "Novos Produtos");
        assertEquals(Arrays.asList(CAFE), produtos(p));
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void tabletFiltroMostraSoSeusProdutosENaProximaPartida() throws Exception {
        filtro("Mercearia", 1);
        MenuActivity t = abrir(MenuActivity.class);
        esperar(() -> produtos(t).size() == 3);
        clicar((ListView) t.findViewById(R.id.left_drawer), "Mercearia");
        esperar(() -> produtos(t).equals(Arrays.asList(ACUCAR, CAFE)));

        // next start: the launcher's LoadingTask reloads the last filter
        TestSupport.reiniciar();
        ProdutoController.listaProdutos = null;
        ProdutoFiltroController.filtroAtual = null;
        TestSupport.servidor().store().ativarSerial(TestSupport.SERIAL, "id");
        MainUpMarket main = Robolectric.buildActivity(MainUpMarket.class).setup().get();
        // The launcher starts the next screen asynchronously. Its intent is used to build the
        // MenuActivity that gets the reloaded lists.
        esperar(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), i.getComponent().getClassName());
        MenuActivity t2 = Robolectric.buildActivity(MenuActivity.class, i).setup().get();
        esperar(() -> true);
        assertEquals(Arrays.asList(ACUCAR, CAFE), produtos(t2));
    }

    @Test
    public void novoFiltroGravaGrupoOrdenacaoELimiteEToqueLongoExclui() throws Exception {
        // The new filter gets a name, group "Mercearia", limit 1 and reference ordering, and is
        // saved through its menu entry.
        CadastroFiltrosActivity c = Robolectric.buildActivity(CadastroFiltrosActivity.class).setup().get();
        ((EditText) c.findViewById(R.id.edFiltroNome)).setText("Top mercearia");
        ((EditText) c.findViewById(R.id.edFiltroGrupo)).setText("Mercearia");
        ((EditText) c.findViewById(R.id.edFiltroLimite)).setText("1");
        ((RadioButton) c.findViewById(R.id.rbFiltroReferencia)).setChecked(true);
        clicarMenu(c, "Salvar");
        // Exactly one filter is stored, with group id 1, ordering "referencia" and limit 1. It
        // also becomes the last filter used, and a dialog is left showing after saving.
        List<ProdutoFiltro> filtros = new ProdutoFiltroController().getAllFiltros();
        assertEquals(1, filtros.size());
        ProdutoFiltro f = filtros.get(0);
        assertEquals("Top mercearia", f.getNome());
        assertEquals(1, f.getGrupo().getId());
        assertEquals("referencia", f.getOrdenacao());
        assertEquals(1, f.getLimit());
        assertEquals(f.getId(), new AppController().getUltimoFiltroUtilizado().getId());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The limit of 1 with reference ordering in that group leaves only café.
        List<Produto> lista = new ProdutoController().getProdutosByFilter(f, "");
        assertEquals(1, lista.size());
        assertEquals(CAFE, lista.get(0).getDescricao());

        PrincipalActivity p = abrir(PrincipalActivity.class);
        ListView drawer = (ListView) p.findViewById(R.id.left_drawer);
        // The built-in "Novos Produtos" row does not consume a long press, so there is no deletion
        // for it.
        assertTrue(!longo(drawer, "Novos Produtos"));
        // A long press on the stored filter asks to delete it. Confirming removes it from the
        // store and leaves one row in the drawer.
        longo(drawer, "Top mercearia");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar(() -> true);
        assertTrue(new ProdutoFiltroController().getAllFiltros().isEmpty());
        assertEquals(1, drawer.getAdapter().getCount());
    }

    @Test
    public void toqueLongoAbreGaleriaComImagensOuHistoricoSemElas() throws Exception {
        // Writes a 40 × 30 JPEG into the app's files folder to serve as the product picture.
        File foto = new File(RuntimeEnvironment.getApplication().getFilesDir(), "30.jpg");
        try (FileOutputStream out = new FileOutputStream(foto)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Gson's fromJson reads leniently, so the single-quoted JSON is accepted.
        Imagem img = new com.google.gson.Gson().fromJson("{'id':1,'produto_id':3,'isMiniatura':false,'isDeleted':false}", Imagem.class);
        // The image is linked to product 3 and to the file path, then stored through
        // ImagemController.
        img.setProduto(new ProdutoController().getProdutoById(3));
        img.setPicture(foto.getPath());
        new ImagemController().gravarImagem(img);
        // The current order gets the first client, which gives the history screen a "Cliente
        // Atual" row.
        PedidoController.pedidoAtual = PedidoController.novoPedido();
        PedidoController.pedidoAtual.setCliente(new ClienteController().getAllClientes().get(0));

        PrincipalActivity p = abrir(PrincipalActivity.class);
        // A long press on açúcar, which has an image, opens ProdutoDetalhesActivity rather than
        // the history.
        linha(p, ACUCAR).performLongClick();
        Intent i = shadowOf(p).getNextStartedActivity();
        assertEquals(ProdutoDetalhesActivity.class.getName(), i.getComponent().getClassName());
        ProdutoDetalhesActivity g = Robolectric.buildActivity(ProdutoDetalhesActivity.class, i).setup().get();
        // The right arrow loads the thumbnails, and a tag on the first one is the sign that
        // loading is done.
        g.findViewById(R.id.right_arrow_imageview).performClick();
        esperar(() -> g.findViewById(R.id.galeriaProdutosImage1).getTag() != null);
        // Tapping the main image puts a TouchImageView as the first child of the content view.
        g.findViewById(R.id.galeriaProdutosImagePrincipal).performClick();
        ViewGroup conteudo = (ViewGroup) g.findViewById(android.R.id.content);
        assertTrue(conteudo.getChildAt(0) instanceof TouchImageView);

        // Café has no image, so its long press opens the price history instead.
        linha(p, CAFE).performLongClick();
        i = shadowOf(p).getNextStartedActivity();
        assertEquals(ProdutoHistoricoActivity.class.getName(), i.getComponent().getClassName());
        ProdutoHistoricoActivity h = Robolectric.buildActivity(ProdutoHistoricoActivity.class, i).setup().get();
        // The history shows one row at 15,90, and tab 1 also holds one row.
        esperar(() -> texto(h).contains("R$ 15,90"));
        assertEquals(1, ((RecyclerView) h.findViewById(R.id.recyclerView_historico)).getAdapter().getItemCount());
        assertTrue(textos(h).contains("Cliente Atual"));
        h.getSupportActionBar().selectTab(h.getSupportActionBar().getTabAt(1));
        assertEquals(1, ((RecyclerView) h.findViewById(R.id.recyclerView_historico)).getAdapter().getItemCount());
    }

    @Test
    public void sequencialConsultaProdutosSemPedido() throws Exception {
        // Key layout 2 brings up the sequential screen, whose consult button opens the product
        // lookup.
        TestSupport.chaveAtiva(2);
        SequencialActivity s = abrir(SequencialActivity.class);
        esperar(() -> s.findViewById(R.id.button_consultarProduto) != null);
        s.findViewById(R.id.button_consultarProduto).performClick();
        Intent i = shadowOf(s).getNextStartedActivity();
        assertEquals(ConsultarProdutosActivity.class.getName(), i.getComponent().getClassName());
        ConsultarProdutosActivity c = Robolectric.buildActivity(ConsultarProdutosActivity.class, i).setup().get();
        esperar(() -> produtos(c).equals(Arrays.asList(ACUCAR, CAFE, PARAFUSO)));
        // The lookup lists all three products and gives the current order no client.
        assertNull(PedidoController.pedidoAtual.getCliente());
    }

    // ---- helpers ----

    /** As LoadingTask leaves the lists before the main screen opens. */
    static <A extends Activity> A abrir(Class<A> classe) {
        // With no last filter, the first 20 products are loaded; otherwise the filter's products
        // with an empty search text. Both static lists are filled before the activity is built.
        ProdutoFiltro filtro = new AppController().getUltimoFiltroUtilizado();
        ProdutoController.listaProdutos = filtro == null ? new ProdutoController().getAllProdutos(20)
                : new ProdutoController().getProdutosByFilter(filtro, "");
        ClienteController.listaClientes = new ClienteController().getAllClientes(20);
        A a = Robolectric.buildActivity(classe).setup().get();
        esperar(() -> true);
        return a;
    }

    /**
     * Only the group id is set on the Grupo before the filter is stored. The stored filter, with
     * its id, is returned.
     */
    private static ProdutoFiltro filtro(String nome, int grupo) {
        ProdutoFiltro f = new ProdutoFiltro();
        f.setNome(nome);
        Grupo g = new Grupo();
        g.setId(grupo);
        f.setGrupo(g);
        new ProdutoFiltroController().gravarProdutoFiltro(f);
        return f;
    }

    /** The descriptions the product list holds (its adapter's list), in order. */
    static List<String> produtos(Activity a) {
        List<String> r = new ArrayList<>();
        // The adapter's mList is read through reflection. A failure is wrapped in
        // IllegalStateException, so callers, including the esperar lambdas, need no throws clause.
        RecyclerView rv = a.findViewById(R.id.recyclerView_produtos);
        try {
            for (Object o : (List<?>) campo(rv.getAdapter(), "mList")) {
                r.add(((Produto) o).getDescricao());
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return r;
    }

    static View linha(Activity a, String texto) {
        // Polls until a matching row exists, then searches again to return it.
        esperar(() -> acha(a.getWindow().getDecorView(), texto) != null);
        return acha(a.getWindow().getDecorView(), texto);
    }

    private static View acha(View v, String texto) {
        // Depth-first search that returns the first view sitting directly in a RecyclerView whose
        // texts contain the given text. It returns null if there is none.
        if (v.getParent() instanceof RecyclerView && TestSupport.textosDe(v).contains(texto)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = acha(((ViewGroup) v).getChildAt(i), texto);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    static void clicar(ListView lv, String texto) {
        int pos = posicao(lv, texto);
        // Builds the row view fresh from the adapter and passes the position as both position and
        // id to performItemClick.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
        esperar(() -> true);
    }

    static boolean longo(ListView lv, String texto) throws Exception {
        int pos = posicao(lv, texto);
        View row = lv.getAdapter().getView(pos, null, lv);
        // Calls the long-click listener directly and returns whether it consumed the press. It
        // throws if the list has no such listener.
        boolean r = lv.getOnItemLongClickListener().onItemLongClick(lv, row, pos, pos);
        esperar(() -> true);
        return r;
    }

    private static int posicao(ListView lv, String texto) {
        // Returns the first adapter row whose texts contain the given text, or fails the test if
        // there is none.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (TestSupport.textosDe(lv.getAdapter().getView(i, null, lv)).contains(texto)) {
                return i;
            }
        }
        throw new AssertionError("sem " + texto);
    }

    /** Runs the options-menu item with this title, as a tap on it does. */
    static void clicarMenu(Activity a, String titulo) throws Exception {
        android.view.MenuItem item = item(menu(a), titulo);
        assertNotNull(titulo, item);
        // invoke on the menu item's implementation class is the path a real tap takes. It is
        // reached through reflection because the method is not part of MenuItem.
        Method invoke = item.getClass().getMethod("invoke");
        invoke.setAccessible(true);
        invoke.invoke(item);
        esperar(() -> true);
    }

    /** Builds the options menu afresh (activity and fragments), as the window does after an invalidation. */
    static android.view.Menu menu(Activity a) throws Exception {
        // The framework's internal MenuBuilder is created reflectively. onCreatePanelMenu then
        // fills it through the activity's and its fragments' option-menu callbacks.
        android.view.Menu menu = (android.view.Menu) Class.forName("com.android.internal.view.menu.MenuBuilder")
                .getConstructor(android.content.Context.class).newInstance(a);
        a.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    private static android.view.MenuItem item(android.view.Menu m, String titulo) {
        // Compares each title as a string, descends into submenus, and returns null when no title
        // matches.
        for (int i = 0; i < m.size(); i++) {
            android.view.MenuItem it = m.getItem(i);
            if (titulo.contentEquals(String.valueOf(it.getTitle()))) {
                return it;
            }
            if (it.hasSubMenu()) {
                android.view.MenuItem r = item(it.getSubMenu(), titulo);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /** The visible texts, with the currency's no-break space as a plain one. */
    static String texto(Activity a) {
        return textos(a).replace('\u00a0', ' ');
    }

    static Object campo(Object o, String nome) throws Exception {
        // Walks up the class chain, so fields declared on a superclass, such as an adapter's base
        // class, are found. It fails only when no class in the chain declares the name.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(nome);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // superclass next
            }
        }
        throw new NoSuchFieldException(nome);
    }
}
