/*
 * Creates or edits a client record through a form. onCreate binds the views, then reloads the
 * client from ClienteController.clienteAtual when that static is set, or else starts a fresh
 * Cliente and asks whether it is a company or a person. The state and city fields autocomplete
 * from EstadoController and MunicipioController, and the city list depends on the state typed. On
 * Save, preencheCliente copies every field into cliente. The birth date and the model's own
 * validation run next, and only then is gravaCliente called. The static clienteAtual is shared
 * with other screens and is the only link between them.
 */
package com.jalrolia.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.quarara.jalrolia.R;
import com.jalrolia.componentes.CpfCnpjEditText;
import com.jalrolia.controllers.ChaveAcessoController;
import com.jalrolia.controllers.ClienteController;
import com.jalrolia.controllers.EstadoController;
import com.jalrolia.controllers.MunicipioController;
import com.jalrolia.controllers.TipoConsumoController;
import com.jalrolia.model.Cliente;
import com.jalrolia.model.Estado;
import com.jalrolia.model.Municipio;
import com.jalrolia.model.TipoConsumo;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.Validacao;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CadastroClienteActivity extends UPActivity {
	/**
	 * Controller used to load the client being edited and to persist the filled model.
	 */
	private ClienteController clienteController;
	/**
	 * Model bound to the form; it stays null after lookup only when no existing client was found,
	 * and onCreate then replaces it with a new one.
	 */
	private Cliente cliente;
	// Componentes
	private EditText edNome,edNomeFantasia,edEndereco,edNumero,edBairro,edComplemento,edCep,edObservacao,edEmail,edTelefone,edCelular;
	private EditText edInscricaoEstadual;
	private DatePicker dpNascimento;
	private Spinner spTipoConsumo;
	private AutoCompleteTextView edMunicipio,edEstado;
	
	/**
	 * Its public isCnpj flag tells the widget whether to treat the entered document as a CNPJ or
	 * as a CPF.
	 */
	private CpfCnpjEditText edCnpj;
	private TipoConsumoController tipoConsumoController;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cadastro_cliente);
		
		
		clienteController = new ClienteController();
		carregaComponentes();
		// Se for alteração, carregar dados do cliente(cliente atual)
		if (ClienteController.clienteAtual != null) {
			// Reloads by id rather than using the static object directly, so the form shows the
			// stored values.
			cliente = clienteController.getClienteById(ClienteController.clienteAtual.getId());
			if (cliente != null){
				// A stored document of exactly 14 characters is treated as a CNPJ, and any other
				// length as a CPF.
				edCnpj.isCnpj = cliente.getCnpjCpf().length() == 14;
				carregaCliente();
			}
		}
		// Situação para dados novos
		if (cliente == null) {
			cliente = new Cliente();
			// Verifica se é pessoa fisica ou juridica para colocar o cnpj ou cpf
			ClienteController.clienteAtual = cliente;
			// The dialog does not block: isCnpj keeps its earlier value until the user taps a
			// button.
			getJuridica();
		}
		
		// The state adapter lists only the sigla of each state, and that is the text getEstado
		// later looks up.
		EstadoController ec = new EstadoController();
		List<Estado> estados = ec.getAllEstado();
		ArrayAdapter<String> estadoAdapter = new ArrayAdapter<String>(this,	android.R.layout.simple_list_item_1);
		for (int i =0; i< estados.size(); i++){
			estadoAdapter.add(estados.get(i).getSigla());
		}
		this.edEstado.setAdapter(estadoAdapter);
		
	}
	
	/**
	 * Sets edCnpj.isCnpj from the user's choice: the juridica button gives true and the fisica
	 * button gives false. Dismissing the dialog leaves the flag unchanged.
	 */
	private void getJuridica(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Selecione o Tipo de Cliente")
        .setPositiveButton(getStringValue(R.string.juridica), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	edCnpj.isCnpj = true;
            }
        })
        .setNegativeButton(getStringValue(R.string.fisica), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
               edCnpj.isCnpj = false;
            }
        });
		builder.create().show();
	}
	
	
	private void carregaComponentes(){

		edNome = (EditText)findViewById(R.id.edNome);
		edNomeFantasia = (EditText)findViewById(R.id.edNomeFantasia);
		edEndereco = (EditText)findViewById(R.id.edEndereco);
		edNumero = (EditText)findViewById(R.id.edNumero);
		edBairro = (EditText)findViewById(R.id.edBairro);
		edComplemento = (EditText)findViewById(R.id.edComplemento);
		edCep = (EditText)findViewById(R.id.edCep);
		edEmail = (EditText)findViewById(R.id.edEmail);
		edTelefone = (EditText)findViewById(R.id.edTelefone);
		edCelular = (EditText)findViewById(R.id.edCelular);
		edCnpj = (CpfCnpjEditText)findViewById(R.id.edCnpj);
		edInscricaoEstadual = (EditText)findViewById(R.id.edInscricaoEstadual);
		dpNascimento = (DatePicker)findViewById(R.id.dpNascimento);
		
		
		// Defaults the birth date to today; carregaCliente overwrites it when the client has a
		// stored date.
		Calendar calendar = Calendar.getInstance();
		dpNascimento.updateDate(calendar.get(Calendar.YEAR), calendar
				.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		
		try{
			// Build.VERSION.SDK is a string, so it is parsed first, and any failure is only
			// logged. setCalendarViewShown exists from API 11 onward.
			if (Integer.valueOf(Build.VERSION.SDK) >= 11){
				dpNascimento.setCalendarViewShown(false);
			}
		} catch (Exception e){
			DebugUtil.log(e);
		}
		
		edObservacao = (EditText)findViewById(R.id.edObservacao);
		edEstado = (AutoCompleteTextView)findViewById(R.id.edEstado);
		edEstado.setTextColor(Color.BLACK);
		// Editing the state enables the city field again.
		edEstado.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				edMunicipio.setEnabled(true);
			}
		});
		edMunicipio = (AutoCompleteTextView)findViewById(R.id.edMunicipio);
		edMunicipio.setTextColor(Color.BLACK);
		// Runs both when the city field gains focus and when it loses it. It rebuilds the city
		// suggestions from whatever state text is present at that moment.
		edMunicipio.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EstadoController ec = new EstadoController();
				Estado estado = ec.getEstado(edEstado.getText().toString());
				// If the text matches no state, the city field is disabled until the state text
				// changes again.
				if (estado == null){
					edMunicipio.setEnabled(false);
				} else {
					MunicipioController mc = new MunicipioController();
					List<Municipio> municipios = mc.getAllMunicipios(estado);
					ArrayAdapter<String> municipioAdapter = new ArrayAdapter<String>(CadastroClienteActivity.this,	android.R.layout.simple_list_item_1);
					for (int i =0; i< municipios.size(); i++){
						municipioAdapter.add(municipios.get(i).getNome());
					}
					edMunicipio.setAdapter(municipioAdapter);
				}
			}
		});
		spTipoConsumo = (Spinner)findViewById(R.id.spinner_tipoConsumo);
		if (tipoConsumoController == null){
			tipoConsumoController = new TipoConsumoController();
		}
		// The spinner holds TipoConsumo objects, so preencheCliente can read the id of the
		// selected item back.
		ArrayAdapter<TipoConsumo> tipoConsumoAdapter = new ArrayAdapter<TipoConsumo>(this, android.R.layout.simple_spinner_dropdown_item, tipoConsumoController.getTiposConsumo());
		spTipoConsumo.setAdapter(tipoConsumoAdapter);
		
		InputFilter[] filterArray = new InputFilter[1];
		// Caps the complement field at 100 characters as the user types.
		filterArray[0] = new InputFilter.LengthFilter(100);
		edComplemento.setFilters(filterArray);
	}
	
	/**
	 * Copies every form field into cliente and marks it as changed; it does no validation itself.
	 */
	private void preencheCliente(){
		ChaveAcessoController cac = new ChaveAcessoController();
		cliente.setNome(edNome.getText().toString());
		cliente.setBairro(edBairro.getText().toString());
		cliente.setCep(edCep.getText().toString());
		cliente.setCnpjCpf(edCnpj.getText().toString());
		cliente.setInscricaoEstadual(edInscricaoEstadual.getText().toString());
		cliente.setComplemento(edComplemento.getText().toString());
		// DatePicker months run from zero, so one is added. For example, March gives getMonth() 2
		// and setDataNascimento receives 3.
		cliente.setDataNascimento(dpNascimento.getYear(), dpNascimento.getMonth() +1, dpNascimento.getDayOfMonth());
		// The access key's cadastroCliente setting decides the initial active flag: 0 makes the
		// client active, 1 or 2 makes it inactive, and any other value leaves the flag as it was.
		switch(cac.getChaveAcesso().getCadastroCliente()){
			case 0:
				cliente.setAtivo(true);
				break;
			case 1:
				cliente.setAtivo(false);
				break;
			case 2:
				cliente.setAtivo(false);
				break;
		}
		
		
		cliente.setNomeFantasia(edNomeFantasia.getText().toString());
		cliente.setEmail(edEmail.getText().toString());
		cliente.setLogradouro(edEndereco.getText().toString());
		cliente.setObservacao(edObservacao.getText().toString());
		cliente.setVendedorId(cac.getChaveAcesso().getVendedor().getId());
		cliente.setAlterado(1);
	
		// An empty or non-numeric house number is stored as 0.
		try{
			cliente.setNumero(Integer.parseInt(this.edNumero.getText().toString()));
		} catch (Exception e){
			cliente.setNumero(0);
		}
		
		// State is resolved from the typed sigla, and city by name within that state. Any
		// exception is only logged, and the fields set before the failure keep their new values.
		try{
			EstadoController ec = new EstadoController();
			Estado estado = ec.getEstado(edEstado.getText().toString());
			cliente.setEstado(estado);
		
			MunicipioController mc = new MunicipioController();
			Municipio municipio = mc.getMunicipio(estado, edMunicipio.getText().toString());	
			cliente.setMunicipio(municipio);
		} catch (Exception e){
			Log.e("Cadastro de Cliente", "Problema ao preencher municipio/Estado");
		}
		
		cliente.setTelefone(edTelefone.getText().toString());
		cliente.setCelular(edCelular.getText().toString());
		// Stores only the id of the selected consumption type.
		cliente.setTipoConsumo(((TipoConsumo)spTipoConsumo.getSelectedItem()).getId());
		
	}
	
	/**
	 * Fills the form from cliente. State and city are set only when present, and the date falls
	 * back to today when there is none.
	 */
	private void carregaCliente(){
		edNome.setText(cliente.getNome());
		edBairro.setText(cliente.getBairro());
		edCep.setText(cliente.getCep());
		edCnpj.setText(cliente.getCnpjCpf());
		edComplemento.setText(cliente.getComplemento());
		edNomeFantasia.setText(cliente.getNomeFantasia());
		edEmail.setText(cliente.getEmail());
		edEndereco.setText(cliente.getLogradouro());
		edObservacao.setText(cliente.getObservacao());
		// A number stored as 0 shows as "0".
		edNumero.setText(String.valueOf(cliente.getNumero()));
		edInscricaoEstadual.setText(cliente.getInscricaoEstadual());
		
		if (cliente.getEstado() != null){
			edEstado.setText(cliente.getEstado().getSigla());
		}
		
		if (cliente.getMunicipio() != null){
			edMunicipio.setText(cliente.getMunicipio().getNome());
		}
		
		edTelefone.setText(cliente.getTelefone());
		edCelular.setText(cliente.getCelular());
		
		if (cliente.getDataNascimento() != null){
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(cliente.getDataNascimento());
			dpNascimento.updateDate(calendar.get(Calendar.YEAR), calendar
					.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			
		} else{
			Calendar calendar = Calendar.getInstance();
			dpNascimento.updateDate(calendar.get(Calendar.YEAR), calendar
					.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		}
		
		// Selects the spinner entry whose id equals the client's type. The spinner is then
		// disabled, so an existing client's consumption type cannot be changed here.
		if (cliente.getTipoConsumo() != null){
			for (int i =0; i< spTipoConsumo.getAdapter().getCount(); i++){
				TipoConsumo tipoConsumo = (TipoConsumo) spTipoConsumo.getAdapter().getItem(i);
				if (cliente.getTipoConsumo().equals(tipoConsumo.getId())){
					spTipoConsumo.setSelection(i);
					break;
				}
			}
			spTipoConsumo.setEnabled(false);
		}
		
	}
	
	/**
	 * Returns true only when the parts are in range and the string built from them parses as
	 * dd.MM.yyyy with the pt-BR locale.
	 */
	@SuppressWarnings("deprecation")
	public boolean validaData(Integer ano, Integer mes, Integer dia){
		boolean r = false;
		// Rejects zero or negative parts, months above 12 and days above 31 before any parsing.
		if (ano > 0 && mes > 0 && dia > 0 && mes <=12 && dia <= 31){
			String data;
			// Pads single-digit months with a zero. For example, dia 5, mes 3 and ano 1990 give
			// "5.03.1990".
			if (mes >= 10){
				 data = dia+"."+mes+"."+ano;
			} else {
				 data = dia+".0"+mes+"."+ano;
			}
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", new Locale("pt", "BR"));
			try{
				dateFormat.parse(data);
				r = true;
				
			}catch (ParseException e){
				
			}
		}
		
		return r;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("Salvar").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				
				boolean r = false;
				// The model is filled before any check, so cliente holds the typed values even
				// when saving is then refused.
				preencheCliente();
				// The month gets the same plus-one shift used in preencheCliente.
				if (!validaData(dpNascimento.getYear(), dpNascimento.getMonth() +1, dpNascimento.getDayOfMonth())){
					messageWarning("Data de Nascimento Inválida");
				} else {
					Validacao valida = cliente.validacao();
					if (valida.getErro()){
						messageWarning(valida.getMensagem());
					} else {
						// gravaCliente returns a Validacao too, so a failed save reports its
						// message just as a failed check does.
						valida = clienteController.gravaCliente(cliente);
						if (valida.getErro()){
							messageWarning(valida.getMensagem());
						} else {
							AlertDialog.Builder alerta = new AlertDialog.Builder(CadastroClienteActivity.this)
							.setTitle(getStringValue(R.string.title_alert_info))
							.setMessage(getStringValue(R.string.alert_cadastro_sucesso))
							.setPositiveButton(getStringValue(R.string.ok), new DialogInterface.OnClickListener() {
						            public void onClick(DialogInterface dialog, int whichButton) {
						            	  // Leaves the screen only after the user confirms the
						            	  // success message.
						            	  onBackPressed();
						            }
						     });
							alerta.create().show();
							r = true;
						}
					}
				}
				
				
				// Returns true only when the save succeeded.
				return r;
			}
		});
		return true;
	}

	/**
	 * No tabs are added on this screen, so the three tab callbacks do nothing.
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
	

}
