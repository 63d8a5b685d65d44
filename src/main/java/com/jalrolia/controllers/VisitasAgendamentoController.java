/*
 * Reads and writes visit appointments (VisitaAgendamento) through an ORMLite DAO, and records a
 * Visita when an order is closed. notifyOrderClosed takes the client's pending appointments and
 * marks the earliest one as visited. It then saves a Visita linked to the order, that appointment
 * and the cached location. Pending means both isVisited and isCanceled are false. Both list
 * queries sort by data ascending, so index 0 is the oldest. The callback variant of
 * getAgendamentos queries on a new thread and delivers the list on the main looper.
 */
package com.jalrolia.controllers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.jalrolia.database.DatabaseManager;
import com.jalrolia.interfaces.QueryCallBack;
import com.jalrolia.model.Cliente;
import com.jalrolia.model.Pedido;
import com.jalrolia.model.Visita;
import com.jalrolia.model.VisitaAgendamento;
import com.jalrolia.utils.CacheController;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.Validacao;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class VisitasAgendamentoController extends Controller implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener{
	
	/**
	 * Set once in the constructor from DatabaseManager's static helper, so DatabaseManager.init
	 * must have run before this controller is built.
	 */
	private Dao<VisitaAgendamento, Integer> visitaAgendamentoDao;
	
	public VisitasAgendamentoController() {
		visitaAgendamentoDao = DatabaseManager.getHelper().getVisitaAgendamentoDao();
	}
	
	public void notifyOrderClosed(Pedido pedido) {
		// Pending appointments for this client, oldest first. An empty list, which is also what a
		// query error yields, leaves the Visita without an appointment.
		List<VisitaAgendamento> lista = getAgendamentos(pedido.getCliente());
		VisitasController visitaController = new VisitasController();
		Visita visita = visitaController.getByPedido(pedido);
		// With no Visita for this order yet, a new one starts as not sent. An existing one keeps
		// its sent flag and, having an id, is updated by createOrUpdate rather than duplicated.
		if (visita == null) {
			visita = new Visita();
			visita.setSended(false);
		}
		if (lista.size() > 0) {
			VisitaAgendamento agendamento = lista.get(0);
			agendamento.setIsVisited(true);
			// The returned Validacao is not checked, so the appointment is still linked to the
			// Visita whether or not this write succeeded.
			gravaVisitaAgendamento(agendamento); //da baixa neste agendamento
			visita.setAgendamento(agendamento);
		}
		// The visit date is reset to now on every call, including for an existing Visita.
		visita.setData(Calendar.getInstance().getTime());
		visita.setCliente(pedido.getCliente());
		visita.setPedido(pedido);
		// Coordinates are copied only when CacheController holds a location. Otherwise latitude
		// and longitude keep whatever the Visita already had.
		if (CacheController.getInstance().getLocation() != null) {
			visita.setLatitude(CacheController.getInstance().getLocation().getLatitude());
			visita.setLongitude(CacheController.getInstance().getLocation().getLongitude());
		}
		
		visitaController.gravaVisita(visita); //salva visita
	}
	
	/**
	 * Grava uma visita agendamento no banco de dados
	 * @param visitaAgendamento
	 * @return Validacao
	 */
	public Validacao gravaVisitaAgendamento(VisitaAgendamento visitaAgendamento) {
		// Validation runs first. When it reports erro, nothing is written and the validation's own
		// mensagem is returned unchanged.
		Validacao valida = visitaAgendamento.validacao();
		try {
			if (!valida.erro) {
				// createOrUpdate inserts when the id is not yet stored and updates otherwise.
				// isCreated picks between the two success messages.
				Dao.CreateOrUpdateStatus status = DatabaseManager.getHelper().getVisitaAgendamentoDao().createOrUpdate(visitaAgendamento);
				if (status.isCreated()) {
					valida.mensagem = "Agendamento de Visita inserido com sucesso";
				} else {
					valida.mensagem = "Agendamento de Visita atualizado com sucesso";
				}
			}
		} catch (SQLException e) {
			DebugUtil.log(e);
			valida.erro = true;
			valida.mensagem = "houve um erro ao gravar Agendamento de Visita";
			valida.exception = e;
			// If writing the error log also fails, the message is replaced by one asking the user
			// to contact support, while erro and exception stay set.
			if (!gravaLogDeErros(valida)) {
				valida.mensagem = "Houve um erro ao salvar o log\n Isso pode significar falhas significativas em seu sistema\n por favor entre em contato com o suporte técnico";
			}
		}
		return valida;
	}
	
	/**
	 * Método que busca os agendamentos de clientes que não foram efetivados
	 * @param cliente
	 * @return List<VisitaAgendamento>
	 */
	public List<VisitaAgendamento> getAgendamentos(Cliente cliente) {
		List<VisitaAgendamento> list = new ArrayList<VisitaAgendamento>();
		try {
			QueryBuilder<VisitaAgendamento, Integer> query = visitaAgendamentoDao.queryBuilder();
			// Column names are plain strings and must match the table's columns. cliente must not
			// be null, since its id is read here.
			query.where().eq("isVisited", false)
						 .and()
						 .eq("isCanceled", false)
						 .and()
						 .eq("cliente_id", cliente.getId());
			query.orderBy("data", true);
			// On SQLException the empty list created above is returned, so callers get an empty
			// list rather than null.
			list = visitaAgendamentoDao.query(query.prepare());
		} catch (SQLException e) {
			DebugUtil.log(e);
		}
		return list;
	}
	
	/**
	 * Retorna um VisitaAgendamento a partir de seu id
	 * @param id
	 * @return VisitaAgendamento
	 */
	public VisitaAgendamento getById(int id) {
		VisitaAgendamento agendamento = null;
		try {
			// Returns null both when no row has this id and when the query throws.
			agendamento = visitaAgendamentoDao.queryForId(id);
		} catch (SQLException e) {
			DebugUtil.log(e);
			agendamento = null;
		}
		return agendamento;
	}
	
	/**
	 * Carrega em segundo plano todos os agendamentos de visitas que não foram efetivados
	 * e entrega o resultado ao callback na thread principal
	 * @param callback
	 */
	public void getAgendamentos(final QueryCallBack<VisitaAgendamento> callback) {
		// Shared by the worker thread and the handler. The thread fills it before sending the
		// message, and the handler reads it only when that message arrives.
		final List<VisitaAgendamento> visitaAgendamentos = new ArrayList<VisitaAgendamento>();
		// Bound to the main looper, so the callback runs on the UI thread whichever thread called
		// this method.
		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {callback.onQueryCallBack(visitaAgendamentos);}
		};
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				visitaAgendamentos.addAll(getAgendamentos());
				// The message carries no data; what code 0 marks is only that the list is filled.
				handler.sendEmptyMessage(0);
			}
		});
		thread.start();
	}
	
	/**
	 * Carrega todos os agendamentos de visitas que não foram efetivados
	 * @return List<VisitaAgendamento>
	 */
	public List<VisitaAgendamento> getAgendamentos() {
		List<VisitaAgendamento> list = new ArrayList<VisitaAgendamento>();
		try {
			QueryBuilder<VisitaAgendamento, Integer> query = visitaAgendamentoDao.queryBuilder();
			query.where().eq("isVisited", false).and().eq("isCanceled", false);
			query.orderBy("data", true);
			list = visitaAgendamentoDao.query(query.prepare());
		} catch (SQLException e) {
			DebugUtil.log(e);
		}
		return list;
	}

	/**
	 * The Play services connection callbacks have empty bodies, so connection events cause no
	 * action here.
	 */
	@Override
	public void onDisconnected() {
	
	}

	@Override
	public void onConnected(Bundle connectionHint) {
	
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}
	
}
