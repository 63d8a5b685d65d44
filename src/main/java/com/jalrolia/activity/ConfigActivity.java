/*
 * Lets the user view and edit the stored access key's settings: server IP, name, email, email
 * password, SMTP host and security type. The key is loaded once through ChaveAcessoController in
 * onCreate and kept in a field, so the "Salvar" menu listener writes the edited values back into
 * that same object before handing it to gravarChaveAcesso. Saving happens only when checkFilelds
 * passes, and the activity then closes.
 */
package com.jalrolia.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.quarara.jalrolia.R;
import com.jalrolia.controllers.ChaveAcessoController;
import com.jalrolia.model.ChaveAcesso;

public class ConfigActivity extends UPActivity{
	
	private ChaveAcessoController cac;
	private ChaveAcesso chave;
	
	//GUI
	private EditText edServidor;
	private EditText edName;
	private EditText edEmail;
	private EditText edPasswordEmail;
	private EditText edSmtp;
	private Spinner  spSeguranca;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config);
		cac   = new ChaveAcessoController();
		// The code below reads chave without a null check, so the controller has to return a key
		// here.
		chave = cac.getChaveAcesso();
		//GUI
		edServidor      = (EditText)findViewById(R.id.edittext_servidor);
		edName          = (EditText)findViewById(R.id.editText_your_name);
		edEmail         = (EditText)findViewById(R.id.editText_your_email);
		edPasswordEmail = (EditText)findViewById(R.id.editText_password_email_send);
		edSmtp          = (EditText)findViewById(R.id.editText_smtp);
		spSeguranca     = (Spinner)findViewById(R.id.spinner_seguranca);
		
		//preenche Spinner
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.list_seguranca));
		spSeguranca.setAdapter(adapter);
		
		//verifica se exibe campo do IP do servidor
		LinearLayout llIpServer = (LinearLayout)findViewById(R.id.linearLayout_ip);
		// The IP row is hidden when the key has no server IP, whether it is null or "", so only
		// keys that already carry an IP expose the field.
		if(chave.getServerIp() != null && !chave.getServerIp().equals(""))
			llIpServer.setVisibility(View.VISIBLE);
		else
			llIpServer.setVisibility(View.GONE);
		
		//Settei Campos
		edServidor.setText(chave.getServerIp());
		edEmail.setText(chave.getEmail());
		edName.setText(chave.getName());
		edPasswordEmail.setText(chave.getPasswordEmail());
		edSmtp.setText(chave.getSmtp());
		// The stored security type is matched by string against the adapter's entries to get the
		// index to select.
		spSeguranca.setSelection(adapter.getPosition(chave.getTipoSeguranca()));
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("Salvar").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				boolean r = false;
				// On failure only a toast is shown, and the listener returns false so the click is
				// not reported as handled.
				if(!checkFilelds()){
					Toast.makeText(ConfigActivity.this, "Preencha todos os campos!",Toast.LENGTH_SHORT).show();
				}else{
					//preenche a chave com os campos
					chave.setServerIp(edServidor.getText().toString());
					chave.setEmail(edEmail.getText().toString());
					chave.setName(edName.getText().toString());
					chave.setPasswordEmail(edPasswordEmail.getText().toString());
					chave.setSmtp(edSmtp.getText().toString());
					chave.setTipoSeguranca(spSeguranca.getSelectedItem().toString());
					// The key is persisted before finish(), so the screen closes only after the
					// write has been requested.
					cac.gravarChaveAcesso(chave);
					Toast.makeText(ConfigActivity.this, "Configuração salva com sucesso!",Toast.LENGTH_LONG).show();
					finish();
					r = true;
				}
				return r;
			}
		});
		return true;
	}
	
	/**
	 * The server field is not checked. "Tipo de Segurança" counts as the spinner's unselected
	 * placeholder, so choosing it fails validation just like an empty text field.
	 */
	private boolean checkFilelds(){
		return(edName.getText().length() != 0 &&
			   edEmail.getText().length() != 0 &&
			   edPasswordEmail.getText().length() != 0 &&
			   edSmtp.getText().length() != 0 &&
			   !spSeguranca.getSelectedItem().equals("Tipo de Segurança"));
	}
	
}
