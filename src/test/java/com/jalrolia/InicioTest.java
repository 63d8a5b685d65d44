/*
 * Robolectric tests for the launcher MainUpMarket and the screens it leads to. Activation and key
 * checks talk to the local HTTPS server that TestSupport runs, whose store can mark serials active
 * or inactive. Other tests cover a required GPS that is switched off, and loading the saved state.
 * They also cover which main screen opens for the phone, tablet and sequential layouts, the
 * license screen and the confirmed exit. The helpers reach the options menu that the window built
 * through reflection, and clear the key cached by ChaveAcessoController so it is read again from
 * the database.
 */
package com.jalrolia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.jalrolia.activity.LicencaActivity;
import com.jalrolia.activity.MainUpMarket;
import com.jalrolia.activity.MenuActivity;
import com.jalrolia.activity.PrincipalActivity;
import com.jalrolia.activity.SequencialActivity;
import com.jalrolia.controllers.ChaveAcessoController;
import com.jalrolia.controllers.ClienteController;
import com.jalrolia.controllers.PedidoController;
import com.jalrolia.controllers.ProdutoController;
import com.jalrolia.model.ChaveAcesso;
import com.jalrolia.model.Cliente;
import com.jalrolia.model.Pedido;
import com.quarara.jalrolia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import static com.jalrolia.TestSupport.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InicioTest {

    /**
     * The server's refusal text, with the serial put in its place, so each expected message proves
     * that serial reached the server.
     */
    private static final String RECUSA = "Este servidor não ativa licenças: o serial %s não pode ser ativado aqui.";

    @Before
    public void setUp() {
        // Runs before each test to reset shared state; each test then sets up its own key.
        TestSupport.reiniciar();
    }

    @Test
    public void semChaveMostraAtivacaoEOServidorRecusaOSerial() throws Exception {
        TestSupport.chaveNaoAtivada();
        final MainUpMarket activity = Robolectric.buildActivity(MainUpMarket.class).setup().get();
        // At startup a progress dialog shows while the key is checked; it must be closed by the
        // time the activation screen appears.
        ProgressDialog teste = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        esperar(() -> activity.findViewById(R.id.btnAtivar) != null);
        assertFalse(teste.isShowing());
        ((EditText) activity.findViewById(R.id.edServidor)).setText("127.0.0.1:" + TestSupport.servidor().httpsPort());
        assertEquals(String.format(RECUSA, "ABC-123"), ativar(activity, "ABC-123"));
        // An empty serial is also sent, and is refused with an empty serial in the text.
        assertEquals(String.format(RECUSA, ""), ativar(activity, ""));
    }

    @Test
    public void servidorPrivadoNoPrimeiroInicioPassaAServirAChave() throws Exception {
        final MainUpMarket activity = Robolectric.buildActivity(MainUpMarket.class).setup().get();
        esperar(() -> activity.findViewById(R.id.btnAtivar) != null);
        EditText servidor = (EditText) activity.findViewById(R.id.edServidor);
        // The server field is hidden until the "Servidor Privado" menu item shows it.
        assertEquals(View.GONE, servidor.getVisibility());
        clicarMenu(activity, "Servidor Privado");
        assertEquals(View.VISIBLE, servidor.getVisibility());
        String endereco = "127.0.0.1:" + TestSupport.servidor().httpsPort();
        servidor.setText(endereco);
        // The stand-in's refusal names the serial, so the request reached it.
        assertEquals(String.format(RECUSA, "PRIV-1"), ativar(activity, "PRIV-1"));
        // Read back as after a restart.
        limparChaveEmCache();
        assertEquals("https://" + endereco + "/api/v1/syncs/http_serve", new ChaveAcessoController().getChaveAcesso().getUrl());
    }

    @Test
    public void chaveComSerialInativoMostraDispositivoDesativado() throws Exception {
        ChaveAcesso chave = TestSupport.chaveNaoAtivada();
        // A serial that is stored but not activated makes the launcher show "Dispositivo
        // desativado".
        chave.setSerial("SERIAL-INATIVO");
        new ChaveAcessoController().gravarChaveAcesso(chave);
        final MainUpMarket activity = Robolectric.buildActivity(MainUpMarket.class).setup().get();
        esperar(() -> TestSupport.textos(activity).contains("Dispositivo desativado"));
    }

    @Test
    public void servidorQueDesativaOSerialBloqueiaAChaveAtiva() throws Exception {
        // The stand-in reports the serial of the stored active key as inactive.
        TestSupport.servidor().store().desativarSerial(TestSupport.SERIAL);
        // The key is active locally, but the server reports its serial as inactive.
        TestSupport.chaveAtiva(1);
        final MainUpMarket activity = Robolectric.buildActivity(MainUpMarket.class).setup().get();
        esperar(() -> TestSupport.textos(activity).contains("Dispositivo desativado"));
        limparChaveEmCache();
        // The block is also written to the database, so a fresh read sees the key as inactive.
        assertFalse(new ChaveAcessoController().getChaveAcesso().getAtivo());
    }

    @Test
    public void gpsObrigatorioDesligadoAbreConfiguracoesETestaDeNovoAoVoltar() throws Exception {
        // The serial must be active on the server too, or the startup check would block the key
        // first.
        ChaveAcesso chave = chaveAtivaNoServidor(1);
        chave.setIsLocalizadorObrigatorio(true);
        new ChaveAcessoController().gravarChaveAcesso(chave);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS switched off while the key requires a location provider.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<MainUpMarket> controle = Robolectric.buildActivity(MainUpMarket.class).setup();
        final MainUpMarket activity = controle.get();
        // ProgressDialog extends AlertDialog, so the wait must exclude it to catch the GPS alert.
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Você deve ativar o GPS do seu dispositivo para utilizar o JalroLia", shadowOf(alerta).getMessage().toString());
        // The positive button opens the system location settings.
        alerta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Returning from settings runs onRestart and onResume again; with GPS now on, loading goes
        // ahead and opens PrincipalActivity.
        controle.pause().stop().restart().start().resume();
        esperar(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(PrincipalActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void telefoneCarregaEAbrePrincipalComLicencaESair() throws Exception {
        // An open order is saved as the current state and then dropped from memory, so the value
        // seen later proves the launcher loaded it.
        Pedido pedido = PedidoController.novoPedido();
        pedido.setObservacao("pedido em aberto");
        PedidoController.pedidoAtual = pedido;
        PedidoController.gravaEstadoAtual();
        PedidoController.pedidoAtual = null;
        Cliente cliente = new Cliente();
        cliente.setNome("Cliente Teste");
        cliente.setCnpjCpf("52998224725");
        // The client must be saved without error for the loaded client list to contain it.
        assertFalse(new ClienteController().gravaCliente(cliente).getErro());

        ActivityController<MainUpMarket> inicio = iniciarAtivo(1);
        MainUpMarket loading = inicio.get();
        // The loading screen stays shown after the next screen is started, with the last loading
        // step's text.
        assertEquals("Carregando Pedido Atual", ((TextView) loading.findViewById(R.id.tvActionLoading)).getText().toString());
        assertNotNull(ProdutoController.listaProdutos);
        assertEquals("Cliente Teste", ClienteController.listaClientes.get(0).getNome());
        assertEquals("pedido em aberto", PedidoController.pedidoAtual.getObservacao());

        Activity principal = abrirTelaPrincipal(loading, PrincipalActivity.class);
        clicarMenu(principal, "Licença");
        Intent licenca = shadowOf(principal).getNextStartedActivity();
        assertEquals(LicencaActivity.class.getName(), licenca.getComponent().getClassName());
        Activity tela = Robolectric.buildActivity(LicencaActivity.class, licenca).setup().get();
        assertTrue(TestSupport.textos(tela).contains("Serial: " + TestSupport.SERIAL));

        // Each layout test ends with the same exit flow.
        sair(inicio, principal);
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void tabletAbreMenuActivityComLicencaESair() throws Exception {
        ActivityController<MainUpMarket> inicio = iniciarAtivo(1);
        Activity menu = abrirTelaPrincipal(inicio.get(), MenuActivity.class);
        clicarMenu(menu, "Licença");
        assertEquals(LicencaActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        sair(inicio, menu);
    }

    @Test
    public void layoutSequencialAbreSequencialActivityComLicencaESair() throws Exception {
        // Layout 2 in the key makes the launcher open SequencialActivity.
        ActivityController<MainUpMarket> inicio = iniciarAtivo(2);
        Activity sequencial = abrirTelaPrincipal(inicio.get(), SequencialActivity.class);
        clicarMenu(sequencial, "Licença");
        assertEquals(LicencaActivity.class.getName(), shadowOf(sequencial).getNextStartedActivity().getComponent().getClassName());
        sair(inicio, sequencial);
    }

    // ------------------------------------------------------------------ helpers

    /** Types the serial, presses "Ativar" and returns the message shown once the progress dialog closes. */
    private static String ativar(MainUpMarket activity, String serial) {
        ((EditText) activity.findViewById(R.id.edSerial)).setText(serial);
        // Kept to prove that the click opened a new progress dialog rather than leaving an older
        // one latest.
        AlertDialog antes = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(R.id.btnAtivar).performClick();
        final ProgressDialog progresso = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(antes, progresso);
        // The request runs in the background, so the test polls until a dialog other than the
        // progress one is latest, then checks the progress dialog is closed and the alert is
        // showing.
        esperar(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(progresso.isShowing());
        assertTrue(alerta.isShowing());
        return shadowOf(alerta).getMessage().toString();
    }

    /** An active key whose serial the stand-in also holds active, so the connection test keeps it. */
    private static ChaveAcesso chaveAtivaNoServidor(int layoutPda) throws Exception {
        // Marks the serial active on the server so the startup connection test keeps the key.
        TestSupport.servidor().store().ativarSerial(TestSupport.SERIAL, "");
        return TestSupport.chaveAtiva(layoutPda);
    }

    /** Starts the launcher behind an active key and waits until loading has opened the next screen. */
    private static ActivityController<MainUpMarket> iniciarAtivo(int layoutPda) throws Exception {
        chaveAtivaNoServidor(layoutPda);
        ActivityController<MainUpMarket> controle = Robolectric.buildActivity(MainUpMarket.class).setup();
        final MainUpMarket activity = controle.get();
        // peek leaves the started intent in place, so abrirTelaPrincipal can still take it with
        // getNextStartedActivity.
        esperar(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return controle;
    }

    private static Activity abrirTelaPrincipal(MainUpMarket loading, Class<? extends Activity> esperada) {
        // Takes the intent the launcher started, checks its target class and builds that activity
        // from it.
        Intent intent = shadowOf(loading).getNextStartedActivity();
        assertEquals(esperada.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(esperada, intent).setup().get();
    }

    /** "Sair", confirmed: the screen closes, and the launcher, shown again, ends the process. */
    private static void sair(ActivityController<MainUpMarket> inicio, Activity tela) throws Exception {
        // The launcher goes to the background first, as it would behind the main screen, so
        // restarting it later acts as returning to it.
        inicio.pause().stop();
        clicarMenu(tela, "Sair");
        AlertDialog confirma = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tem certeza que deseja fechar o JalroLia?", shadowOf(confirma).getTitle().toString());
        // Confirming sets MainUpMarket.finalizar and closes the screen.
        confirma.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainUpMarket.finalizar);
        assertTrue(tela.isFinishing());
        // The launcher, brought back with the flag set, finishes and kills the process.
        inicio.restart().start().resume();
        assertTrue(inicio.get().isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /** Clicks an item (searched by title, in submenus too) of the options menu the window built for the screen. */
    private static void clicarMenu(Activity activity, String titulo) throws Exception {
        // The window builds its menu on an animation frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // getPanelState is looked up on the runtime class of the window; passing false reads the
        // existing panel without creating one.
        Method painel = activity.getWindow().getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
        painel.setAccessible(true);
        Object estado = painel.invoke(activity.getWindow(), Window.FEATURE_OPTIONS_PANEL, false);
        // The panel state's menu field holds the MenuBuilder built from the screen's options menu.
        Field menu = estado.getClass().getDeclaredField("menu");
        menu.setAccessible(true);
        // The assertion message names the missing title when no item matches.
        assertTrue(titulo, clicar((MenuBuilder) menu.get(estado), titulo));
        // Runs the work the item action posted, such as a startActivity or a dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean clicar(MenuBuilder menu, String titulo) {
        // Depth-first: each item's title is compared before its submenu is searched, and the first
        // match wins.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (titulo.equals(String.valueOf(item.getTitle()))) {
                // Flag 0 performs the item as a normal click, which calls the activity's
                // item-selected handler.
                menu.performItemAction(item, 0);
                return true;
            }
            if (item.hasSubMenu() && clicar((MenuBuilder) item.getSubMenu(), titulo)) {
                return true;
            }
        }
        return false;
    }

    /** Drops the cached access key, so the next read comes from the database as after a restart. */
    private static void limparChaveEmCache() throws Exception {
        // The cache is a private static field, so it is cleared through reflection by setting it
        // to null.
        Field f = ChaveAcessoController.class.getDeclaredField("currentChaveAcesso");
        f.setAccessible(true);
        f.set(null, null);
    }
}
