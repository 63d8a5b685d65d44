/*
 * Builds promotion rows eagerly: the constructor inflates one model_caderno_promocao_produto view
 * per entry and appends it to rootView in list order. Each row shows a description built from the
 * quantity range and unit symbol, and the formatted promotional value. Nothing is kept after
 * construction, so running it again on the same rootView adds a second set of rows instead of
 * replacing the first.
 */
package com.jalrolia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarara.jalrolia.R;
import com.jalrolia.model.CadernoPromocaoProduto;
import com.jalrolia.utils.GenericUtils;

import java.util.List;

public class PromocaoSpinnerAdapter {

    public PromocaoSpinnerAdapter(Context context, LinearLayout rootView, List<CadernoPromocaoProduto> objects) {
        LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (CadernoPromocaoProduto cadernoPromocaoProduto : objects) {
            // Inflated with attachToRoot false so rootView's layout params apply, then attached
            // once by the explicit addView below.
            View convertView = mLayoutInflater.inflate(R.layout.model_caderno_promocao_produto, rootView, false);

            TextView tvValor = convertView.findViewById(R.id.tvValorPromocao);
            TextView tvDescricaoPromocao = convertView.findViewById(R.id.tvDescricaoPromocao);

            // Format arguments are initial quantity, unit, final quantity, unit, in that order, so
            // the placeholders in descricao_promocao must follow it.
            tvDescricaoPromocao.setText(context.getString(R.string.descricao_promocao,
                    cadernoPromocaoProduto.getQuantidadeInicial(),
                    cadernoPromocaoProduto.getProduto().getUnidadeMedida().getSigla(),
                    cadernoPromocaoProduto.getQuantidadeFinal(),
                    cadernoPromocaoProduto.getProduto().getUnidadeMedida().getSigla()));

            tvValor.setText(GenericUtils.formatCurrency(cadernoPromocaoProduto.getValor()));

            tvDescricaoPromocao.setTextSize(15);
            tvValor.setTextSize(15);

            rootView.addView(convertView);
        }
    }
}
