/*
 * Startup activity. It stores the device ANDROID_ID in AppController and, unless the static
 * finalizar flag is set, shows a progress dialog while SyncManager tests the connection. When the
 * handler gets message 1, init reads the access key and picks one of three screens. An active key
 * gets a GPS check and then the loading screen driven by LoadingTask. An inactive key with no
 * serial gets the activation form, which can scan a QR code and starts
 * SyncServiceReceberChaveAcesso. Any other key gets the disabled-device layout. recaregar links
 * the GPS settings detour to onResume and survives instance-state saving.
 */
package com.jalrolia.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.quarara.jalrolia.R;
import com.jalrolia.controllers.AppController;
import com.jalrolia.controllers.ChaveAcessoController;
import com.jalrolia.model.ChaveAcesso;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.jalrolia.services.LocationService;
import com.jalrolia.utils.LoadingTask;
import com.jalrolia.utils.Validacao;
import com.jalrolia.web.SyncManager;
import com.jalrolia.web.SyncServiceReceberChaveAcesso;

public class MainUpMarket extends UPActivity{
	private LoadingTask l;
	/**
	 * Set when the user is sent to location settings. onResume clears it and runs the connection
	 * test again once.
	 */
	private boolean recaregar;
	//GUI
	private TextView tvLabelIp;
	private EditText edServidor;
	private TextView tvLabel;
	private EditText edSerial;
	private TextView tvAction;
	//Dialog
	private ProgressDialog pd;
	
