/*
 * Robolectric tests follow the location flow from start-up to sending. In the first test,
 * activating the serial and starting the main activity must start LocationService. A simulated GPS
 * fix must then become the CacheController's current location and one stored Localizacao, and
 * closing an order must create a visit that carries the cached position. The second test stores
 * one visit, one non-visit and one location, runs the three send jobs, and checks both what the
 * test server's Store received and that nothing is left unsent.
 */
package com.jalrolia;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.jalrolia.activity.MainUpMarket;
import com.jalrolia.controllers.ClienteController;
import com.jalrolia.controllers.LocalizacaoController;
import com.jalrolia.controllers.NaoVisitasController;
import com.jalrolia.controllers.PedidoController;
import com.jalrolia.controllers.VisitasAgendamentoController;
import com.jalrolia.controllers.VisitasController;
import com.jalrolia.model.Cliente;
import com.jalrolia.model.Localizacao;
import com.jalrolia.model.NaoVisita;
import com.jalrolia.model.Pedido;
import com.jalrolia.model.Visita;
import com.jalrolia.services.EnviarLocalizacoesSync;
import com.jalrolia.services.EnviarNaoVisitasSync;
import com.jalrolia.services.EnviarVisitasSync;
import com.jalrolia.services.LocationService;
import com.jalrolia.utils.CacheController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import standin.Store;

import static com.jalrolia.TestSupport.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The location service and the sending of visits, non-visits and locations (jobs.md J44, J33/J34). */
@RunWith(RobolectricTestRunner.class)
public class LocalizacaoTest {

    /**
     * Runs before each test. Clearing the cached location means the first test's position asserts
     * can only pass through a fix it simulated itself.
     */
    @Before
    public void setUp() {
        TestSupport.reiniciar();
        CacheController.getInstance().setLocation(null);
    }

