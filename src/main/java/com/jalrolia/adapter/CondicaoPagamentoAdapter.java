/*
 * Lists payment conditions and lets a tap set one on the shared order
 * PedidoController.pedidoAtual, which must be non-null whenever a row is bound or tapped. bind
 * shades the row whose id equals the order's current condition and shows the condition's final
 * surcharge when it is positive. Replacing an existing condition goes through a confirmation
 * dialog and recalculates interest; setting the first condition does neither. Both paths post
 * OnCondicaoPagamentoSelectedEvent on the bus so that listeners can react.
 */
package com.jalrolia.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarara.jalrolia.R;
import com.jalrolia.controllers.PedidoController;
import com.jalrolia.event.OnCondicaoPagamentoSelectedEvent;
import com.jalrolia.model.CondPag;
import com.jalrolia.utils.BusProvider;
import com.jalrolia.utils.GenericUtils;

import java.util.List;

public class CondicaoPagamentoAdapter extends RecyclerView.Adapter<CondicaoPagamentoAdapter.ViewHolder> {
    private List<CondPag> mList;
    private Context mContext;
    private LayoutInflater mLayoutInflater;

    public CondicaoPagamentoAdapter(Context context, List<CondPag> list) {
        mContext = context;
        mList    = list;

        mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_condpag_list, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mCondPag = mList.get(position);
        holder.bind();
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvCondPag;
        private TextView tvTaxaJuros;

        /**
         * Assigned in onBindViewHolder; the click handler and the dialog callback read it when
         * they run, not when they were created.
         */
        private CondPag mCondPag;

        public ViewHolder(View itemView) {
            super(itemView);

            tvCondPag = (TextView) itemView.findViewById(R.id.textView_cond_pag);
            tvTaxaJuros = (TextView) itemView.findViewById(R.id.textView_taxa_juros);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rebinding every row lets bind move the highlight to the condition the order
                    // holds; the tapped row is shaded at once, even if the dialog is later
                    // dismissed.
                    notifyDataSetChanged();
                    itemView.setBackgroundColor(Color.rgb(227, 227, 227));

                    // An order that already has a condition has values that depend on it, so a
                    // change needs confirmation and an interest recalculation.
                    if (PedidoController.pedidoAtual.getCondPag() != null) {
                        new AlertDialog.Builder(mContext)
                                .setTitle("Atenção!")
                                .setMessage("Para alterar a condição de pagamento os valores deverão ser recalculados. Deseja Continuar?")
                                .setPositiveButton("Alterar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        PedidoController.pedidoAtual.setCondPag(mCondPag);
                                        PedidoController.pedidoAtual.recalcularJuros();
                                        BusProvider.getInstance().post(new OnCondicaoPagamentoSelectedEvent());
                                    }
                                })
                                .setNegativeButton("Não Alterar", null)
                                .show();
                    } else {
                        // This is the order's first condition, so it is set directly with no
                        // recalculation.
                        PedidoController.pedidoAtual.setCondPag(mCondPag);
                        BusProvider.getInstance().post(new OnCondicaoPagamentoSelectedEvent());
                    }
                }
            });
        }

        public void bind(){
            // Resetting to white first matters because a recycled view may still carry the shade
            // of a previously selected row.
            itemView.setBackgroundColor(Color.WHITE);

            if(mCondPag != null){
                if (PedidoController.pedidoAtual.getCondPag() != null && PedidoController.pedidoAtual.getCondPag().getId() == mCondPag.getId()) {
                    itemView.setBackgroundColor(Color.rgb(227, 227, 227));
                }

                tvCondPag.setText(mCondPag.getDescricao());

                // For example, an acrescimoFinal of 3 shows the formatted 3 followed by "%" inside
                // the juros string; a null or zero value hides the label.
                if(mCondPag.getAcrescimoFinal() != null && mCondPag.getAcrescimoFinal() > 0d) {
                    tvTaxaJuros.setText(mContext.getResources().getString(R.string.juros, GenericUtils.formatNumber(mCondPag.getAcrescimoFinal()) + "%"));
                    tvTaxaJuros.setVisibility(View.VISIBLE);
                } else {
                    tvTaxaJuros.setVisibility(View.GONE);
                }
            }
        }
    }
}
