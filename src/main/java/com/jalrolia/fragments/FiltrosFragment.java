/*
 * Lists the saved product filters plus a fixed "Novos Produtos" entry. Tapping an entry loads the
 * matching products into the shared ProdutoController.listaProdutos, marks that filter as current
 * and last used, and broadcasts ACTION_RELOAD so listeners can redraw. A long press on a saved
 * filter offers to delete it from both storage and the list. onCreateView wires the new-filter
 * button and tap handling, and onViewCreated then fills the list, because carregaFiltros needs
 * lvFiltros already bound.
 */
package com.jalrolia.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.quarara.jalrolia.R;
import com.jalrolia.activity.MenuActivity;
import com.jalrolia.adapter.FiltroArrayAdapter;
import com.jalrolia.controllers.AppController;
import com.jalrolia.controllers.ProdutoController;
import com.jalrolia.controllers.ProdutoFiltroController;
import com.jalrolia.model.ProdutoFiltro;

import java.util.List;

public class FiltrosFragment extends IBSFragment {

    private ListView lvFiltros;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filtros, container,
                false);

        lvFiltros = (ListView) view.findViewById(R.id.left_drawer);

        Button btnNovoFiltro = (Button) view.findViewById(R.id.btnNovoFiltro);
        btnNovoFiltro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
                // This click does not refresh the list here; the list is filled only in
                // onViewCreated.
                AppController.openCadastroFiltros(getActivity());
            }
        });

        lvFiltros.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                // The filter is read from the row view's tag, not from the position.
                ProdutoFiltro filtro = (ProdutoFiltro) view.getTag();
                
                // Products are loaded and stored as the shared list before the broadcast, so
                // receivers read the new result.
                ProdutoController.listaProdutos = new ProdutoController().getProdutosByFilter(filtro,"");
                ProdutoFiltroController.filtroAtual = filtro;

                AppController appController = new AppController();
                appController.salvaUltimoFiltroUtilizado(filtro);

                getActivity().sendBroadcast(new Intent("ACTION_RELOAD"));

                // Only a MenuActivity host has its menu closed; other hosts are left as they are.
                if(getActivity() instanceof MenuActivity){
                    ((MenuActivity)getActivity()).closeMenuIfRequired();
                }

            }
        });

        return view;
    }

    private void carregaFiltros(){

        // A new adapter on every call, so rows never pile up across calls.
        final ArrayAdapter adapter = new FiltroArrayAdapter(getActivity());

        final ProdutoFiltroController controller = new ProdutoFiltroController();
        List <ProdutoFiltro> lista = controller.getAllFiltros();
        // The built-in entry is appended after the saved filters, so it is always last;
        // getAllFiltros must return a modifiable list for the add to work.
        ProdutoFiltro novos = new ProdutoFiltro();
        novos.setNovo(true);
        novos.setNome("Novos Produtos");
        lista.add(novos);
        
        adapter.clear();
        

        for (int i=0; i<lista.size(); i++) {
            adapter.add(lista.get(i));
        }

        lvFiltros.setAdapter(adapter);

        lvFiltros.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {

              ProdutoFiltro pf  = (ProdutoFiltro) view.getTag();
              
              // O filtro fixo "Novos Produtos" não pode ser excluído
              if(!pf.getNovo() || !pf.getNome().equals("Novos Produtos")){
            
                    // The dialog is skipped only when the entry is both flagged novo and named
                    // "Novos Produtos"; a saved filter with that name but without the flag still
                    // gets it.
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                    alert.setTitle(getActivity().getString(R.string.acoes));

                    alert.setPositiveButton(getActivity().getString(R.string.botao_excluir), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // On confirmation the filter is read from the tag again, removed from
                            // storage and then from the adapter, which updates the visible list.
                            controller.delete((ProdutoFiltro)view.getTag());
                            adapter.remove((ProdutoFiltro)view.getTag());

                        }
                    });
                    alert.setNegativeButton(getActivity().getString(R.string.botao_cancelar), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    });
                    alert.show();
                    // Returning true consumes the long press so the item click does not also fire.
                    return true;
                }
                // The built-in entry has no dialog, so its long press is left unconsumed.
                return false;
            }
        });

        lvFiltros.setCacheColorHint(Color.TRANSPARENT);
        lvFiltros.setScrollingCacheEnabled(false);
        lvFiltros.setScrollContainer(false);
        lvFiltros.setFastScrollEnabled(true);
        lvFiltros.setSmoothScrollbarEnabled(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Refills on every view creation, so filters saved elsewhere appear the next time this
        // view is built.
        carregaFiltros();
    }
}
