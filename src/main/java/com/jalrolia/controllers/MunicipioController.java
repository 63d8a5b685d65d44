/*
 * Saves Municipio rows and queries them by an id list, by Estado, or by Estado and exact name,
 * always through the DAO held by DatabaseManager's helper. Saving reports through a Validacao and
 * the inherited gravaLogDeErros. The queries only log a SQLException and return null. Two public
 * static fields hold state shared by every instance.
 */
package com.jalrolia.controllers;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.Estado;
import com.jalrolia.model.Municipio;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.Validacao;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class MunicipioController extends Controller{

	/**
	 * This field is static and mutable, so one value is shared by all code that refers to it, and
	 * it starts at 0.
	 */
	public static Long MUNICIPIO_ATUAL = 0l;
	
	public static int scrolY = 0;
	
	/**
	 * Returns the Validacao from municipio.validacao(), and writes to the database only when that
	 * reports no error.
	 */
	public Validacao gravarMunicipio(Municipio municipio) {
		Validacao valida = municipio.validacao();
        try {
            if (!valida.erro) {
                Dao.CreateOrUpdateStatus status = DatabaseManager.getHelper().getMunicipioDao().createOrUpdate(municipio);

                if (status.isCreated()) {
                    valida.mensagem = "Municipio inserido com sucesso";
                } else {
                    valida.mensagem = "Municipio atualizado com sucesso";
                }
            }
        } catch (SQLException e) {
            DebugUtil.log(e);
            valida.erro = true;
            valida.mensagem = "houve um erro ao gravar Municipio.";
            valida.exception = e;
            if(!gravaLogDeErros(valida))
            	valida.mensagem = "Houve um erro ao salvar o log\nIsso pode significar falhas significativas em seu sistema\npor favor entre em contato com o suporte técnico";
            
        }
        return valida;
	}


	public List<Municipio> getAllInList(List<String> lista){
		List<Municipio> mun = null;
		 try {
             QueryBuilder <Municipio, Integer>queryBuilder = DatabaseManager.getHelper().getMunicipioDao().queryBuilder();
             // Matches ids against the given strings and sorts by nome ascending. For ids 3 and 7,
             // say, the two Municipios come back in alphabetical order, not in list order.
             queryBuilder.where().in("id", lista);
             queryBuilder.orderBy("nome", true);
             mun = DatabaseManager.getHelper().getMunicipioDao().query(queryBuilder.prepare());
         } catch (SQLException e) {
             DebugUtil.log(e);
         }
		return mun;
	}
	
	public List<Municipio> getAllMunicipios(Estado estado){
		List<Municipio> mun = null;
		 try {
             QueryBuilder <Municipio, Integer>queryBuilder = DatabaseManager.getHelper().getMunicipioDao().queryBuilder();
             // No ordering is applied, so rows come back in the database's order. A null estado
             // throws NullPointerException, which is not caught.
             queryBuilder.where().eq("estado_id", estado.getId());
             mun = DatabaseManager.getHelper().getMunicipioDao().query(queryBuilder.prepare());
         } catch (SQLException e) {
             DebugUtil.log(e);
         }
		return mun;
	}


	public Municipio getMunicipio(Estado estado, String nomeCidade) {
		Municipio mun = null;
		try {
			QueryBuilder <Municipio, Integer>queryBuilder = DatabaseManager.getHelper().getMunicipioDao().queryBuilder();
          // Matches nome exactly within the estado. With no match, or on SQLException, gives null.
          queryBuilder.where().eq("estado_id", estado.getId()).and().eq("nome", nomeCidade);
          // queryForFirst on the prepared query returns only one row, even if several share the
          // name.
          mun = DatabaseManager.getHelper().getMunicipioDao().queryForFirst(queryBuilder.prepare());
		} catch (SQLException e) {
			DebugUtil.log(e);
		}
		return mun;
	}

}
