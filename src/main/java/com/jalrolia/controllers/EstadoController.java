/*
 * Wraps ORMLite access to Estado rows for saving and lookup. Saves run the entity's own
 * validacao() first and return that same Validacao with the outcome message. Reads go through
 * DatabaseManager and return the row or null. Database errors are turned into a Validacao and
 * passed to the inherited gravaLogDeErros.
 */
package com.jalrolia.controllers;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.Estado;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.Validacao;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class EstadoController extends Controller{


	/**
	 * Returns the Validacao from estado.validacao(), updated in place. When validation has already
	 * failed, nothing is written and its message is kept as is.
	 */
	public Validacao gravarEstado(Estado estado) {
		Validacao valida = estado.validacao();
        try {
            if (!valida.erro) {
                // ORMLite's createOrUpdate inserts when the id is absent or not found and updates
                // otherwise. isCreated() then picks which success message is set.
                Dao.CreateOrUpdateStatus status = DatabaseManager.getHelper().getEstadoDao().createOrUpdate(estado);

                if (status.isCreated()) {
                    valida.mensagem = "Estado inserido com sucesso";
                } else {
                    valida.mensagem = "Estado atualizado com sucesso";
                }
            }
        } catch (SQLException e) {
            DebugUtil.log(e);
            valida.erro = true;
            valida.mensagem = "houve um erro ao gravar Estado.";
            valida.exception = e;
            // If gravaLogDeErros reports false, the error message is replaced by a notice that the
            // log itself could not be saved, so the caller sees that failure instead.
            if(!gravaLogDeErros(valida))
            	valida.mensagem = "Houve um erro ao salvar o log\nIsso pode significar falhas significativas em seu sistema\npor favor entre em contato com o suporte técnico";
            
        }
        return valida;
    }

	public List<Estado> getAllEstado(){
		// Delegates entirely to DatabaseManager, and no error handling happens here.
		return DatabaseManager.getAllEstado();
	}
	
	public Estado getEstado(String sigla){
		Estado estado = null;
		try {
			// Returns the first row with this sigla, or null when none matches. On SQLException
			// the error is only logged, and the caller gets null.
			estado = DatabaseManager.getHelper().getEstadoDao().queryBuilder().where().eq("sigla", sigla).queryForFirst();
		} catch (SQLException e) {
			Validacao valida = new Validacao();
            valida.erro = true;
            valida.mensagem = "houve um erro ao consultar Estado.";
            valida.exception = e;
            if(!gravaLogDeErros(valida))
            	valida.mensagem = "Houve um erro ao salvar o log\nIsso pode significar falhas significativas em seu sistema\npor favor entre em contato com o suporte técnico";
		}
		return estado;
	}
	public Estado getEstado(Integer id){
		Estado estado = null;
		try {
			// Same lookup by id. An empty result gives null, and so does a SQLException.
			estado = DatabaseManager.getHelper().getEstadoDao().queryBuilder().where().eq("id", id).queryForFirst();
		} catch (SQLException e) {
			Validacao valida = new Validacao();
            valida.erro = true;
            valida.mensagem = "houve um erro ao consultar Estado.";
            valida.exception = e;
            if(!gravaLogDeErros(valida))
            	valida.mensagem = "Houve um erro ao salvar o log\nIsso pode significar falhas significativas em seu sistema\npor favor entre em contato com o suporte técnico";
		}
		return estado;
	}
	
}
