package com.jalrolia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.EditText;

import com.jalrolia.activity.MainUpMarket;
import com.quarara.jalrolia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.jalrolia.TestSupport.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InicioTest {

    @Before
    public void setUp() {
        TestSupport.reiniciar();
    }

    @Test
    public void semChaveMostraAtivacaoEOServidorRecusaOSerial() throws Exception {
        TestSupport.chaveNaoAtivada();
        final MainUpMarket activity = Robolectric.buildActivity(MainUpMarket.class).setup().get();
        esperar(() -> activity.findViewById(R.id.btnAtivar) != null);
        ((EditText) activity.findViewById(R.id.edServidor)).setText("127.0.0.1:" + TestSupport.servidor().httpsPort());
        ((EditText) activity.findViewById(R.id.edSerial)).setText("ABC-123");
        activity.findViewById(R.id.btnAtivar).performClick();
        final ProgressDialog progresso = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        esperar(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(progresso.isShowing());
        assertTrue(alerta.isShowing());
        assertEquals("Este servidor não ativa licenças: o serial ABC-123 não pode ser ativado aqui.",
                shadowOf(alerta).getMessage().toString());
    }
}
