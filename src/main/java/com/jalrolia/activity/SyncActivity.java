/*
 * Starts and monitors a background sync service, checks for a newer app version, and downloads
 * product images on demand. While the activity is resumed, a polling thread broadcasts
 * GET_SYNC_STATUS every second. Replies on GET_SYNC_STATUS_RESPONSE drive the progress card, and
 * SYNC_ERROR broadcasts reveal the error card. A one-shot thread asks the server for its version
 * and, through a Handler on the main thread, shows the update card when the versions differ. The
 * "Baixar Imagens" menu item gathers images still pending or previously failed and runs one
 * AsyncTask per image. A shared counter tells the last task to close the progress dialog and show
 * a summary dialog with a retry option.
 */
package com.jalrolia.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.quarara.jalrolia.R;
import com.jalrolia.controllers.AppController;
import com.jalrolia.controllers.ChaveAcessoController;
import com.jalrolia.controllers.ImagemController;
import com.jalrolia.model.ChaveAcesso;
import com.jalrolia.model.Imagem;
import com.jalrolia.services.BackgroundSyncService;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.GenericUtils;
import com.jalrolia.web.HttpService;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncActivity extends UPActivity {

    /**
     * mAtualizacao is the update card and becomes visible only through the Handler built in
     * onCreate; mError and mStatus are toggled by the loader methods below.
     */
    private CardView mAtualizacao, mError, mStatus;
    private ProgressBar pbSync;
    private TextView tvStatus, tvError;
    private Button btnSincronizarResumido, btnSincronizar;
    private LinearLayout mLoader;
    /**
     * Current polling thread. It is set to null in onPause so that onResume knows a new thread
     * must be created.
     */
    private Thread mThread;
    private Runnable mPollStatus;
    /**
     * Messages gathered from every DownloadImages task of one download round. Both buttons of the
     * summary dialog clear them.
     */
    private List<String> errors = new ArrayList<String>();
    private ProgressDialog mProgressDialog;
    /**
     * Images of the current download round. Its size is the total the counter must reach before
     * the summary dialog appears.
     */
    private List<Imagem> mList;

    /**
     * Number of DownloadImages tasks that have finished doInBackground in the current round. It is
     * incremented on background threads and reset to 0 by the summary dialog buttons.
     */
    private Integer count = 0;
    public Integer getCount() {
        return count;
    }
    public void incrementCount() {
        count++;
    }

    private ImagemController mImagemController;
    /**
     * Set just before each task's execute call. onPreExecute runs synchronously inside execute, so
     * it reads the image passed to that same task.
     */
    private Imagem mImagem;

    /**
     * Keeps the summary dialog to one per round. A dialog button sets it back to false.
     */
    private Boolean isShowAlertError = false;

    /**
     * Busy layout: both sync buttons are hidden while a sync is being reported, and any earlier
     * error card is cleared.
     */
    void showLoader() {
        btnSincronizar.setVisibility(View.GONE);
        btnSincronizarResumido.setVisibility(View.GONE);
        mLoader.setVisibility(View.VISIBLE);
        mStatus.setVisibility(View.VISIBLE);
        mError.setVisibility(View.GONE);
    }

    /**
     * Idle layout: buttons back, progress and error cards hidden.
     */
    void dismissLoader() {
        mLoader.setVisibility(View.GONE);
        mStatus.setVisibility(View.GONE);
        btnSincronizar.setVisibility(View.VISIBLE);
        btnSincronizarResumido.setVisibility(View.VISIBLE);
        mError.setVisibility(View.GONE);
    }

    /**
     * Switches to the idle layout first so the buttons return, then shows the error card with the
     * given text.
     */
    void showError(String message) {
        dismissLoader();
        tvError.setText(message);
        mError.setVisibility(View.VISIBLE);
    }

    /**
     * Handles GET_SYNC_STATUS_RESPONSE. If isSync is false or absent, the idle layout is shown.
     * Otherwise the busy layout is shown, and the status line and bar are refreshed only when a
     * status extra is present.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isSync = intent.getBooleanExtra("isSync", false);
            if(isSync) {
                if(intent.hasExtra("status")) {
                    // The progress extra is read as a string and appended, e.g. status "Clientes"
                    // with progress "40" shows "Clientes 40%". The bar's max and current come from
                    // int extras and default to 0.
                    tvStatus.setText(intent.getStringExtra("status") + " " + intent.getStringExtra("progress") + "%");
                    pbSync.setMax(intent.getIntExtra("max", 0));
                    pbSync.setProgress(intent.getIntExtra("current", 0));
                }
                showLoader();
            } else {
                dismissLoader();
            }
        }
    };

    /**
     * Handles SYNC_ERROR by showing the intent's message extra on the error card.
     */
    BroadcastReceiver receiverError = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showError(intent.getStringExtra("message"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Sherlock_Light);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync);

        Button btnAtualizar = (Button) findViewById(R.id.button_atualizar);
        mLoader = (LinearLayout) findViewById(R.id.linearLayout_loader);
        pbSync = (ProgressBar) findViewById(R.id.progressBar_sync);
        tvStatus = (TextView) findViewById(R.id.textView_status);
        mStatus = (CardView) findViewById(R.id.cardView_status);
        mAtualizacao = (CardView) findViewById(R.id.cardView_atualizacao);
        tvError = (TextView) findViewById(R.id.textView_error);
        mError = (CardView) findViewById(R.id.cardView_error);
        btnSincronizarResumido = (Button) findViewById(R.id.button_sincronizar_resumido);
        btnSincronizar = (Button) findViewById(R.id.button_sincronizar);

        // Summary sync sends isResumido=true. The service starts only if it is not already
        // running; otherwise the tap just resets the status text.
        btnSincronizarResumido.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvStatus.setText("Conectando...");

                if (!GenericUtils.isMyServiceRunning(BackgroundSyncService.class, SyncActivity.this)) {
                    Intent sync = new Intent(SyncActivity.this, BackgroundSyncService.class);
                    sync.putExtra("isResumido", true);
                    startService(sync);
                }
            }
        });

        // Full sync starts the same service without the isResumido extra, so the service sees its
        // default.
        btnSincronizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvStatus.setText("Conectando...");
                if (!GenericUtils.isMyServiceRunning(BackgroundSyncService.class, SyncActivity.this)) {
                    Intent sync = new Intent(SyncActivity.this, BackgroundSyncService.class);
                    startService(sync);
                }
            }
        });

        btnAtualizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String appPackageName = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        // Polls the sync service status once per second
        mPollStatus = new Runnable() {
            @Override
            public void run() {
                // The loop exits only on interruption. Thread.sleep clears the interrupt flag when
                // it throws, so the catch sets the flag again to end the loop.
                while(!Thread.currentThread().isInterrupted()) {
                    sendBroadcast(new Intent("GET_SYNC_STATUS"));
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        DebugUtil.log(e);
                        Thread.currentThread().interrupt();
                    }
                }
            }
        };
        // Started here because onCreate runs before onResume. onResume then finds mThread non-null
        // and does not start a second poller.
        mThread = new Thread(mPollStatus);
        mThread.start();

        // Created on the main thread, so handleMessage can touch views even when the message comes
        // from the version thread. The message's contents are ignored.
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                mAtualizacao.setVisibility(View.VISIBLE);
            };
        };

        // Checks whether a newer app version is available on the server
        Thread atualizacao = new Thread(new Runnable() {
            @Override
            public void run() {
                ChaveAcessoController chaveAcessoController = new ChaveAcessoController();
                // Runs on a background thread because the HTTP call below blocks. The stored
                // access key supplies the server URL and the serial parameter.
                ChaveAcesso chaveAcesso = chaveAcessoController.getChaveAcesso();

                HttpService ws = new HttpService(chaveAcesso.getUrl());
                ws.addParam("serial", String.valueOf(chaveAcesso.getSerial()));
                ws.setFunction("getVersao");

                String result = "";
                try {
                    result = ws.call();

                    JSONObject json = new JSONObject(result);

                    String versao = json.getString("versao");

                    // The card appears only when the local version is non-empty and differs from
                    // the server's, ignoring case. For example, server "1.4" against local "1.3"
                    // shows it, while "1.3" against "1.3" does not.
                    if(!versao.equalsIgnoreCase(AppController.VERSAO_ATUAL) && !AppController.VERSAO_ATUAL.equals(""))
                        handler.sendEmptyMessage(1);

                } catch (JSONException e) {
                    // Any parsing, SSL setup or network failure is only logged, so the update card
                    // stays hidden.
                    DebugUtil.log(e);
                } catch (NoSuchAlgorithmException e) {
                    DebugUtil.log(e);
                } catch (KeyManagementException e) {
                    DebugUtil.log(e);
                } catch (IOException e) {
                    DebugUtil.log(e);
                }
            }
        });
        atualizacao.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Receivers are registered only while the activity is resumed and are removed again in
        // onPause.
        registerReceiver(receiverError, new IntentFilter("SYNC_ERROR"));
        registerReceiver(receiver, new IntentFilter("GET_SYNC_STATUS_RESPONSE"));
        // Restarts polling after a pause. A Java Thread cannot be started twice, so a new one is
        // built from the same Runnable.
        if (mThread == null) {
            mThread = new Thread(mPollStatus);
            mThread.start();
        }
    }

    @Override
    protected void onPause() {

        // Interrupting stops the loop above. Clearing the field makes onResume create a fresh
        // thread.
        mThread.interrupt();
        mThread = null;

        unregisterReceiver(receiver);
        unregisterReceiver(receiverError);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("Baixar Imagens");
        // Items are looked up by index in the order they were added: 0 is image download and 1
        // opens the sync status list.
        menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                connectImageServer();
                return true;
            }
        });
        menu.add("Status Sincronização");
        menu.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                startActivity(new Intent(SyncActivity.this, SyncStatusActivity.class));
                return true;
            }
        });
        return true;
    }

    /**
     *  IMAGENS
     */

    private void connectImageServer() {

        // Created lazily on the first download and reused for later rounds and retries.
        if (mImagemController == null) {
            mImagemController = new ImagemController();
        }

        // Runs before the list is built, so the queries below see its result.
        mImagemController.destroyImagesIfIsDeleted();

        // A new list each round joins images never downloaded with images whose earlier download
        // failed.
        mList = new ArrayList<Imagem>();
        mList.addAll(mImagemController.getAllForDownload());
        mList.addAll(mImagemController.getAllImagesDownloadError());

        // With nothing to download, only a toast appears. No dialog or task is started, and the
        // counter is left untouched.
        if (mList.size() > 0) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setTitle("Baixando Imagens...");
            mProgressDialog.setMessage("Aguarde enquanto o IBS Mobile baixa as Imagens!");
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The maximum equals the task count, so the progress value set from the counter reads
            // as finished tasks out of total.
            mProgressDialog.setMax(mList.size());
            mProgressDialog.setProgress(0);
            mProgressDialog.show();

            for (Imagem imagem : mList) {
                mImagem = imagem;
                new DownloadImages().execute(imagem);
            }
        } else {
            Toast.makeText(this, "Não há imagens a serem baixadas.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Writes the bitmap as JPEG at quality 90 to path + filename, so path must end with a
     * separator. Missing directories are created and an existing file is deleted first. If
     * createNewFile returns false, nothing is written and no exception is raised; the caller's
     * size check then leaves the flag unset.
     */
    private void saveImage(Bitmap bmp, String path, String filename) throws IOException {
        FileOutputStream out = null;

        File file = new File(path);
        if(!file.exists()) {
            file.mkdirs();
        }

        file = new File(path + filename);

        if(file.exists()) {
            file.delete();
        }

        if (file.createNewFile()) {
            out = new FileOutputStream(file.getPath());
            BufferedOutputStream bos = new BufferedOutputStream(out);
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, bos);
            bos.flush();
        }

        if(out != null)
            out.close();
    }

    /**
     * Universal Image Loader's synchronous load blocks the calling thread and returns null when
     * loading fails. It is called only from doInBackground.
     */
    private Bitmap getBitmap(String url) {
        return ImageLoader.getInstance().loadImageSync(url);
    }

    /**
     * Handles one image in three variants: original, medium and mini. A variant is skipped if its
     * flag is already set. A failure in one variant records a message but does not stop the
     * others, and the record is saved and counted whatever the outcome.
     */
    private class DownloadImages extends AsyncTask<Imagem, Long, Imagem> {

        /**
         * Set in onPreExecute and shown again in onPostExecute, when the dialog may be displaying
         * another task's text.
         */
        private String message;

        @Override
        protected void onPreExecute() {
            message = "Baixando imagem do produto " + mImagem.getProduto().getId();
            mProgressDialog.setMessage(message);
        }

        @Override
        protected Imagem doInBackground(Imagem... params) {
            Imagem imagem = params[0];

            if (!imagem.getIsDownloaded()) {
                try {
                    // Example: image id 42 goes to <external
                    // storage>/jalrolia/imagens/42/original.jpg.
                    String path = Environment.getExternalStorageDirectory().getPath() + "/jalrolia/imagens/" + imagem.getId() + "/";
                    Bitmap bitmap = getBitmap(imagem.getUrl());

                    // A failed load is turned into FileNotFoundException so it is reported as
                    // missing on the server rather than as a generic error.
                    if(bitmap == null) {
                        throw new FileNotFoundException();
                    }

                    saveImage(bitmap, path, "original.jpg");

                    File file = new File(path + "original.jpg");

                    // The local path and flag are set only for a non-empty file. Otherwise the
                    // flag stays false and this variant is tried again the next time the image is
                    // processed.
                    if(file.exists() && file.length() > 0) {
                        imagem.setPicture(path + "original.jpg");
                        imagem.setIsDownloaded(true);
                    }

                } catch (FileNotFoundException e) {
                    // This catch must come before the IOException one because
                    // FileNotFoundException is its subclass; in the other order the code would not
                    // compile.
                    DebugUtil.log(e);
                    String message = "A imagem " + imagem.getId() + " original do produto " + imagem.getProduto().getId() + " não foi encontrada no servidor.";
                    errors.add(message);
                } catch (IOException e) {
                    DebugUtil.log(e);
                    String message = "Erro ao baixar a imagem original do produto " + imagem.getProduto().getId();
                    errors.add(message);
                } catch (NullPointerException e) {
                    DebugUtil.log(e);
                    String message = "Erro ao baixar a imagem original do produto " + imagem.getProduto().getId();
                    errors.add(message);
                }
            }

            // Same steps as the original variant, using the medium URL and medium.jpg in the same
            // folder.
            if (!imagem.getIsDownloadedMedium()) {
                try {
                    String path = Environment.getExternalStorageDirectory().getPath() + "/jalrolia/imagens/" + imagem.getId() + "/";
                    Bitmap bitmap = getBitmap(imagem.getUrlMedium());

                    if(bitmap == null) {
                        throw new FileNotFoundException();
                    }

                    saveImage(bitmap, path, "medium.jpg");

                    File file = new File(path + "medium.jpg");

                    if(file.exists() && file.length() > 0) {
                        imagem.setPictureMedium(path + "medium.jpg");
                        imagem.setIsDownloadedMedium(true);
                    }

                } catch (FileNotFoundException e) {
                    DebugUtil.log(e);
                    String message = "A imagem " + imagem.getId() + " medium do produto " + imagem.getProduto().getId() + " não foi encontrada no servidor.";
                    errors.add(message);
                } catch (IOException e) {
                    DebugUtil.log(e);
                    String message = "Erro ao baixar a imagem medium do produto " + imagem.getProduto().getId();
                    errors.add(message);
                } catch (NullPointerException e) {
                    DebugUtil.log(e);
                    String message = "Erro ao baixar a imagem medium do produto " + imagem.getProduto().getId();
                    errors.add(message);
                }
            }

            // Same steps again for the mini URL and mini.jpg.
            if (!imagem.getIsDownloadedMini()) {
                try {
                    String path = Environment.getExternalStorageDirectory().getPath() + "/jalrolia/imagens/" + imagem.getId() + "/";
                    Bitmap bitmap = getBitmap(imagem.getUrlMini());

                    if(bitmap == null) {
                        throw new FileNotFoundException();
                    }

                    saveImage(bitmap, path, "mini.jpg");

                    File file = new File(path + "mini.jpg");

                    if(file.exists() && file.length() > 0) {
                        imagem.setPictureMini(path + "mini.jpg");
                        imagem.setIsDownloadedMini(true);
                    }

                } catch (FileNotFoundException e) {
                    DebugUtil.log(e);
                    String message = "A imagem " + imagem.getId() + " mini  do produto " + imagem.getProduto().getId() + " não foi encontrada no servidor.";
                    errors.add(message);
                } catch (IOException e) {
                    DebugUtil.log(e);
                    String message = "Erro ao baixar a imagem mini do produto " + imagem.getProduto().getId();
                    errors.add(message);
                } catch (NullPointerException e) {
                    DebugUtil.log(e);
                    String message = "Erro ao baixar a imagem mini do produto " + imagem.getProduto().getId();
                    errors.add(message);
                }
            }

            // The image is stored with whichever paths and flags succeeded, even when all three
            // variants failed.
            mImagemController.gravarImagem(imagem);
            incrementCount();
            return imagem;
        }

        @Override
        protected void onPostExecute(Imagem imagem) {
            // Runs on the main thread, so the dialog and the summary can be updated here.
            mProgressDialog.setMessage(message);
            mProgressDialog.setProgress(getCount());

            // Tasks may finish in any order; only the count matters. With 3 images, whichever task
            // finishes third sees count 3 equal to the list size and shows the summary.
            if (getCount() == mList.size()) {
                mProgressDialog.dismiss();

                String title;
                String msg = "";

                // With errors, the dialog lists each message separated by blank lines; without
                // errors, it shows a single success text.
                if (errors.size() > 0) {
                    title = "Erros durante o download";
                    msg += "Ocorreram alguns erros durante o download das imagens.\n\n";
                    for (String error : errors) {
                        msg = msg + error + "\n\n";
                    }
                } else {
                    title = "Download concluído";
                    msg = "Todas as Imagens foram baixadas com sucesso.";
                }

                if (!isShowAlertError) {
                    isShowAlertError = true;
                    new AlertDialog.Builder(SyncActivity.this)
                            .setTitle(title)
                            .setMessage(msg)
                            .setCancelable(false)
                            .setPositiveButton("Tentar Novamente", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retry resets the round state and then calls
                                    // connectImageServer again. Images saved as downloaded now
                                    // have their flags set.
                                    errors.clear();
                                    mList.clear();
                                    count = 0;
                                    isShowAlertError = false;
                                    dialog.dismiss();
                                    connectImageServer();
                                }
                            })
                            .setNegativeButton("Sair", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Exit resets the same state without starting another round.
                                    errors.clear();
                                    mList.clear();
                                    count = 0;
                                    isShowAlertError = false;
                                    dialog.dismiss();
                                }
                            })
                            .create().show();
                }
            }
        }
    }

}
