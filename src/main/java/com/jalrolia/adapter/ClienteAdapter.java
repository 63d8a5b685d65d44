/*
 * Lists clients in a RecyclerView and lets a tap assign the tapped client to the shared order in
 * PedidoController.pedidoAtual. Each ViewHolder receives its Cliente in onBindViewHolder and draws
 * it in bind. In bind, the row that matches the order's client is shaded light gray and stored in
 * PedidoController.selectedClienteView. Taps and long presses write the client and its consumption
 * type into that shared order and move the selection view; nothing happens while no order is
 * current. The host Context decides what follows: a broadcast and a bus event outside
 * PrincipalActivity, and screen replacement inside MenuActivity.
 */
package com.jalrolia.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarara.jalrolia.R;
import com.jalrolia.activity.MenuActivity;
import com.jalrolia.activity.PrincipalActivity;
import com.jalrolia.controllers.AppController;
import com.jalrolia.controllers.PedidoController;
import com.jalrolia.event.OnClienteSelectedEvent;
import com.jalrolia.fragments.AnotacoesFragment;
import com.jalrolia.model.Cliente;
import com.jalrolia.utils.BusProvider;
import com.jalrolia.utils.MaskFormatter;

import java.util.List;

public class ClienteAdapter extends RecyclerView.Adapter<ClienteAdapter.ViewHolder> {
    private List<Cliente> mList;
    private Context mContext;
    private LayoutInflater mLayoutInflater;

    /**
     * One formatter serves every row; bind sets its mask right before each use, so the mask left
     * over from the previous row never matters.
     */
    private MaskFormatter formatter = new MaskFormatter();

    public ClienteAdapter(Context context, List<Cliente> list) {
        mContext = context;
        mList    = list;

        mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    	View view = mLayoutInflater.inflate(R.layout.model_cliente, parent, false);
        // White is only the starting shade; bind repaints the row when an order with a client
        // exists.
        view.setBackgroundColor(Color.WHITE);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mCliente = mList.get(position);
        holder.bind();
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set by onBindViewHolder before bind; the listeners read it at tap time, so they act on
         * whichever client the holder shows at that moment.
         */
        public Cliente mCliente;

        private TextView tvNome;
        private TextView tvEndereco;
        private TextView tvFantasia;
        private TextView tvVencido;
        private TextView tvCnpj;
        private TextView tvCodigo;

        public ViewHolder(View itemView) {
            super(itemView);

            tvNome      = (TextView) itemView.findViewById(R.id.tvClienteNome);
            tvVencido   = (TextView) itemView.findViewById(R.id.tvVencido);
            tvFantasia = (TextView) itemView.findViewById(R.id.tvFantasia);
            tvEndereco  = (TextView) itemView.findViewById(R.id.tvEndereco);
            tvCodigo = (TextView) itemView.findViewById(R.id.textView_codigo);
            tvCnpj = (TextView) itemView.findViewById(R.id.textView_cnpj);


            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(PedidoController.pedidoAtual != null){

                        // Rebinding every row repaints the previously selected row white, because
                        // bind shades only the row whose id matches the order's client.
                        if(PedidoController.selectedClienteView != null) {
                            notifyDataSetChanged();
                        }

                        itemView.setBackgroundColor(Color.rgb(227, 227, 227));
                        PedidoController.pedidoAtual.setCliente(mCliente);
                        PedidoController.pedidoAtual.setTipoConsumo(mCliente.getTipoConsumo());
                        PedidoController.selectedClienteView = itemView;

                        // A PrincipalActivity host gets neither the broadcast nor the bus event;
                        // any other host gets both.
                        if(!(mContext instanceof PrincipalActivity)){
                            mContext.sendBroadcast(new Intent("ACTION_SELECT_CLIENTE"));

                            BusProvider.getInstance().post(new OnClienteSelectedEvent());
                        }

                        // The client's payment condition replaces the order's only when the client
                        // has one, and the items' interest follows it. Otherwise the order keeps its
                        // current condition.
                        if(PedidoController.pedidoAtual.getCliente().getCondPag() != null) {
                            PedidoController.pedidoAtual.setCondPag(PedidoController.pedidoAtual.getCliente().getCondPag());
                            PedidoController.pedidoAtual.recalcularJuros();
                        }

                        // Only a MenuActivity host switches to the client details tab and loads
                        // the notes fragment into its menu area.
                        if(mContext instanceof MenuActivity) {
                            ((MenuActivity) mContext).replace(MenuActivity.TabType.CLIENTE_DETALHES);
                            ((MenuActivity) mContext).replaceMenu(new AnotacoesFragment());
                        }
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if(PedidoController.pedidoAtual != null){
                        // Unlike a tap, the long press repaints only the previous row directly
                        // instead of rebinding the list, and it marks the new row dark gray.
                        if(PedidoController.selectedClienteView != null) {
                            PedidoController.selectedClienteView.setBackgroundColor(Color.WHITE);
                        }

                        // The client's payment condition is not copied onto the order here.
                        PedidoController.pedidoAtual.setCliente(mCliente);
                        PedidoController.pedidoAtual.setTipoConsumo(mCliente.getTipoConsumo());

                        itemView.setBackgroundColor(Color.DKGRAY);
                        PedidoController.selectedClienteView = itemView;

                        AppController.openDetalhesCliente(mContext);
                    }
                    // Returning false leaves the long press unconsumed, so Android also delivers
                    // the ordinary click when the finger lifts, and the tap flow above runs after
                    // the details screen is requested.
                    return false;
                }
            });
        }

        public void bind() {
            // With no current order, or an order without a client, the row keeps whatever
            // background it already has.
            if(PedidoController.pedidoAtual != null && PedidoController.pedidoAtual.getCliente() != null){
                if(PedidoController.pedidoAtual.getCliente().getId() == mCliente.getId()) {
                    PedidoController.selectedClienteView = itemView;
                    itemView.setBackgroundColor(Color.rgb(227, 227, 227));
                } else {
                    itemView.setBackgroundColor(Color.WHITE);
                }
            }

            tvNome.setTextSize(12);
            tvEndereco.setTextSize(10);
            tvFantasia.setTextSize(10);
            tvVencido.setTextSize(10);
            tvEndereco.setLines(2);

            tvCodigo.setText(String.valueOf(""+mCliente.getIdErp()));
            // The mask depends only on the length of the stored document: 14 characters select the
            // CNPJ pattern, and any other length, such as an 11-character CPF, gets the CPF
            // pattern.
            int len = mCliente.getCnpjCpf().length();

            if (len == 14) {
                formatter.setMask("##.###.###/####-##");
            } else {
                formatter.setMask("###.###.###-##");
            }
            tvCnpj.setText(formatter.valueToString(mCliente.getCnpjCpf()));
            tvFantasia.setText(mCliente.getNomeFantasia());

            // The address is built as street, number, municipality and state abbreviation and
            // passed into the endereco string resource, so the client needs a municipality with a
            // state.
            tvEndereco.setText(mContext.getResources().getString(R.string.endereco,
                    mCliente.getLogradouro() + ", " + mCliente.getNumero() + " - " + mCliente.getMunicipio().getNome() + "/" + mCliente.getMunicipio().getEstado().getSigla()));
            tvNome.setText(mCliente.getNome());

            // The overdue label appears when the client has at least one vencimento entry,
            // whatever their dates.
            if(mCliente.getVencimentos().size() > 0)
                tvVencido.setVisibility(View.VISIBLE);
            else
                tvVencido.setVisibility(View.GONE);
        }
    }
}
