/*
 * Stores and retrieves carriers with an ORMLite DAO fetched when the controller is built. Writes
 * pass through the carrier's validation and report insert, update or SQL failure in one Validacao.
 * Lookups by local id or by idWebService return null when nothing matches or when an exception is
 * caught, after sending it to the error log. The listing methods return only carriers whose
 * isAtivo column is true, and one of them is capped by a row limit.
 */
package com.jalrolia.controllers;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.Transportadora;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.Validacao;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class TransportadorasController extends Controller{

    private Dao<Transportadora, Integer> transportadoraDao = DatabaseManager.getHelper().getTransportadoraDao();

    public Validacao gravar( Transportadora transportadora ){

        Validacao valida =  transportadora.validacao();

        try {

            if( !valida.getErro() ) {
                // createOrUpdate inserts a carrier whose id is not stored yet and updates it
                // otherwise.
                Dao.CreateOrUpdateStatus status = transportadoraDao.createOrUpdate(transportadora);

                if (status.isCreated()) {
                    valida.setMensagem("Transportadora  inserida com sucesso");
                } else {
                    valida.setMensagem("Transportadora atualizada com sucesso");
                }
            }
        } catch (SQLException e) {
            DebugUtil.log(e);
            valida.erro = true;
            valida.mensagem = "houve um erro ao gravar Transportadora.";
            valida.exception = e;
            // A failed error log replaces the message so the caller is warned about the logging
            // failure.
            if( ! gravaLogDeErros(valida) ){
                valida.mensagem =
                        "Houve um erro ao salvar o log\n" +
                                " Isso pode significar falhas significativas em seu sistema\n " +
                                "por favor entre em contato com o suporte técnico";
            }
        }

        return valida;

    }

    /**
     * Matches the idWebService column, which is separate from the primary key that getById uses.
     * When several carriers share the code, the first one returned is used, and no match yields
     * null.
     */
    public Transportadora getByidWebService(Integer codigo) {

        try {

            QueryBuilder<Transportadora,Integer> builder = transportadoraDao.queryBuilder();
            builder.where().eq( "idWebService",codigo );
            List<Transportadora> lista = transportadoraDao.query(builder.prepare());

            return ( lista.size() == 0) ? null : lista.get(0);

        } catch (SQLException e) {
            gravaLogDeErros(new Validacao(true, "Erro ao consultar cliente por id do WebService", e));

        } catch (Exception e) {
            gravaLogDeErros(new Validacao(true, "Erro ao consultar cliente por id do WebService", e));

        }

        return null;
    }

    public Transportadora getById (int id) {

        try {

            // queryForId returns null for an unknown id, the same value as on a caught error.
            return transportadoraDao.queryForId(id);

        } catch (SQLException e) {

            gravaLogDeErros(new Validacao(true, "Erro ao consultar transportadora por id", e));

        } catch (Exception e) {
            gravaLogDeErros(new Validacao(true, "Erro ao consultar transportadora por id", e));

        }

        return null;
    }

    public List<Transportadora> getAll(){

        List<Transportadora> list;

        try {

            // Only active carriers are listed. An empty list means none are active, and null means
            // the query failed.
            list = transportadoraDao.queryForEq("isAtivo",true);

        } catch (SQLException e) {

            DebugUtil.log(e);
            list = null;

        }

        return list;
    }

    public List<Transportadora> getAll(Long limit){

        List<Transportadora> list;

        try {

            QueryBuilder<Transportadora,Integer> builder = transportadoraDao.queryBuilder();
            builder.where().eq( "isAtivo",true );
            // Caps the active rows returned. For example, a limit of 10 returns at most ten
            // carriers.
            builder.limit(limit);
            list = transportadoraDao.query(builder.prepare());

        } catch (SQLException e) {

            DebugUtil.log(e);
            list = null;

        }

        return list;
    }

}
