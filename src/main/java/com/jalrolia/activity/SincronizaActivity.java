/*
 * Runs the sync screen. A button starts BackgroundSyncService, and a ThreadSync worker posts
 * messages to a main-thread Handler. On each message, processaMsg reads the shared static
 * SyncManager.statusAtual, updates the success and failure panels and the server label, and
 * reloads the list from SyncManager.listaThreads. Menu items cancel running SyncService tasks,
 * download product images to external storage, mail error logs or send orders. Most status
 * branches call SyncManager.resetStatus after showing a result, so each outcome is drawn once.
 */
package com.jalrolia.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.quarara.jalrolia.R;
import com.jalrolia.adapter.SyncAdapter;
import com.jalrolia.controllers.ChaveAcessoController;
import com.jalrolia.controllers.ImagemController;
import com.jalrolia.controllers.LogDeErrosController;
import com.jalrolia.model.ChaveAcesso;
import com.jalrolia.model.Imagem;
import com.jalrolia.model.LogDeErros;
import com.jalrolia.services.BackgroundSyncService;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.ThreadSync;
import com.jalrolia.utils.Validacao;
import com.jalrolia.web.GMailSender;
import com.jalrolia.web.SyncManager;
import com.jalrolia.web.SyncService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.SQLException;
import java.util.List;

public class SincronizaActivity extends UPActivity {


	/**
	 * Rows are SyncService entries, rebuilt from SyncManager.listaThreads in onCreate and on every
	 * atualizaProgress call.
	 */
	private SyncAdapter adapter;
	/**
	 * Created on the main thread in onCreate, so handleMessage, and with it all view updates, runs
	 * on the UI thread.
	 */
	Handler h;
	ThreadSync thread;
	/**
	 * pbAtualizando is created lazily once and re-shown on each updating message; pbImagens is
	 * recreated on every image download.
	 */
	ProgressDialog pbAtualizando, pbImagens;

	private LinearLayout llSucess;
	private LinearLayout llSyncFail;
	private LinearLayout llButtonSync;
	private TextView	 tvFail;
	/**
	 * While nonzero, onBackPressed refuses to leave the screen; onCreate and the cancel action set
	 * it back to 0.
	 */
	public int funcoesPendentes;
	/**
	 * Last status drawn by the offline branch; actions that start work set it to -1 so the next
	 * offline result is drawn again.
	 */
	private int statusShowed;

