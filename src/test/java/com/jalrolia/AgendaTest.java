/*
 * Robolectric tests for the agenda: they seed the test server's store, run the app's own receive
 * steps into a fresh database, then drive the phone, tablet and sequential screens and check the
 * rows shown, the visit outcomes and the check-in. setUp resets the test environment and clears
 * the cached location, so a fix left by an earlier test cannot reach a check-in. mostra polls the
 * list through agenda until the rows match, since the agenda fills its list after the screen is
 * built. abrirRegistro and voltar play the start-for-result round trip with VisitRegisterActivity,
 * pausing the host while the registration screen runs and resuming it with the result.
 */
package com.jalrolia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.gson.JsonObject;
import com.jalrolia.activity.AgendaActivity;
import com.jalrolia.activity.MenuActivity;
import com.jalrolia.activity.PrincipalActivity;
import com.jalrolia.activity.SequencialActivity;
import com.jalrolia.activity.VisitRegisterActivity;
import com.jalrolia.controllers.ClienteController;
import com.jalrolia.controllers.LocalizacaoController;
import com.jalrolia.controllers.NaoVisitasController;
import com.jalrolia.controllers.PedidoController;
import com.jalrolia.controllers.VisitasController;
import com.jalrolia.fragments.ClientesTabletFragment;
import com.jalrolia.fragments.CondPagFragment;
import com.jalrolia.model.NaoVisita;
import com.jalrolia.model.Visita;
import com.jalrolia.services.BackgroundSync;
import com.jalrolia.services.ReceberClientesSync;
import com.jalrolia.services.ReceberEstadosSync;
import com.jalrolia.services.ReceberMunicipiosSync;
import com.jalrolia.services.ReceberVisitasAgendamentoSync;
import com.jalrolia.utils.CacheController;
import com.quarara.jalrolia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import standin.Store;

import static com.jalrolia.TestSupport.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Agenda, visit outcomes and check-in (jobs.md J15, J33/J34). */
@RunWith(RobolectricTestRunner.class)
public class AgendaTest {

    @Before
    public void setUp() {
        TestSupport.reiniciar();
        // Check-in reads this cache, so tests that expect no location depend on it being null
        // here.
        CacheController.getInstance().setLocation(null);
    }

