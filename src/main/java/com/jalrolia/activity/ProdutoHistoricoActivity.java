/*
 * Shows the order history of the selected product, either for the current order's customer or
 * across all customers. onCreate adds a tab for each mode, though the customer tab exists only
 * when the current order has a customer. It then binds a RecyclerView to one list that is shared
 * with its adapter and loads the first view. After the first load, a tab selection reloads that
 * same list through carregaHistorico.
 */
package com.jalrolia.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.view.Menu;
import com.quarara.jalrolia.R;
import com.jalrolia.adapter.HistoricoAdapter;
import com.jalrolia.controllers.AppController;
import com.jalrolia.controllers.PedidoController;
import com.jalrolia.model.Cliente;
import com.jalrolia.model.ItemPedido;
import com.jalrolia.model.Produto;

import java.util.ArrayList;
import java.util.List;

public class ProdutoHistoricoActivity extends UPActivity {
	
	private TextView tvDescricao;
	private TextView tvReferencia;
	
	private PedidoController mPedidoController;
	/**
	 * This instance is handed to the adapter once, so reloads change its contents in place and
	 * never replace it.
	 */
	private List<ItemPedido> mList;
	private HistoricoAdapter mAdapter;
	private Produto produto;
	// ignores the tab selection fired while the tabs are first added
	private boolean inicial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);
		inicial = true;
		produto = AppController.produtoSelecionado;
		
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Tag 0 is added only when the current order has a customer, so selecionaTab's case 0
		// can't be reached without one.
		if(PedidoController.pedidoAtual.getCliente() != null){
			ActionBar.Tab tab = getSupportActionBar().newTab();
			tab.setText("Cliente Atual");
			tab.setTag(0);
			tab.setTabListener(this);
			getSupportActionBar().addTab(tab);
		}
	
		ActionBar.Tab tab = getSupportActionBar().newTab();
		tab.setText("Geral");
		tab.setTag(1);
		tab.setTabListener(this);
		getSupportActionBar().addTab(tab);
		
		setContentView(R.layout.historico_item);
		
		tvDescricao = (TextView) findViewById(R.id.tvHistoricoItemDescricao);
		tvReferencia = (TextView) findViewById(R.id.tvHistoricoItemReferencia);
		
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView_historico);
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(layoutManager);
		
		mList =  new ArrayList<ItemPedido>();
		mAdapter = new HistoricoAdapter(this, mList);
		recyclerView.setAdapter(mAdapter);
		 
		// The first load uses the current customer when there is one, which matches the first tab
		// added; with no customer it shows the general history.
		carregaHistorico(PedidoController.pedidoAtual.getCliente());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
	
	/**
	 * Fills the header from the product, then refills the shared list. A non-null customer gets
	 * that customer's history for the product, and null gets the product's history across all
	 * customers. The controller is created lazily on the first call.
	 */
	private void carregaHistorico(Cliente c){

		tvDescricao.setText(produto.getDescricao());
		tvReferencia.setText(String.valueOf(produto.getReferencia()));
		if(mPedidoController == null) mPedidoController = new PedidoController();
		mList.clear();
		if(c != null)
			mList.addAll(mPedidoController.getHistoricoItensCliente(c, produto));
		else
			mList.addAll(mPedidoController.getHistoricoIten(produto));
		
		// The adapter is told its list changed, because clear and addAll act on the list it
		// already holds.
		mAdapter.notifyDataSetChanged();

	}
	
	public void selecionaTab(Tab tab){
		
		switch ((Integer)tab.getTag()) {
			case 0:
				carregaHistorico(PedidoController.pedidoAtual.getCliente());
				break;
			case 1:
				carregaHistorico(null);
				break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
		// The first selection is skipped because onCreate has already loaded the matching history.
		if(!inicial)selecionaTab(tab);
		else inicial=false;
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {
		
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {
		
	}

}
