/*
 * Reacts to a broadcast by starting BackgroundSyncService with isResumido set to true. This
 * happens only when the stored access key has sync type 2 and the service is not already running.
 * The class also holds a helper that moves the shared SyncManager status to its next state. A
 * second helper builds an auto-cancelling notification that opens a given intent.
 */
package com.jalrolia.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.quarara.jalrolia.R;
import com.jalrolia.controllers.ChaveAcessoController;
import com.jalrolia.utils.GenericUtils;
import com.jalrolia.web.SyncManager;

public class OrderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intenet) {
        ChaveAcessoController cac = new ChaveAcessoController();
        // Any sync type other than 2 makes the broadcast do nothing.
        if (cac.getChaveAcesso().getTipoSincronizacao() == 2) {
            // The running check keeps a second start request from reaching a service that is
            // already syncing.
            if (!GenericUtils.isMyServiceRunning(BackgroundSyncService.class, context)) {
                Intent intent = new Intent(context, BackgroundSyncService.class);
                // The isResumido flag is read by BackgroundSyncService, which decides what it
                // changes.
                intent.putExtra("isResumido", true);
                context.startService(intent);
            }
        }
    }

    /**
     * Error and success only reset. Server offline cancels running syncs before resetting, and
     * install-update-needed sets the status to STATUS_WAIT directly.
     */
    private void processaMsg(Message msg) {
        switch (SyncManager.statusAtual) {
            case SyncManager.STATUS_ERROR:
                SyncManager.resetStatus();
                break;
            case SyncManager.STATUS_SUCCESS:
                SyncManager.resetStatus();
                break;
            case SyncManager.STATUS_SERVER_OFFLINE:
                SyncManager.cancelarSyncs();
                SyncManager.resetStatus();
                break;
            case SyncManager.STATUS_INSTALL_UPDATE_NEEDED:
                SyncManager.statusAtual = SyncManager.STATUS_WAIT;
                break;

            default:
                break;
        }
        if (SyncManager.statusAtual == SyncManager.STATUS_WAIT) {

        }

        if (SyncManager.isConectado()) {

        }
    }

    private Notification getNotification(Context context, Intent intent, String contentTitle, String contentText) {

        // With request code 0 and FLAG_UPDATE_CURRENT, later calls for intents equal under
        // filterEquals reuse one PendingIntent and replace its extras with the newest ones.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setContentTitle(contentTitle)
                .setSmallIcon(R.drawable.ic_ibs_mobile)
                .setContentIntent(pIntent);
        // A null content text leaves the notification with only its title.
        if (contentText != null) {
            builder.setContentText(contentText);
        }
        return builder.build();
    }

}
