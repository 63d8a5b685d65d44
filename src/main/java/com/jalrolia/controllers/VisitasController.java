package com.jalrolia.controllers;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.Pedido;
import com.jalrolia.model.Visita;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.Validacao;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class VisitasController extends Controller {

	private Dao<Visita, Integer> visitaDao;
	
	public VisitasController(){
		visitaDao = DatabaseManager.getHelper().getVisitaDao();
	}
	
	/**
	 * Método responsável por gravar uma visita no banco de dados
	 * @param visita
	 * @return Validacao
	 */
	public Validacao gravaVisita(Visita visita) {
		Validacao valida = visita.validacao(); 
		try {
			if (!valida.erro) {
				Dao.CreateOrUpdateStatus status = DatabaseManager.getHelper().getVisitaDao().createOrUpdate(visita);
				if (status.isCreated()) {
					valida.mensagem = "Visita inserida com sucesso";
				} else {
					valida.mensagem = "Visita atualizado com sucesso";
				}
			}
		} catch (SQLException e) {
			DebugUtil.log(e);
			valida.erro = true;
			valida.mensagem = "houve um erro ao gravar Agendamento de Visita";
			valida.exception = e;
			if (!gravaLogDeErros(valida)) {
				valida.mensagem = "Houve um erro ao salvar o log\n Isso pode significar falhas significativas em seu sistema\n por favor entre em contato com o suporte técnico";
			}
		}
		return valida;
	}
	
	/**
	 * Pega todas as visitas que ainda não foram enviadas para o servidor
	 * @return List<Visita>
	 */
	public List<Visita> getNotSended() {
		List<Visita> list = null;
		try {
			list = visitaDao.queryForEq("sended", false);
		} catch (SQLException e) {
			DebugUtil.log(e);
			list = null;
		}
		return list;
	}
	
	/**
	 * Returns null when no visit has this id or the query fails.
	 */
	public Visita getById(int id) {
		Visita visita = null;
		try {
			visita = visitaDao.queryForId(id);
		} catch (SQLException e) {
			DebugUtil.log(e);
			visita = null;
		}
		return visita;
	}
	
	/**
	 * Busca uma visita a partir de um pedido existente
	 * @param pedido
	 * @return Visita
	 */
	public Visita getByPedido(Pedido pedido) {
		try {
			List<Visita> lista = visitaDao.queryForEq("pedido_id", pedido.getId());
			if(lista.size() > 0) {
				return lista.get(0);
			}
		} catch (SQLException e) {
			DebugUtil.log(e);
		}
		return null;
	}
	
}