	private TextView lbServidor;
	ImageView ivServidor;


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Items are fetched back by index in the order added (0 to 3), so inserting an item shifts
		// every later index.
		menu.add("Cancelar");
		menu.getItem(0).setOnMenuItemClickListener(
				new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						new AlertDialog.Builder(SincronizaActivity.this)
						.setTitle(
								getStringValue(R.string.alert_sincronizacao_cancelamento))
						.setPositiveButton("Sim",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										// Cancels every task in the shared list; the pending
										// counter and spinner are reset only when that list
										// exists.
										if (SyncManager.listaThreads != null) {
											for (int i = 0; i < SyncManager.listaThreads
													.size(); i++) {
												SyncManager.listaThreads.get(i)
												.cancel(true);
											}
											funcoesPendentes = 0;
											setSupportProgressBarIndeterminateVisibility(false);
										}
									}
								})

						.setNegativeButton(getStringValue(R.string.nao),
								null).create().show();

						return true;
					}
				});

		menu.add("Baixar Imagens");
		menu.getItem(1).setOnMenuItemClickListener(
				new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						connectImageServer();
						return true;
					}
				});


		menu.add("Enviar relatorio de uso!");
		menu.getItem(2).setOnMenuItemClickListener(
				new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Sends one mail per stored log entry; an empty list sends nothing.
						LogDeErrosController l = new LogDeErrosController();
						List<LogDeErros> lista = l.getAllLogDeErros();
						if (lista.size() > 0) {
							for (LogDeErros log : lista) {
								log.enviarEmail();
							}
						}

						return false;
					}

				});


		menu.add("Enviar Pedidos!");
		menu.getItem(3).setOnMenuItemClickListener(
				new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Ignored while a sync is running, so a second send cannot overlap it.
						if (!SyncManager.isSincronizando()) {
							setSupportProgressBarIndeterminateVisibility(true);
							statusShowed = -1;
							SyncManager.enviarPedidos();
						}
						return false;
					}

				});


		return true;
	}

	private void iniciar() {

		// The sync itself runs in the service; this screen only watches SyncManager's static
		// state.
		Intent it = new Intent(SincronizaActivity.this, BackgroundSyncService.class);
		startService(it);

	}

	public void installUpdates() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Expects the downloaded package as jalrolia.apk in the external storage root; the
		// package-archive MIME type hands it to the system installer.
		File sdCardRoot = Environment.getExternalStorageDirectory();
		intent.setDataAndType(Uri.fromFile(new File(sdCardRoot, "jalrolia.apk")),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * True from onCreate until onDestroy, so other code can tell whether this screen exists.
	 */
	public static boolean rodando;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);
		rodando = true;
		// Must come before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.sincroniza);
		ListView mListSync = (ListView) findViewById(R.id.listview_sync);
		Button bSincroniza = (Button) findViewById(R.id.button_sincronizar);
		Button bEnviarRelatorio = (Button) findViewById(R.id.button_enviarRelatorio);

		bEnviarRelatorio.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Mail is sent off the main thread, since Android forbids network access there.
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						ChaveAcessoController c = new ChaveAcessoController();
						ChaveAcesso ca = c.getChaveAcesso();

						try {
							// The login is the seller's own mail account from the Config screen.
							GMailSender sender = new GMailSender("smtp.gmail.com", ca.getEmail(), ca.getPasswordEmail());
							String emailText = "Relatório de Uso\n" +
									"Vendedor: " + ca.getVendedor().getNome() + "\n" +
									"Serial: " + ca.getSerial() + "\n\n";

							// Each entry with an error and an exception gets its detalhes prefixed
							// with the class, the exception text and the stack frames;
							// SQLException adds the cause and SQL state. The combined text is
							// written back into the entry before it is appended to the mail body.
							for (Validacao valida : SyncManager.listaValidacoes) {
								String stackTrace = "";

								if(valida.getErro()){
									if(valida.getException() != null)
									{
										if(valida.getException() instanceof SQLException){
											StackTraceElement[] e = valida.exception.getStackTrace();
											for(StackTraceElement s : e){
												stackTrace += s.toString() + "\n\n";
											}
											stackTrace = "Classe: " + valida.classeValidacao + "\n\n" +
													"Exception.toString():\n" + valida.getException().toString() + "\n\n" +
													"Localized Message():\n" + valida.getException().getLocalizedMessage() + "\n\n" +
													"Cause:\n" + String.valueOf(((SQLException) valida.getException()).getCause()) + "\n\n" +
													"SQL State:\n" + ((SQLException) valida.getException()).getSQLState() + "" +
													"StackTrace:\n" + stackTrace;
										}else{
											StackTraceElement[] e = valida.exception.getStackTrace();
											for(StackTraceElement s : e){
												stackTrace += s.toString() + "\n\n";
											}
											stackTrace = "Classe: " + valida.classeValidacao + "\n\n" +
													"Exception.toString():\n" + valida.getException().toString() + "\n\n" +
													"Localized Message():\n" + valida.getException().getLocalizedMessage() + "" +
													"StackTrace:\n" + stackTrace;

										}
									}
									else
									{
										stackTrace = "";
									}
								}
								else
								{
									stackTrace = "";
								}

								valida.setDetalhes(stackTrace + (valida.getDetalhes() != null ? valida.getDetalhes() : ""));

								emailText += "Mensagem: " + valida.getMensagem() + "\n" +
										"Detalhes: " + valida.getDetalhes() + "\n\n\n\n";
							}

							sender.sendMail("Relatório de uso", emailText, "relatorio@mail.example", "relatorio@mail.example");
						} catch (Exception e) {
							// Any failure, including a missing key record reached through ca, is
							// only logged, and no mail goes out.
							DebugUtil.log(e);
						}
					}

				});

				t.start();

			}

		});

		bSincroniza.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing statusShowed makes an offline result from this attempt visible even if
				// one was shown before.
				statusShowed = -1;
				iniciar();
			}
		});

		llSucess = (LinearLayout) findViewById(R.id.linearLayout_syncSuccess);
		llSyncFail = (LinearLayout) findViewById(R.id.linearLayout_syncFail);
		llButtonSync = (LinearLayout) findViewById(R.id.linearlayout_buttonSync);
		tvFail = (TextView) findViewById(R.id.textView_syncFail);

		// Hides the sync button when the screen is reopened while a sync is still running.
		if(SyncManager.isSincronizando())
		{
			llButtonSync.setVisibility(View.GONE);
		}

		adapter = new SyncAdapter(SincronizaActivity.this);
		// Shows tasks that were already running before this screen opened.
		if (SyncManager.listaThreads != null) {
			for (SyncService sync : SyncManager.listaThreads) {

				adapter.add(sync);
			}
		}

		mListSync.setAdapter(adapter);

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).build();
		// loadImageSync in connectImageServer relies on this singleton being initialised first.
		ImageLoader.getInstance().init(config);

		funcoesPendentes = 0;
		lbServidor = (TextView) findViewById(R.id.lbSyncServidor);
		ivServidor = (ImageView) findViewById(R.id.ivServidor);

		// Runs before connectServer and before the worker starts, so the first status read finds
		// SyncManager set up.
		SyncManager.init();

		connectServer();
		setSupportProgressBarIndeterminateVisibility(SyncManager.isSincronizando());

		// each message from ThreadSync refreshes the screen with the current sync status
		h = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				processaMsg(msg);
			}
		};
		// Started last, so the first message finds every view and the adapter already assigned.
		thread = new ThreadSync(h);
		thread.start();

	}

	private void processaMsg(Message msg) {
		// The message content is not used; only the shared status decides what is drawn.
		switch (SyncManager.statusAtual) {
			case SyncManager.STATUS_ERROR: // erro
				if (!isFinishing()) {
					llSucess.setVisibility(View.GONE);

					llSyncFail.setVisibility(View.VISIBLE);
					tvFail.setText(getString(R.string.alert_sincronizacao_erro));
					llButtonSync.setVisibility(View.VISIBLE);
				}
				SyncManager.resetStatus();
				break;

			case SyncManager.STATUS_SUCCESS: // finalizado
				if (!isFinishing()) {
					llSucess.setVisibility(View.VISIBLE);
					llButtonSync.setVisibility(View.VISIBLE);
					llSyncFail.setVisibility(View.GONE);
				}
				SyncManager.resetStatus();
				break;
			case SyncManager.STATUS_SERVER_OFFLINE: // servidor indisponivel

				if (!isFinishing()) {
					// The first offline message after a reset draws the panel and records it;
					// later offline messages skip the redraw until a sync press sets statusShowed
					// to -1 again.
					if (SyncManager.statusAtual != statusShowed) {
						statusShowed = SyncManager.STATUS_SERVER_OFFLINE;
						tvFail.setText(getString(R.string.alert_servidor_indisponivel));
						llSucess.setVisibility(View.GONE);
						llSyncFail.setVisibility(View.VISIBLE);
						llButtonSync.setVisibility(View.VISIBLE);
					}
				}
				// A server-offline result also cancels every running sync task.
				SyncManager.cancelarSyncs();
				SyncManager.resetStatus();
				break;

			case SyncManager.STATUS_VALIDATION_ERROR: // erro de validacao
				if (!isFinishing()) {
					Validacao v = SyncManager.getValidationError();
					if(v!=null) {
						tvFail.setText(v.getMensagem());
					}
					llSucess.setVisibility(View.GONE);
					llSyncFail.setVisibility(View.VISIBLE);
					llButtonSync.setVisibility(View.VISIBLE);
					SyncManager.resetStatus();
				}
				break;
			case SyncManager.STATUS_INSTALL_UPDATE_NEEDED: // atualizacao baixada
				// Switching to WAIT first stops the next message from launching the installer
				// again, and it also triggers the connection test below.
				SyncManager.statusAtual = SyncManager.STATUS_WAIT;
				if (!isFinishing()) {
					if (pbAtualizando != null) {
						pbAtualizando.cancel();
					}
					installUpdates();
				}
				break;
			case SyncManager.STATUS_UPDATING: // atualizando
				if (!isFinishing()) {
					if (pbAtualizando == null) {
						pbAtualizando = new ProgressDialog(this);
					}
					pbAtualizando.setTitle("Atualizando");
					pbAtualizando
							.setMessage("Aguarde enquanto atualizamos seu aplicativo!");
					pbAtualizando.show();
				}
				break;
			default:
				break;

		}

		// While idle, every message retests the connection, which keeps the online/offline label
		// current.
		if (SyncManager.statusAtual == SyncManager.STATUS_WAIT) {
			connectServer();
		}

		if (SyncManager.isConectado()) {
			lbServidor
					.setText(getString(R.string.servidor_online));
			ivServidor.setImageDrawable(getResources().getDrawable(
					R.drawable.online));

		} else {
			lbServidor.setText(getString(R.string.servidor_offline));
			ivServidor.setImageDrawable(getResources().getDrawable(
					R.drawable.offline));
		}

		setSupportProgressBarIndeterminateVisibility(SyncManager.isSincronizando());

		atualizaProgress();

	}


	/**
	 * Replaces all rows with the current task list; when the list is null the old rows stay.
	 */
	private void atualizaProgress() {
		if (SyncManager.listaThreads != null) {
			adapter.clear();
			for (SyncService sync : SyncManager.listaThreads) {
				adapter.add(sync);
			}
			adapter.notifyDataSetChanged();
		}
	}

	public void onSyncError(Validacao valida) {
		// Needs an entry whose exception is set; its toString becomes the warning text.
		messageWarning(valida.getException().toString());
	}
	public void onSyncProgres(ProgressStatus ps) {}


	/**
	 * folder must end with a separator because name is appended directly. The folder is created if
	 * missing, and an existing file is replaced. The bitmap is written as PNG, which ignores the
	 * quality argument of 90. Errors are logged, and the stream is closed in finally.
	 */
	private void saveImage(Bitmap bmp, String folder, String name) {
		FileOutputStream out = null;
		try {
			File file = new File(folder);
			if (!file.exists())
				file.mkdirs();
			File file2 = new File(folder + name);
			if (file2.exists())
				file2.delete();
			if (file2.createNewFile()) {
				out = new FileOutputStream(file2.getPath());
				bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
			}
		} catch (Exception e) {
			DebugUtil.log(e);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Throwable ignore) {
				DebugUtil.log(ignore);
			}

		}
	}

	private void connectImageServer() {
		// The dialog is shown on the main thread, while the downloads run on a worker thread.
		pbImagens = new ProgressDialog(this);
		pbImagens.setMessage("Aguarde enquanto o IBS Mobile baixa as Imagens!");
		pbImagens.show();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				ImagemController imagemController = new ImagemController();
				// PROCESSA PASTA DE IMAGENS
				List<Imagem> list = imagemController.getAllForDownload();
				for (Imagem img : list) {
					// ORIGINAL
					if (!img.getIsDownloaded()) {
						String directory = Environment
								.getExternalStorageDirectory().getPath()
								+ "/jalrolia/imagens/" + img.getId() + "/";
						// The file path is stored even when the download fails; only the flag
						// records success.
						img.setPicture(directory + "original.jpg");
						Bitmap bmp = ImageLoader.getInstance().loadImageSync(
								img.getUrl());
						img.setIsDownloaded(bmp != null);
						if (bmp != null)
							saveImage(bmp, directory, "original.jpg");
					}
					// MEDIUM
					if (!img.getIsDownloadedMedium()) {
						String directory = Environment
								.getExternalStorageDirectory().getPath()
								+ "/jalrolia/imagens/" + img.getId() + "/";
						img.setPictureMedium(directory + "medium.jpg");
						Bitmap bmp = ImageLoader.getInstance().loadImageSync(
								img.getUrlMedium());
						img.setIsDownloadedMedium(bmp != null);
						if (bmp != null)
							saveImage(bmp, directory, "medium.jpg");
					}
					// MINI
					if (!img.getIsDownloadedMini()) {

						String directory = Environment
								.getExternalStorageDirectory().getPath()
								+ "/jalrolia/imagens/" + img.getId() + "/";
						img.setPictureMini(directory + "mini.jpg");
						Bitmap bmp = ImageLoader.getInstance().loadImageSync(
								img.getUrlMini());
						img.setIsDownloadedMini(bmp != null);
						if (bmp != null)
							saveImage(bmp, directory, "mini.jpg");
					}

					// salva no controller
					imagemController.gravarImagem(img);

				}
				pbImagens.cancel();
			}
		});
		t.start();
	}

	private void connectServer() {
		SyncManager.testarConexao();
	}

	@Override
	public void onBackPressed() {
		// Leaving is refused while pending functions remain, and a notice is shown instead.
		if (funcoesPendentes == 0) {
			super.onBackPressed();
		} else {
			message(getStringValue(R.string.alert_sincronizacao_andamento));
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	/**
	 * Tests the connection up to three times, sleeping one second after each test, then syncs
	 * whether or not a connection was found. For example, if the second test connects, the loop
	 * stops with i equal to 2 after about two seconds of blocking the calling thread.
	 */
	public void sincronizar() {
		int i = 0;
		while (!SyncManager.isConectado() && i < 3) {
			SyncManager.testarConexao();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				DebugUtil.log(e);
			}
			i++;
		}

		SyncManager.sincronizar();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared after super.onDestroy, so rodando is false once the screen is gone.
		rodando = false;

	}
}
