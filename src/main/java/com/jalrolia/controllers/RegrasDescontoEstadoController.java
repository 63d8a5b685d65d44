/*
 * Saves and reads state discount rules through a single ORMLite DAO, which the constructor takes
 * from the shared database helper. gravar checks the rule's validation before writing, and the
 * read methods log their failures and return null.
 */
package com.jalrolia.controllers;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.RegraDescontoEstado;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.Validacao;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class RegrasDescontoEstadoController extends Controller{

	private Dao<RegraDescontoEstado, Integer> regraDescontosDao;

	public RegrasDescontoEstadoController(){

		regraDescontosDao = DatabaseManager.getHelper().getRegraDescontoEstadoDao();

	}

	/**
	 * Nothing is written when regra.validacao() reports an error. Otherwise createOrUpdate decides
	 * between insert and update, and the message says which one happened.
	 */
	public Validacao gravar(RegraDescontoEstado regra){

		Dao.CreateOrUpdateStatus status;
		Validacao valida = regra.validacao();

		try {

			if (!valida.getErro()){

				status = regraDescontosDao.createOrUpdate(regra);

				if (status.isCreated()){

					valida.setMensagem("Regra de Desconto Estado inserida com sucesso");

				} else {

					valida.setMensagem("Regra de Desconto Estado atualizada com sucesso");

				}

			}

		} catch (SQLException e) {

			valida.erro = true;
			valida.setMensagem("houve um erro ao gravar Regra de Desconto Estado.");
			valida.exception = e;

			if (!this.gravaLogDeErros(valida)){

				// This message replaces the save-error text only when gravaLogDeErros returns
				// false; erro stays true.
				valida.setMensagem("Houve um erro ao salvar o log\n Isso pode significar falhas significativas em seu sistema\n por favor entre em contato com o suporte técnico");

			}

		}

		return valida;

	}

	public RegraDescontoEstado getById(int id){

		try {

			return regraDescontosDao.queryForId(id);

		} catch (SQLException e) {

			// Both catches log the failure and fall through to null, the same value queryForId
			// gives for a missing id.
			this.gravaLogDeErros(new Validacao(true, "Erro ao consultar Regra de Desconto Estado por id", e));

		}catch (Exception e){

			this.gravaLogDeErros(new Validacao(true, "Erro ao consultar Regra de Desconto Estado por id", e));

		}

		return null;

	}

	public List<RegraDescontoEstado> getAll(){

		List<RegraDescontoEstado> list;

		try {

			// Returns only active rows, where ativo is 1. Null means the query failed.
			list = regraDescontosDao.queryForEq("ativo", 1);

		} catch (SQLException e) {

			DebugUtil.log(e);
			list = null;

		}

		return list;

	}

}
