/*
 * Saves Localizacao rows after validation and reads them back by id or by the sended flag. Reads
 * use the field DAO, while saving asks DatabaseManager for the DAO again. Read errors are only
 * logged and yield null.
 */
package com.jalrolia.controllers;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.Localizacao;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.Validacao;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class LocalizacaoController extends Controller {

	private Dao<Localizacao, Integer> LocalizacaoDao = DatabaseManager.getHelper().getLocalizacaoDao();
	
	public Validacao gravaLocalizacao(Localizacao localizacao) {
		Validacao valida = localizacao.validacao();
		try {
			// An invalid Localizacao is returned unchanged. Otherwise createOrUpdate inserts or
			// updates by id, and the status picks the message.
			if(!valida.erro){
				Dao.CreateOrUpdateStatus status = DatabaseManager.getHelper().getLocalizacaoDao().createOrUpdate(localizacao);
				if(status.isCreated()){
					valida.mensagem = "Localizacao inserida com sucesso";
				}else{
					valida.mensagem = "Localizacao atualizado com sucesso";
				}
			}
		} catch (SQLException e) {
			valida.erro = true;
            valida.mensagem = "houve um erro ao gravar Localizacao";
            valida.exception = e;
            if(!gravaLogDeErros(valida))
            	valida.mensagem = "Houve um erro ao salvar o log\nIsso pode significar falhas significativas em seu sistema\npor favor entre em contato com o suporte técnico";
		}
		return valida;
	}
	
	public List<Localizacao> getNotSended(){
		List<Localizacao> lista = null;
		try {
			// Returns null after a SQLException, and an empty list when every row has sended true.
			lista = LocalizacaoDao.queryForEq("sended", false);
		} catch (SQLException e) {
			DebugUtil.log(e);
		}
		return lista;
	}
	
	public Localizacao getById(int id){
		Localizacao loc = null;
		try {
			loc = LocalizacaoDao.queryForId(id);
		} catch (SQLException e) {
			DebugUtil.log(e);
		}
		return loc;
	}
	
}
