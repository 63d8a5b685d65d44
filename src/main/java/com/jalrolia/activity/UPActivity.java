package com.jalrolia.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jalrolia.controllers.AppController;
import com.jalrolia.database.DatabaseManager;
import com.jalrolia.utils.BusProvider;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.GenericUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quarara.jalrolia.R;

/**
 * Base of every screen: shared dialogs and helpers, empty tab callbacks, and the start-up of the
 * database, the image loader and the bus registration.
 */
public class UPActivity extends SherlockFragmentActivity implements ActionBar.TabListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, because restored fragments may already use the database.
		// Nothing here touches the window, so subclasses can still call requestWindowFeature.
		DatabaseManager.init(getApplicationContext());

		if (!ImageLoader.getInstance().isInited()) {
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
					.threadPoolSize(GenericUtils.IMAGE_LOADER_THREAD_POOL_SIZE)
					.defaultDisplayImageOptions(GenericUtils.defaultDisplayImageOptions)
					.build();
			ImageLoader.getInstance().init(config);
		}

		if (AppController.VERSAO_ATUAL.equals("")) {
			try {
				String versao = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				if (versao != null) {
					AppController.VERSAO_ATUAL = versao;
				}
			} catch (PackageManager.NameNotFoundException e) {
				DebugUtil.log(e);
			}
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause: Otto rejects a second register and an unregister without register.
		BusProvider.getInstance().register(this);
	}

	@Override
	protected void onPause() {
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}

	/**
	 * Modal warning with an OK button. The screen stays open.
	 */
	public void messageWarning(String mensagem) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.title_alert_atencao)
				.setMessage(mensagem)
				.setPositiveButton(R.string.ok, null)
				.show();
	}

	/**
	 * Informational dialog with an OK button.
	 */
	public void message(String mensagem) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.title_alert_info)
				.setMessage(mensagem)
				.setPositiveButton(R.string.ok, null)
				.show();
	}

	public void toast(String mensagem) {
		Toast.makeText(this, mensagem, Toast.LENGTH_LONG).show();
	}

	public String getStringValue(int idString) {
		return getResources().getString(idString);
	}

	/**
	 * Hides the soft keyboard. Uses the focused view, or the window's view when nothing has focus.
	 */
	public void fechaTeclado() {
		View view = getCurrentFocus();
		if (view == null) {
			view = getWindow().peekDecorView();
		}
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Closes this screen. MainUpMarket and PrincipalActivity extend it and call super.
	 */
	public void sair() {
		finish();
	}

	/**
	 * True on large and extra-large screens.
	 */
	public boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	// Screens without tabs use these empty bodies; screens with tabs override them.
	@Override
	public void onTabSelected(ActionBar.Tab tab, android.support.v4.app.FragmentTransaction ft) {
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, android.support.v4.app.FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, android.support.v4.app.FragmentTransaction ft) {
	}
}
