package com.jalrolia;

import android.app.ProgressDialog;

import com.jalrolia.activity.MainUpMarket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command (see the README; excluded from the normal test run): the stand-in back-end as
 * the private server of an unactivated key, then the launcher, and the screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void iniciar() throws Exception {
        TestSupport.reiniciar();
        TestSupport.servidor();
        TestSupport.chaveNaoAtivada();
        MainUpMarket activity = Robolectric.buildActivity(MainUpMarket.class).setup().get();
        // The connection test's dialog closes once init has chosen the screen.
        ProgressDialog teste = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        TestSupport.esperar(() -> !teste.isShowing());
        System.out.println("Tela: " + activity.getClass().getSimpleName());
        System.out.print(TestSupport.textos(activity));
    }
}
