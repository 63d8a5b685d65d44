/*
 * Records the outcome of one scheduled visit, loaded by the "visitaId" extra, through three
 * buttons. Declining the visit asks for a justification, stores a NaoVisita and marks the schedule
 * visited. Starting an order puts the schedule's client on the shared current order and on the
 * shared client list. Visiting without an order stores a Visita and marks the schedule visited.
 * Each path ends the activity, and the caller tells them apart by the result code: RESULT_OK,
 * AppController.REDIRECT_TO_START, or no result set.
 */
package com.jalrolia.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.view.MenuItem;
import com.quarara.jalrolia.R;
import com.jalrolia.controllers.AppController;
import com.jalrolia.controllers.ClienteController;
import com.jalrolia.controllers.NaoVisitasController;
import com.jalrolia.controllers.PedidoController;
import com.jalrolia.controllers.VisitasAgendamentoController;
import com.jalrolia.controllers.VisitasController;
import com.jalrolia.model.Cliente;
import com.jalrolia.model.NaoVisita;
import com.jalrolia.model.Visita;
import com.jalrolia.model.VisitaAgendamento;

import java.util.Calendar;

public class VisitRegisterActivity extends UPActivity {

	/**
	 * Loaded once in onCreate and shared by all three click handlers, which read its client and
	 * change its visited flag.
	 */
	public VisitaAgendamento mVisitaAgendamento;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Final so the no-visit dialog handler can reuse it to save the schedule.
		final VisitasAgendamentoController controller = new VisitasAgendamentoController();
		// getExtras() must be non-null here; if the "visitaId" key is missing, getInt returns 0.
		mVisitaAgendamento = controller.getById(getIntent().getExtras().getInt("visitaId"));

	    // Called before super.onCreate and setContentView so the theme applies to the layout
	    // inflated below.
	    this.setTheme(R.style.Theme_Sherlock_Light);
		
		super.onCreate(savedInstanceState);
        this.setContentView(R.layout.fragment_visit_register);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        Button btnNotOrder = (Button) this.findViewById(R.id.button_visitNoOrder);
        Button btnOrder = (Button) this.findViewById(R.id.button_startOrder);
        Button btnNoVisit = (Button) findViewById(R.id.button_noVisit);
        
        btnNoVisit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(VisitRegisterActivity.this);
				
				alert.setTitle("Não visitar este cliente");
				alert.setMessage("Digite uma junstificativa para a não visita");
				
				final EditText edJustificativa = new EditText(VisitRegisterActivity.this);
				
				alert.setView(edJustificativa);
				
				alert.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// The length counts every character, spaces included: "abcd" (4) shows the
						// warning and keeps the screen open, while "abcde" (5) is saved.
						if(edJustificativa.getText().toString().length() >= 5){
							NaoVisitasController naoVisitacontroller = new NaoVisitasController();
							
							NaoVisita naoVisita = new NaoVisita();
							
							naoVisita.setAgendamento(mVisitaAgendamento);
							naoVisita.setCliente(mVisitaAgendamento.getCliente());
							naoVisita.setData(Calendar.getInstance().getTime());
							naoVisita.setSended(false);
							naoVisita.setJustificativa(edJustificativa.getText().toString());
							
							naoVisitacontroller.gravaNaoVisita(naoVisita);
							
							// Both the declined path and the visited path mark the schedule
							// visited, so either way it counts as handled.
							mVisitaAgendamento.setIsVisited(true);
							controller.gravaVisitaAgendamento(mVisitaAgendamento);
							
							// RESULT_OK tells the caller that a non-visit was recorded.
							setResult(RESULT_OK);
							
							finish();
							
						}else{
							AlertDialog.Builder alert = new AlertDialog.Builder(VisitRegisterActivity.this);
							
							alert.setTitle("Juntificativa muito pequena");
							alert.setMessage("A justificativa deve possuir no mínimo 5 caracteres");
							
							alert.show();
						}
						
					}
				});
				
				alert.setNegativeButton("Cancelar", null);
				
				alert.show();
			}
		});
        
        btnOrder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// pedidoAtual is static state shared with the order screens, and only its client
				// is set here.
				PedidoController.pedidoAtual.setCliente(mVisitaAgendamento.getCliente());
				
				boolean finded = false;
				// Scans the whole list without stopping early and compares ids, so the client is
				// appended only when no entry has the same id, even if the objects differ.
				for (Cliente cliente : ClienteController.listaClientes) {
					if(cliente.getId() == mVisitaAgendamento.getCliente().getId()){
						finded = true;
					}
				}
				
				if(!finded){
					ClienteController.listaClientes.add(mVisitaAgendamento.getCliente());
				}
				
				// This code, not RESULT_OK, is what marks the order path for the caller.
				setResult(AppController.REDIRECT_TO_START);
				finish();				
			}
		});
        
        btnNotOrder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Visita visita = new Visita();
				Calendar calendar = Calendar.getInstance();

				visita.setAgendamento(mVisitaAgendamento);
				
				visita.setCliente(mVisitaAgendamento.getCliente());
				
				visita.setData(calendar.getTime());
				
				VisitasController controller = new VisitasController();
				controller.gravaVisita(visita);
				
				VisitasAgendamentoController agendamentoController = new VisitasAgendamentoController();
				
				mVisitaAgendamento.setIsVisited(true);
				
				agendamentoController.gravaVisitaAgendamento(mVisitaAgendamento);
				
				// No setResult here, so the caller gets the default RESULT_CANCELED even though
				// the visit was saved.
				finish();
				
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {
		// Home only closes the screen, and the item is still passed on to super.
		switch(item.getItemId()){
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