    @Test
    public void agendaNoTelefoneListaAbertosPorDataEMarcaAtrasados() throws Exception {
        dados(1);
        ActivityController<PrincipalActivity> principal = Robolectric.buildActivity(PrincipalActivity.class).setup();
        MenuItem agenda = itemDeMenu(principal.get(), "Agenda");
        assertNotNull(agenda);
        // MenuItem declares no invoke; the item's concrete class does, and calling it through
        // reflection runs the click handling the way a tap on the item would.
        agenda.getClass().getMethod("invoke").invoke(agenda);
        // Reading the next started activity also removes it from the shadow's queue.
        Intent aberta = shadowOf(principal.get()).getNextStartedActivityForResult().intent;
        assertEquals(AgendaActivity.class.getName(), aberta.getComponent().getClassName());
        // Built with the same intent so whatever the menu put in it reaches the agenda.
        AgendaActivity activity = Robolectric.buildActivity(AgendaActivity.class, aberta).setup().get();
        mostra(activity, esperado());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void agendaNoTabletENaSequencial() throws Exception {
        dados(1);
        MenuActivity tablet = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // Tab index 2 must be the agenda, as the next assertion confirms.
        tablet.getSupportActionBar().getTabAt(2).select();
        assertEquals("Agenda", tablet.getSupportActionBar().getTabAt(2).getText());
        mostra(tablet, esperado());

        // The sequential screen shows the same agenda rows, checked with the same expected list.
        SequencialActivity sequencial = Robolectric.buildActivity(SequencialActivity.class).setup().get();
        mostra(sequencial, esperado());
    }

    @Test
    public void visitaSemPedidoENaoVisitarBaixamOAgendamento() throws Exception {
        dados(1);
        ActivityController<AgendaActivity> host = Robolectric.buildActivity(AgendaActivity.class).setup();
        mostra(host.get(), esperado());

        // "Visita sem pedido" on the late appointment
        VisitRegisterActivity registro = abrirRegistro(host, 0);
        // Row 0 is the late appointment, id 3, so the recorded visit must point to it and to
        // client 3.
        registro.findViewById(R.id.button_visitNoOrder).performClick();
        assertTrue(registro.isFinishing());
        voltar(host, registro);
        // The database is new for this test, so the single pending visit is the one just made.
        List<Visita> visitas = new VisitasController().getNotSended();
        assertEquals(1, visitas.size());
        assertEquals(3, visitas.get(0).getAgendamento().getId());
        assertEquals(nomeCliente(3), visitas.get(0).getCliente().getNome());
        List<String> restantes = esperado();
        // The handled appointment leaves the agenda; the two seeded ones remain in date order.
        restantes.remove(0);
        mostra(host.get(), restantes);

        // "Não visitar": a justification under 5 characters is refused, a longer one is kept
        registro = abrirRegistro(host, 0);
        registro.findViewById(R.id.button_noVisit).performClick();
        AlertDialog pergunta = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(pergunta).getView()).setText("abcd");
        pergunta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the dialog button posted to the main thread before the next dialog is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("A justificativa deve possuir no mínimo 5 caracteres",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refused justification keeps the screen open and stores nothing.
        assertFalse(registro.isFinishing());
        assertEquals(0, new NaoVisitasController().getNotSended().size());

        // Second attempt on the same screen with a justification long enough to pass.
        registro.findViewById(R.id.button_noVisit).performClick();
        pergunta = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(pergunta).getView()).setText("Loja fechada");
        pergunta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(registro.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(registro).getResultCode());
        voltar(host, registro);
        List<NaoVisita> naoVisitas = new NaoVisitasController().getNotSended();
        assertEquals(1, naoVisitas.size());
        assertEquals("Loja fechada", naoVisitas.get(0).getJustificativa());
        // After the late row went away, row 0 is appointment 1, so the skip is recorded against
        // it.
        assertEquals(1, naoVisitas.get(0).getAgendamento().getId());
        // Only one row should remain in the agenda.
        restantes.remove(0);
        mostra(host.get(), restantes);
    }

