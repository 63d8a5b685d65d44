/*
 * Builds list rows for scheduled visits, showing the client's name, trade name, address, phone and
 * scheduled date, plus a late marker when the schedule lies in the past. Rows are recycled through
 * convertView. Each row carries its VisitaAgendamento as its tag so a list listener can read it.
 */
package com.jalrolia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quarara.jalrolia.R;
import com.jalrolia.controllers.AppController;
import com.jalrolia.model.Cliente;
import com.jalrolia.model.VisitaAgendamento;
import com.jalrolia.utils.GenericUtils;

import java.util.Calendar;
import java.util.List;

public class AgendamentosAdapter extends ArrayAdapter<VisitaAgendamento> {

	/**
	 * Kept for resource lookups when formatting the address and phone lines.
	 */
	Context context;
	
	public AgendamentosAdapter(Context context, List<VisitaAgendamento> objects) {
		super(context, android.R.layout.simple_list_item_1, objects);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
	    if (rowView == null) {
	        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        rowView = inflater.inflate(R.layout.model_agendamentos, parent, false);
	        
	        // Fonts are applied only when a row is first inflated, and recycled rows keep them.
	        AppController.setFaceTypeViewGroup((ViewGroup) rowView, AppController.FONT_NEGRITO);
	    }
	    
	    VisitaAgendamento item = this.getItem(position);
	    Cliente cliente = item.getCliente();
	    
	    // The tag lets a list click listener get the schedule back from the clicked view.
	    rowView.setTag(item);

	    TextView tvNome = (TextView) rowView.findViewById(R.id.tvClienteNome);
	    TextView tvFantasia = (TextView) rowView.findViewById(R.id.tvFantasia);
	    TextView tvEndereco = (TextView) rowView.findViewById(R.id.tvEndereco);
	    TextView tvTelefone = (TextView) rowView.findViewById(R.id.tvTelefone);
	    TextView tvAtrasado = (TextView) rowView.findViewById(R.id.tvAtrasado);
	    TextView tvdata = (TextView) rowView.findViewById(R.id.tvData);
	    
	    // now is set to today's midnight.
	    Calendar now = Calendar.getInstance();
	    now.set(Calendar.HOUR_OF_DAY, 0);
	    now.set(Calendar.MINUTE, 0);
	    now.set(Calendar.SECOND, 0);
	    now.set(Calendar.MILLISECOND, 0);
	    
	    Calendar aux = Calendar.getInstance();
	    aux.set(Calendar.HOUR_OF_DAY, 0);
	    aux.set(Calendar.MINUTE, 0);
	    aux.set(Calendar.SECOND, 0);
	    aux.set(Calendar.MILLISECOND, 0);
	    // setTime replaces the whole value, so aux holds the scheduled date with its own time of
	    // day.
	    aux.setTime(item.getData());
	    
	    // Se a data atual for maior do que a data agendada
	    if(now.getTimeInMillis() > aux.getTimeInMillis()){
	    	tvAtrasado.setVisibility(View.VISIBLE);
	    }else{
	    	// Both states are set on every call because a recycled row may still show the marker
	    	// from a previous item.
	    	tvAtrasado.setVisibility(View.GONE);
	    }
	    
	    tvNome.setTextSize(12);
	    tvEndereco.setTextSize(10);
	    tvFantasia.setTextSize(10);
	    tvTelefone.setTextSize(10);
	    
	    tvEndereco.setLines(2);
	    
	    tvFantasia.setText(cliente.getNomeFantasia());
	    // Needs the client's municipio and estado to be non-null. The parts are joined as
	    // "logradouro, numero - municipio/sigla" before being placed in the string resource.
	    tvEndereco.setText(context.getResources().getString(R.string.endereco, cliente.getLogradouro() + ", " + cliente.getNumero() + " - " + cliente.getMunicipio().getNome() + "/" + cliente.getEstado().getSigla()));
	    tvTelefone.setText(context.getResources().getString(R.string.endereco, cliente.getTelefone()));
	    tvNome.setText(cliente.getNome());
	    tvdata.setText(GenericUtils.formatDate(item.getData()));
		
		return rowView;
	}
}
