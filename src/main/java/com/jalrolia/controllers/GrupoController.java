/*
 * Handles Grupo persistence: a validated create-or-update, a lookup by id, one by descricao and
 * one of the whole table. The reads share the grupoDao field, which is fetched from
 * DatabaseManager when the controller is constructed, so the helper must be ready by then. Every
 * read logs a failure through gravaLogDeErros and then returns null.
 */
package com.jalrolia.controllers;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.Grupo;
import com.jalrolia.utils.Validacao;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class GrupoController extends Controller{
	public GrupoController() {
    }

    private Dao<Grupo, Integer> grupoDao = DatabaseManager.getHelper().getGrupoDao();

    public Validacao gravarGrupo(Grupo grupo) {
        Validacao valida = grupo.validacao();
        try {
        	if(!valida.erro){
	            Dao.CreateOrUpdateStatus status = DatabaseManager.getHelper().getGrupoDao().createOrUpdate(grupo);
	
	            if (status.isCreated()) {
	                valida.mensagem = "Grupo inserido com sucesso";
	            } else {
	                valida.mensagem = "Grupo atualizado com sucesso";
	            }
        	}
        } catch (SQLException e) {
        	valida.erro = true;
            valida.mensagem = "houve um erro ao gravar Grupo.";
            valida.exception = e;
            if(!gravaLogDeErros(valida))
            	valida.mensagem = "Houve um erro ao salvar o log\nIsso pode significar falhas significativas em seu sistema\npor favor entre em contato com o suporte técnico";
        }catch (Exception e) {
        	valida.erro = true;
            valida.mensagem = "houve um erro ao gravar Grupo.";
            valida.exception = e;
            if(!gravaLogDeErros(valida))
            	valida.mensagem = "Houve um erro ao salvar o log\nIsso pode significar falhas significativas em seu sistema\npor favor entre em contato com o suporte técnico";
			
		}
        
        return valida;
    }

    public Grupo novoGrupo() {

       // Only builds an instance, and nothing is written until it goes through gravarGrupo.
       return new Grupo();
    }

    public Grupo getGrupoById(int id) {
        Grupo grupo = null;
        try {
            // queryForId gives null when no row has this id.
            grupo = grupoDao.queryForId(id);
        } catch (SQLException e) {
            gravaLogDeErros(new Validacao(true, "erro ao consultar grupo", e));
        }
        return grupo;
    }

    public List<Grupo> getAllGrupo(){
    	List<Grupo> lista = null;
    	try {
			lista = grupoDao.queryForAll();
		} catch (SQLException e) {
			gravaLogDeErros(new Validacao(true, "erro ao consultar grupo", e));
		}
    	return lista;
    }
    
    public Grupo getGrupoByName(String name){
    	try {
    		QueryBuilder<Grupo, Integer> queryBuilder = grupoDao.queryBuilder();
            // Matches the descricao column exactly. The query runs a second time below to take its
            // first row, so when several rows share a name the first one returned wins.
            queryBuilder.where().eq("descricao", name);
            List<Grupo> lista = grupoDao.query(queryBuilder.prepare());
            if(lista.size() > 0){
            	return grupoDao.query(queryBuilder.prepare()).get(0);
            }
		} catch (SQLException e) {
			gravaLogDeErros(new Validacao(true, "erro ao consultar grupo", e));
		}catch (Exception e) {
			gravaLogDeErros(new Validacao(true, "erro ao consultar grupo", e));
		}
    	return null;
    }
}
