/*
 * Runs a background loop while SincronizaActivity.rodando is true. On each pass it posts a message
 * with what=1 to the given Handler and then sleeps, backing off while sync is waiting on a
 * connected network.
 */
package com.jalrolia.utils;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalrolia.activity.SincronizaActivity;
import com.jalrolia.web.SyncManager;

public class ThreadSync extends Thread {
	private Handler handler;

	public ThreadSync(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		int time = 1000;
		try {
			while (SincronizaActivity.rodando) {
				Message message = new Message();
				message.what = 1;
				this.handler.sendMessage(message);
				try {
					// Starting at 1000 ms, a steady wait state gives sleeps of 11000, 21000 and
					// 31000, then resets to 1000 because 31000 fails the 30000 check.
					if (SyncManager.statusAtual == SyncManager.STATUS_WAIT && time <= 30000 && SyncManager.isConectado()) {
						time += 10000;// somar dez segundos
					} else {
						time = 1000;// reseta para 1 seg
					}
					sleep(time);
				} catch (Exception e) {
					DebugUtil.log(e);
				}
			}
		} catch (Exception e) {
			Log.e("erro Sync Thread", e.getMessage(), e);
		}
	}
}