    @Test
    public void iniciarPedidoNaSequencialSelecionaOClienteEOCheckinGuardaALocalizacao() throws Exception {
        dados(2);
        ClienteController.listaClientes = new ClienteController().getAllClientes(20);
        ActivityController<SequencialActivity> host = Robolectric.buildActivity(SequencialActivity.class).setup();
        mostra(host.get(), esperado());
        // Row 1 is client 1's appointment, after the late one.
        VisitRegisterActivity registro = abrirRegistro(host, 1);
        registro.findViewById(R.id.button_startOrder).performClick();
        // The start-order button finishes with result code 100, which voltar hands back to the
        // host.
        assertEquals(100, shadowOf(registro).getResultCode());
        voltar(host, registro);
        // Lets the host finish handling the result before its fragments and current order are
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(nomeCliente(1), PedidoController.pedidoAtual.getCliente().getNome());
        assertTrue(host.get().getSupportFragmentManager().findFragmentById(R.id.frameLayout_fragmentContent) instanceof ClientesTabletFragment);
        assertTrue(host.get().getSupportFragmentManager().findFragmentById(R.id.frameLayout_fragmentCarrinho) instanceof CondPagFragment);

        Location posicao = new Location(LocationManager.GPS_PROVIDER);
        posicao.setLatitude(-23.55);
        posicao.setLongitude(-46.63);
        // Check-in reads this cached fix, so setting it is enough without a location provider.
        CacheController.getInstance().setLocation(posicao);
        View checkin = host.get().findViewById(R.id.button_checkin);
        assertEquals(View.VISIBLE, checkin.getVisibility());
        // The tap must store one pending location for the client of the order started above.
        checkin.performClick();
        List<com.jalrolia.model.Localizacao> locais = new LocalizacaoController().getNotSended();
        assertEquals(1, locais.size());
        assertEquals(nomeCliente(1), locais.get(0).getCliente().getNome());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void checkinSemLocalizacaoOfereceAsConfiguracoes() throws Exception {
        dados(1);
        // A new order with client 2 set directly, so the tablet's tab has a client to check in.
        PedidoController.pedidoAtual = PedidoController.novoPedido();
        PedidoController.pedidoAtual.setCliente(new ClienteController().getClienteByidWebService(2));
        MenuActivity tablet = Robolectric.buildActivity(MenuActivity.class).setup().get();
        tablet.getSupportActionBar().getTabAt(1).select();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // No location is cached (cleared in setUp), so the tap must show the alert instead of
        // storing one.
        tablet.findViewById(R.id.button_checkin).performClick();
        AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Não foi possível capturar sua localização. Por favor ative seu GPS",
                shadowOf(alerta).getMessage().toString());
        // The positive button must open the system location settings.
        alerta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(tablet).getNextStartedActivity().getAction());
        // Nothing was stored by the failed check-in.
        assertEquals(0, new LocalizacaoController().getNotSended().size());
    }

    // ------------------------------------------------------------------ helpers

    /**
     * Active key, then the seed's clients and schedules (plus one of yesterday, late) through the
     * app's own sync steps. Re-recording them makes them pending again for this test's new DB.
     */
    static void dados(int layoutPda) throws Exception {
        TestSupport.chaveAtiva(layoutPda);
        Store store = TestSupport.servidor().store();
        // One day back from now, so the extra appointment is already past due when the agenda
        // loads.
        Calendar ontem = Calendar.getInstance();
        ontem.add(Calendar.DAY_OF_MONTH, -1);
        JsonObject atrasado = new JsonObject();
        atrasado.addProperty("id", 3);
        atrasado.addProperty("cliente_id", 3);
        // The time part is a literal 10:00:00 in the pattern, so only the date comes from the
        // calendar.
        atrasado.addProperty("data", new SimpleDateFormat("yyyy-MM-dd'T'10:00:00").format(ontem.getTime()));
        atrasado.addProperty("isConcluido", false);
        atrasado.addProperty("isCanceled", false);
        store.gravar("VisitasAgendamento", atrasado);
        // Each stored record is written again, so the receive steps below pick it up as pending.
        for (String entidade : new String[]{"Estados", "Municipios", "Clientes", "VisitasAgendamento"}) {
            for (JsonObject r : store.registros(entidade)) {
                store.gravar(entidade, r);
            }
        }
        // The steps run in this order so the records each later step points to, such as the
        // appointments' cliente_id, have already been received.
        passo(new ReceberEstadosSync());
        passo(new ReceberMunicipiosSync());
        passo(new ReceberClientesSync());
        passo(new ReceberVisitasAgendamentoSync());
    }

    /** Runs one sync step as BackgroundSyncService does. */
    static void passo(BackgroundSync sync) throws Exception {
        // The callback is left empty; the result is checked directly from execute below.
        sync.setCallBack(status -> { });
        // execute is not accessible from here, so reflection opens it.
        Method execute = BackgroundSync.class.getDeclaredMethod("execute");
        execute.setAccessible(true);
        // The second element of the returned pair is a Validacao; if its erro is set the test
        // fails with its message.
        android.util.Pair<?, ?> r = (android.util.Pair<?, ?>) execute.invoke(sync);
        assertFalse(String.valueOf(((com.jalrolia.utils.Validacao) r.second).getMensagem()),
                ((com.jalrolia.utils.Validacao) r.second).getErro());
    }

    static String nomeCliente(int idWebService) {
        // Looks the client up by its server id, the same numbers used in the seed and in
        // cliente_id.
        return new ClienteController().getClienteByidWebService(idWebService).getNome();
    }

    /** Yesterday's appointment (late) first, then the seed's two by date. */
    private List<String> esperado() {
        List<String> l = new ArrayList<>();
        // The late row is expected first and carries the " (atrasado)" suffix that agenda adds.
        l.add(nomeCliente(3) + " (atrasado)");
        l.add(nomeCliente(1));
        l.add(nomeCliente(2));
        return l;
    }

    /** Waits until the agenda shows these rows (client name, marked when late). */
    private void mostra(Activity activity, List<String> esperado) {
        try {
            // esperar keeps retrying the condition and throws AssertionError if it never holds.
            esperar(() -> esperado.equals(agenda(activity)));
        } catch (AssertionError e) {
            // On timeout this assertion shows both lists when they differ; if they match by now,
            // the original error is rethrown.
            assertEquals(esperado, agenda(activity));
            throw e;
        }
    }

    /** The agenda rows once loaded, or null while loading. */
    private List<String> agenda(Activity activity) {
        ListView lv = (ListView) activity.findViewById(R.id.listView_agendamentos);
        // A missing, hidden or unfilled list gives null, which never equals an expected list, so
        // polling continues.
        if (lv == null || lv.getVisibility() != View.VISIBLE || lv.getAdapter() == null) {
            return null;
        }
        List<String> linhas = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build each row fresh, including rows that would
            // be off screen.
            View linha = lv.getAdapter().getView(i, null, lv);
            String nome = ((TextView) linha.findViewById(R.id.tvClienteNome)).getText().toString();
            // A row counts as late only when its late marker is visible.
            boolean atrasado = linha.findViewById(R.id.tvAtrasado).getVisibility() == View.VISIBLE;
            linhas.add(atrasado ? nome + " (atrasado)" : nome);
        }
        return linhas;
    }

    /** Taps an agenda row and opens the screen it asks for, the host pausing meanwhile. */
    private VisitRegisterActivity abrirRegistro(ActivityController<? extends Activity> host, int linha) {
        ListView lv = (ListView) host.get().findViewById(R.id.listView_agendamentos);
        // The position doubles as the id, matching what the list reports for a tap on that row.
        lv.performItemClick(lv.getAdapter().getView(linha, null, lv), linha, linha);
        // peek leaves the request queued so voltar can take it and answer it.
        Intent intent = shadowOf(host.get()).peekNextStartedActivityForResult().intent;
        assertEquals(VisitRegisterActivity.class.getName(), intent.getComponent().getClassName());
        // Pausing the host matches what the system does when another screen opens on top of it.
        host.pause();
        return Robolectric.buildActivity(VisitRegisterActivity.class, intent).setup().get();
    }

    /** Returns to the host with the screen's result, as the system does. */
    private void voltar(ActivityController<? extends Activity> host, VisitRegisterActivity registro) {
        // Taking the queued request gives receiveResult the request code the host originally used.
        Intent pedido = shadowOf(host.get()).getNextStartedActivityForResult().intent;
        shadowOf(host.get()).receiveResult(pedido, shadowOf(registro).getResultCode(), shadowOf(registro).getResultIntent());
        host.resume();
    }

    /** A titled item of the phone's options menu (or of one of its sub-menus). */
    private MenuItem itemDeMenu(SherlockFragmentActivity activity, String titulo) throws Exception {
        // MenuBuilder is not public API, so it is built through reflection with the activity as
        // its Context.
        Menu menu = (Menu) Class.forName("com.android.internal.view.menu.MenuBuilder")
                .getConstructor(android.content.Context.class).newInstance(activity);
        // Fills the menu the way the activity does when the options panel is first shown.
        activity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
        return procurar(menu, titulo);
    }

    private MenuItem procurar(Menu menu, String titulo) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (titulo.contentEquals(item.getTitle())) {
                return item;
            }
            // Searches sub-menus depth first and returns the first item whose title matches.
            if (item.hasSubMenu()) {
                MenuItem achado = procurar(item.getSubMenu(), titulo);
                if (achado != null) {
                    return achado;
                }
            }
        }
        return null;
    }
}