    @Test
    public void servicoIniciadoNoArranqueGuardaAPosicaoEUmaLocalizacaoACadaCincoMinutos() throws Exception {
        // Seeds the clients and appointments that later steps fetch by id: client 1 here, and
        // clients 2 and 3 with appointments 2 and 3 in the second test.
        AgendaTest.dados(1);
        // Activates the test serial on the server's Store so the start path can reach the service
        // start.
        TestSupport.servidor().store().ativarSerial(TestSupport.SERIAL, "");
        Application app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Enabling the GPS provider on the shadow LocationManager lets simulateLocation deliver
        // fixes to listeners registered for that provider.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // The start path behind the licence starts the service.
        Robolectric.buildActivity(MainUpMarket.class).setup();
        // The start may not happen at once, so esperar polls until a service is queued.
        // getNextStartedService then takes that intent off the queue.
        esperar(() -> shadowOf(app).peekNextStartedService() != null);
        Intent servico = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), servico.getComponent().getClassName());
        // Robolectric does not run a started service by itself. Building it with the captured
        // intent and calling startCommand runs its create and start steps so it can listen for
        // fixes.
        Robolectric.buildService(LocationService.class, servico).create().startCommand(0, 1);

        Location primeira = posicao(-23.55, -46.63, 0);
        shadowOf(lm).simulateLocation(primeira);
        // Idling the main looper delivers the fix and lets the toast and the record write finish
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-23.55, CacheController.getInstance().getLocation().getLatitude(), 1e-9);
        assertEquals("Localização Atualizada", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new LocalizacaoController().getNotSended().size());

        // A newer fix becomes the current one, but no second record within five minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        shadowOf(lm).simulateLocation(posicao(-23.56, -46.64, 5000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-23.56, CacheController.getInstance().getLocation().getLatitude(), 1e-9);
        assertEquals(1, new LocalizacaoController().getNotSended().size());

        // A finalized order closes the client's appointment with a visit carrying the position.
        Pedido pedido = PedidoController.novoPedido();
        pedido.setCliente(new ClienteController().getClienteByidWebService(1));
        new VisitasAgendamentoController().notifyOrderClosed(pedido);
        // The visit's coordinates are -23.56 and -46.64, which come from the second fix, so the
        // visit reads the cached position current at that moment.
        Visita visita = new VisitasController().getNotSended().get(0);
        assertEquals(-23.56, visita.getLatitude(), 1e-9);
        assertEquals(-46.64, visita.getLongitude(), 1e-9);
        assertEquals(1, visita.getAgendamento().getId());
        assertEquals(2, new VisitasAgendamentoController().getAgendamentos().size());
    }

    @Test
    public void proximaSincronizacaoEnviaVisitasNaoVisitasELocalizacoesEMarcaEnviadas() throws Exception {
        AgendaTest.dados(1);
        Store store = TestSupport.servidor().store();
        // Counts are taken first, so the later asserts compare against earlier payloads instead of
        // assuming an empty Store.
        int visitasAntes = store.recebidos("visitas").size();
        int naoVisitasAntes = store.recebidos("naoVisitas").size();
        int locaisAntes = store.recebidos("localizacoes").size();
        Cliente maria = new ClienteController().getClienteByidWebService(3);
        VisitasAgendamentoController agenda = new VisitasAgendamentoController();

        Visita visita = new Visita();
        visita.setAgendamento(agenda.getById(3));
        visita.setCliente(maria);
        visita.setData(Calendar.getInstance().getTime());
        visita.setSended(false);
        new VisitasController().gravaVisita(visita);
        NaoVisita naoVisita = new NaoVisita();
        naoVisita.setAgendamento(agenda.getById(2));
        naoVisita.setCliente(new ClienteController().getClienteByidWebService(2));
        naoVisita.setData(Calendar.getInstance().getTime());
        naoVisita.setJustificativa("Loja fechada");
        naoVisita.setSended(false);
        new NaoVisitasController().gravaNaoVisita(naoVisita);
        Localizacao local = new Localizacao();
        local.setData(Calendar.getInstance().getTime());
        local.setLatitude(-22.9);
        local.setLongitude(-47.06);
        local.setCliente(maria);
        new LocalizacaoController().gravaLocalizacao(local);

        // Each passo runs one send job: locations, then visits, then non-visits. All three run
        // before any assert.
        AgendaTest.passo(new EnviarLocalizacoesSync());
        AgendaTest.passo(new EnviarVisitasSync());
        AgendaTest.passo(new EnviarNaoVisitasSync());

        List<JsonObject> visitas = store.recebidos("visitas");
        assertEquals(visitasAntes + 1, visitas.size());
        // The last payload is read because the Store keeps earlier ones. Ids 3 and 3 are the
        // client and appointment set on the visit above.
        JsonObject v = visitas.get(visitas.size() - 1);
        assertEquals(3, v.get("cliente_id").getAsInt());
        assertEquals(3, v.get("visita_agendamento_id").getAsInt());
        List<JsonObject> naoVisitas = store.recebidos("naoVisitas");
        assertEquals(naoVisitasAntes + 1, naoVisitas.size());
        JsonObject nv = naoVisitas.get(naoVisitas.size() - 1);
        assertEquals(2, nv.get("cliente_id").getAsInt());
        assertEquals("Loja fechada", nv.get("justificativa").getAsString());
        List<JsonObject> locais = store.recebidos("localizacoes");
        assertEquals(locaisAntes + 1, locais.size());
        JsonObject l = locais.get(locais.size() - 1);
        assertEquals(3, l.get("cliente_id").getAsInt());
        assertEquals(-22.9, l.get("latitude").getAsDouble(), 1e-9);

        // Empty unsent lists show that the jobs marked each sent record as sent.
        assertTrue(new VisitasController().getNotSended().isEmpty());
        assertTrue(new NaoVisitasController().getNotSended().isEmpty());
        assertTrue(new LocalizacaoController().getNotSended().isEmpty());
    }

    /**
     * Builds a GPS fix with 10 m accuracy. The argument mais shifts its wall-clock time, so 5000
     * stamps it 5 s after now. Elapsed realtime is filled too, so both time fields are set.
     */
    private static Location posicao(double lat, double lng, long mais) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis() + mais);
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return l;
    }
}