	/**
	 * Static, so it outlives this instance. When true, onCreate finishes at once and onResume
	 * calls sair.
	 */
	public static boolean finalizar = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// definindo id interno
		AppController.IDENTIFICACAO = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		recaregar = false;
		//verifica se deve finalizar actividade
		if(!finalizar){
			//verifica se existe conexao antes
			testaConexao();
		}else{
			finish();
		}
	}
	
	private void testaConexao(){
		pd = new ProgressDialog(this);
		pd.setMessage("Atualizando Dados");
		pd.setTitle("Aguarde");
		pd.show();
		// Created on the main thread in onCreate or onResume, so handleMessage runs on the UI
		// thread. Any value other than 1 is ignored and leaves the progress dialog showing.
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// conexao disponivel
				case 1:
					init();
					pd.cancel();
					break;
				default:
					break;
				}
			}
		};
		SyncManager.testarConexao(handler);
	}
	
	
	private void init(){
		ChaveAcessoController cac = new ChaveAcessoController();
		ChaveAcesso chave = cac.getChaveAcesso();
		if(chave != null && chave.getAtivo()){
			LocationManager manager = (LocationManager)getSystemService( Context.LOCATION_SERVICE );
			boolean localizador = manager.isProviderEnabled( LocationManager.GPS_PROVIDER );
			// The user is blocked only when the key requires the locator and the GPS provider is
			// off. The dialog leaves the activity without a layout.
			if(chave.getIsLocalizadorObrigatorio() && !localizador){
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setMessage("Você deve ativar o GPS do seu dispositivo para utilizar o JalroLia").setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Must be set before leaving for settings so that onResume, on return,
						// repeats the connection test and init.
						recaregar = true;
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
					}							
				}).create().show();
			}else{
				//Layout principal
				setContentView(R.layout.loading);
				carregaComponentes();
				//atualiza context
				AppController.setContextPrincipal(this);
				// The context and loading references are registered before LoadingTask starts, so
				// the task can find this activity through AppController.
				AppController.loading = this;
				//dados
				AppController.setCarregando(true);
				LoadingTask l = new LoadingTask(this);
				l.execute(new Context[]{this});
			}
		}else{
			//trata a ativaçao do aplicativo
			if(chave != null && (chave.getSerial() == null || chave.getSerial().equals(""))){
				setContentView(R.layout.ativacao);
				setSupportProgressBarIndeterminateVisibility(false);
				tvLabelIp 	= (TextView)findViewById(R.id.textView_LabelIp);
				edServidor 	= (EditText)findViewById(R.id.edServidor);
				tvLabel   	= (TextView)findViewById(R.id.textView_Label);
				edSerial  	= (EditText)findViewById(R.id.edSerial);
				Button btnAtivar = (Button)findViewById(R.id.btnAtivar);
				Button btnQrCode = (Button)findViewById(R.id.bQrCode);
				btnQrCode.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						//habilita QRCode
						IntentIntegrator scanIntegrator = new IntentIntegrator(MainUpMarket.this);
						scanIntegrator.initiateScan();
					}
				});
				btnAtivar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ChaveAcessoController cac = new ChaveAcessoController();
						// The private-server address typed by the user is applied before the
						// activation sync starts.
						if(cac.getChaveAcesso().getIsPrivateServer())
							cac.setPrivateServerEnv(edServidor.getText().toString());
						SyncServiceReceberChaveAcesso sync = new SyncServiceReceberChaveAcesso(MainUpMarket.this, edSerial.getText().toString());
						sync.execute();
						// This dialog replaces pd, and notifyAtivation is the method that cancels
						// it.
						pd = new ProgressDialog(MainUpMarket.this);
						pd.setMessage("Ativando JalroLia");
						pd.setTitle("Aguarde");
						pd.show();
					}
				});
			}else{
				setContentView(R.layout.dipositivo_desativado);
				setSupportProgressBarIndeterminateVisibility(false);
			}
		}
	}
	
	/**
	 * Cancels the activation dialog. On success it repeats init's loading sequence, and on error
	 * it shows the validation message.
	 */
	public void notifyAtivation(Validacao valida){
		pd.cancel();
		if(!valida.erro){
			setContentView(R.layout.loading);
			carregaComponentes();
			//atualiza context
			AppController.setContextPrincipal(this);
			AppController.loading = this;
			//dados
			AppController.setCarregando(true);
			LoadingTask l = new LoadingTask(this);
			l.execute(new Context[]{this});
		}else{
			messageWarning(valida.mensagem);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		 // parseActivityResult returns null for results that are not from the scanner. edSerial
		 // exists only after the activation layout has been set.
		 IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
        	edSerial.setText(scanResult.getContents());
         }
     }
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// sair kills the process after the default back handling.
		sair();
	}
		
	/**
	 * Starts LocationService and then opens the main screen through AppController.
	 */
	public void iniciar(){
		startService(new Intent(this, LocationService.class));
		AppController.openPrincipal(this);
	}
	
	protected void carregaComponentes(){
		tvAction = (TextView)findViewById(R.id.tvActionLoading);
		// tvAction exists only after this runs, so setStatus needs one of the loading paths to
		// have called it first.
		tvAction.setTypeface(AppController.FONT_ASSET_REGULAR);
		tvAction.setTextSize(12);
	}
	
	public void setStatus(String status){
		tvAction.setText(status);
	}
	
	@Override
	public void sair() {
		super.sair();
		// Ending the process discards all static state, including finalizar and the AppController
		// fields.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	@Override
	protected void onResume() {
		super.onResume();
		if(finalizar){
			sair();
		}else{
			if(recaregar){
				recaregar = false;
				testaConexao();
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The same "recarregar" key is read back in onRestoreInstanceState, so a pending settings
		// reload survives recreation.
		outState.putBoolean("recarregar", recaregar);
		super.onSaveInstanceState(outState);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		recaregar = savedInstanceState.getBoolean("recarregar");
	}
	
	/**
	 * The tab callbacks are overridden with empty bodies.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	}
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	}
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("Servidor Privado");
		menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// These views exist only after the activation layout is set, so on other screens
				// the item does nothing.
				if(tvLabelIp == null || edServidor == null || tvLabel == null)
					return false;
				tvLabelIp.setVisibility(View.VISIBLE);
				edServidor.setVisibility(View.VISIBLE);
				tvLabel.setText("Insira seu serial Privado");
				(new ChaveAcessoController()).setPrivateServerEnv();
				return false;
			}
		});
		return super.onCreateOptionsMenu(menu);
	}
}
