/*
 * Manages saved product filters on a two-tab screen. Tab 0 shows a form that builds a
 * ProdutoFiltro, and tab 1 lists stored filters and lets the user delete one. Switching tabs
 * replaces the whole content view, so the form's view fields are re-bound each time tab 0 is
 * shown. Saving stores the filter, records it as the last one used through AppController, and then
 * offers to end the process.
 */
package com.jalrolia.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.quarara.jalrolia.R;
import com.jalrolia.adapter.FiltroArrayAdapter;
import com.jalrolia.controllers.AppController;
import com.jalrolia.controllers.GrupoController;
import com.jalrolia.controllers.ProdutoFiltroController;
import com.jalrolia.model.Grupo;
import com.jalrolia.model.ProdutoFiltro;
import com.jalrolia.utils.DebugUtil;

import java.util.List;

public class CadastroFiltrosActivity extends UPActivity{
	/**
	 * These fields point to the views of the form layout currently inflated, and
	 * CarregaComponentes re-binds them.
	 */
	private EditText edLimite, edNome, edDescricao;
	private AutoCompleteTextView edGrupo;
	private RadioButton rbDescricao, rbReferencia, rbPromocaoNao, rbPromocaoSim;
	private ArrayAdapter<String> grupoAdapter;
	private FiltroArrayAdapter filtroAdapter;
	private ProdutoFiltroController controller;
	private GrupoController gc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);
		this.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		ActionBar.Tab tab = getSupportActionBar().newTab();
		tab.setText(getStringValue(R.string.novo_filtro));
		// The integer tag is what selecionaTab switches on, so it must stay 0 for the form and 1
		// for the list.
		tab.setTag(0);
		tab.setTabListener(this);
		getSupportActionBar().addTab(tab);
		
		tab = getSupportActionBar().newTab();
		tab.setText(getStringValue(R.string.filtros_cadastrados));
		tab.setTag(1);
		tab.setTabListener(this);
		getSupportActionBar().addTab(tab);
		
		setContentView(R.layout.cadastro_filtro_produto);
		
		controller = new ProdutoFiltroController();
		gc = new GrupoController();
		// The group suggestions hold group descriptions, and save looks them up again by name.
		grupoAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_list_item_1);
		filtroAdapter = new FiltroArrayAdapter(this);
		List<Grupo> grupos = gc.getAllGrupo();
		for (int i = 0; i< grupos.size(); i++){
			grupoAdapter.add(grupos.get(i).getDescricao());
		}
		
		// Runs after the adapters exist, so edGrupo gets the filled group adapter.
		CarregaComponentes();
	}
	
	private void CarregaComponentes(){
		this.edNome = (EditText) findViewById(R.id.edFiltroNome);
		this.edDescricao = (EditText) findViewById(R.id.edFiltroDescricao);
		this.edLimite = (EditText) findViewById(R.id.edFiltroLimite);
		this.edGrupo = (AutoCompleteTextView) findViewById(R.id.edFiltroGrupo);
		this.edGrupo.setTextColor(Color.BLACK);
		this.edGrupo.setAdapter(grupoAdapter);
		this.rbDescricao = (RadioButton) findViewById(R.id.rbFiltroDescricao);
		this.rbReferencia = (RadioButton) findViewById(R.id.rbFiltroReferencia);
		this.rbPromocaoSim = (RadioButton) findViewById(R.id.radioButton_promocao_sin);
		this.rbPromocaoNao = (RadioButton) findViewById(R.id.radioButton_promocao_nao);
	}
	
	/**
	 * Inflates the layout for the chosen tab. Typed form values are lost on a switch because the
	 * form layout is inflated again.
	 */
	public void selecionaTab(ActionBar.Tab tab){
		switch ((Integer)tab.getTag()){
		case 0:
			setContentView(R.layout.cadastro_filtro_produto);
			CarregaComponentes();
			break;
		case 1:
			setContentView(R.layout.list_view_default);
			ListView listaFiltros = (ListView) findViewById(R.id.listViewDefault);
			List<ProdutoFiltro> lista = controller.getAllFiltros();
			// Clears the adapter before refilling it from the controller, so showing the list
			// again does not duplicate rows.
			filtroAdapter.clear();
			for(int i = 0; i< lista.size(); i++){
				filtroAdapter.add(lista.get(i));
			}
			listaFiltros.setAdapter(filtroAdapter);
			listaFiltros.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view,
						int position, long id) {
					
					AlertDialog.Builder alerta = new AlertDialog.Builder(CadastroFiltrosActivity.this)
					.setTitle(getStringValue(R.string.acoes))
					.setPositiveButton(getStringValue(R.string.botao_excluir), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Reads the filter from the clicked row's view tag, deletes it from
							// storage and then removes it from the visible list.
							controller.delete((ProdutoFiltro) view.getTag());
							filtroAdapter.remove((ProdutoFiltro) view.getTag());
						}
					}).setNegativeButton(getStringValue(R.string.botao_cancelar), null);
					alerta.create().show();
				}
			});
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(getStringValue(R.string.botao_salvar)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				ProdutoFiltro f = new ProdutoFiltro();
				f.setDescricao(edDescricao.getText().toString());
				// A blank or non-numeric limit is only logged, and the filter keeps its default
				// limit.
				try{
					f.setLimit(Integer.parseInt(edLimite.getText().toString()));
				} catch (Exception e){
					DebugUtil.log(e);
				}
				f.setNome(edNome.getText().toString());
				// The group is looked up by the typed text and may be null when nothing matches.
				Grupo grupo = gc.getGrupoByName(edGrupo.getText().toString());
				f.setGrupo(grupo);
				// Sort order is "referencia" only when that radio button is checked; otherwise it
				// is "descricao".
				if (rbReferencia.isChecked()){
					f.setOrdenacao("referencia");
				} else {
					f.setOrdenacao("descricao");
				}
				f.setPromocao(rbPromocaoSim.isChecked());
				controller.gravarProdutoFiltro(f);
				AppController app = new AppController();
				// Marks this filter as the last one used, so it is the one picked up after a
				// restart.
				app.salvaUltimoFiltroUtilizado(f);
				final AlertDialog.Builder builder = new AlertDialog.Builder(CadastroFiltrosActivity.this)
				.setTitle(getStringValue(R.string.title_alert_atencao))
				.setMessage(getStringValue(R.string.alert_reiniciar))
				.setPositiveButton(getStringValue(R.string.sim), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Ending the process is how the app restarts so the new filter takes
						// effect. Choosing "nao" keeps it running with the filter saved.
						System.exit(0);
					}
				}).setNegativeButton(getStringValue(R.string.nao), null);
				builder.create().show();
				return true;
			}
		});
		return true;
	}
	
	/**
	 * Only selection does work; unselect and reselect do nothing.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		this.selecionaTab(tab);
		
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	}
}
