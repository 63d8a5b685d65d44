/*
 * Saves and reads client discount rules through one ORMLite DAO, which the constructor takes from
 * the shared database helper. gravar validates the rule before it writes. getById and getAll log
 * their failures and return null instead of throwing.
 */
package com.jalrolia.controllers;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.RegraDescontoCliente;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.Validacao;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class RegrasDescontoClienteController extends Controller{

	private Dao<RegraDescontoCliente, Integer> regraDescontosDao;

	public RegrasDescontoClienteController(){

		regraDescontosDao = DatabaseManager.getHelper().getRegraDescontoClienteDao();

	}

	/**
	 * Starts from the rule's own Validacao and writes only when that has no error, so an invalid
	 * rule comes back unchanged and nothing is stored.
	 */
	public Validacao gravar(RegraDescontoCliente regra){

		Dao.CreateOrUpdateStatus status;
		Validacao valida = regra.validacao();

		try {

			if (!valida.getErro()){

				status = regraDescontosDao.createOrUpdate(regra);

				if (status.isCreated()){

					valida.setMensagem("Regra de Desconto Cliente inserida com sucesso");

				} else {

					valida.setMensagem("Regra de Desconto Cliente atualizada com sucesso");

				}

			}

		} catch (SQLException e) {

			valida.erro = true;
			valida.setMensagem("houve um erro ao gravar Regra de Desconto Cliente.");
			valida.exception = e;

			if (!this.gravaLogDeErros(valida)){

				// This message replaces the save-error text when the log itself cannot be written;
				// erro and exception stay set.
				valida.setMensagem("Houve um erro ao salvar o log\n Isso pode significar falhas significativas em seu sistema\n por favor entre em contato com o suporte técnico");

			}

		}

		return valida;

	}

	public RegraDescontoCliente getById(int id){

		try {

			return regraDescontosDao.queryForId(id);

		} catch (SQLException e) {

			this.gravaLogDeErros(new Validacao(true, "Erro ao consultar Regra de Desconto Cliente por id", e));

		}catch (Exception e){

			this.gravaLogDeErros(new Validacao(true, "Erro ao consultar Regra de Desconto Cliente por id", e));

		}

		return null;

	}

	public List<RegraDescontoCliente> getAll(){

		List<RegraDescontoCliente> list;

		try {

			// Only rows with ativo equal to 1 are returned. A null result means the query failed,
			// while an empty list means no rule is active.
			list = regraDescontosDao.queryForEq("ativo", 1);

		} catch (SQLException e) {

			DebugUtil.log(e);
			list = null;

		}

		return list;

	}

}
