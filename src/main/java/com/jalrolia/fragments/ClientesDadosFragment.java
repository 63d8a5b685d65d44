/*
 * Shows read-only details of the current order's customer: onCreateView finds the nine labels and
 * onViewCreated, which runs after it, fills them from PedidoController.pedidoAtual, so an order
 * with a customer must exist before the view is created.
 */
package com.jalrolia.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarara.jalrolia.R;
import com.jalrolia.controllers.PedidoController;
import com.jalrolia.model.Cliente;

public class ClientesDadosFragment extends IBSFragment {

    private TextView tvRazao, tvFantasia, tvEndereco, tvFone, tvCelular, tvBairro, tvCep, tvNumero, tvObservacao;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_clientes_dados, container, false);

        tvRazao = (TextView) view.findViewById(R.id.tvRazaoDetalhes);
        tvFantasia = (TextView) view.findViewById(R.id.tvFantasiaDetalhes);
        tvEndereco = (TextView) view.findViewById(R.id.tvEnderecoDetalhes);
        tvFone = (TextView) view.findViewById(R.id.tvFoneDetalhes);
        tvCelular = (TextView) view.findViewById(R.id.tvCelularDetalhes);
        tvBairro = (TextView) view.findViewById(R.id.tvBairroDetalhes);
        tvCep = (TextView) view.findViewById(R.id.tvCepDetalhes);
        tvNumero = (TextView) view.findViewById(R.id.tvNumeroDetalhes);
        tvObservacao = (TextView) view.findViewById(R.id.tvObservacaoDetalhesCliente);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Read once per view; a later change of customer shows only after the view is created
        // again.
        Cliente cliente = PedidoController.pedidoAtual.getCliente();

        tvRazao.setText(cliente.getNome());
        tvFantasia.setText(cliente.getNomeFantasia());
        tvEndereco.setText(cliente.getLogradouro());
        tvFone.setText(cliente.getTelefone());
        tvCelular.setText(cliente.getCelular());
        tvBairro.setText(cliente.getBairro());
        tvCep.setText(cliente.getCep());
        // String.valueOf turns the number into text; if getNumero returns an int, passing it
        // straight to setText would make Android treat it as a resource id.
        tvNumero.setText(String.valueOf(cliente.getNumero()));
        tvObservacao.setText(cliente.getObservacao());
    }
}
