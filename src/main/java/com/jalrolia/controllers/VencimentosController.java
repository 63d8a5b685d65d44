/*
 * Saves, reads and clears due-date records through an ORMLite DAO held in a field. A save writes
 * only when validation passes and reports the result in a Validacao. A lookup by id returns null
 * on a missing row or on any caught exception. destroyAll removes every row by reusing the full
 * listing.
 */
package com.jalrolia.controllers;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.Vencimento;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.Validacao;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class VencimentosController extends Controller {

    private Dao<Vencimento, Integer> vencimentoDao = DatabaseManager.getHelper().getVencimentoDao();

    public VencimentosController () { }

    public Validacao gravaVencimento (Vencimento vencimento) {

        Validacao valida = vencimento.validacao();

        try {

            if( ! valida.getErro() ) {

                // createOrUpdate inserts when the id is new and updates otherwise.
                Dao.CreateOrUpdateStatus status = vencimentoDao.createOrUpdate(vencimento);

                if (status.isCreated()) {
                    valida.setMensagem("Vencimento inserido com sucesso");
                } else {
                    valida.setMensagem("Vencimento atualizado com sucesso");
                }
            }

        } catch (SQLException e) {
            valida.erro = true;
            valida.mensagem = "houve um erro ao gravar Vencimento.";
            valida.exception = e;
            // A failed error log replaces the message with the logging warning.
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
     * Returns null when no row has the id and also after any exception, which is first written to
     * the error log.
     */
    public Vencimento getVencimentoById (int id) {

        try {

            return vencimentoDao.queryForId(id);

        } catch (SQLException e) {

            gravaLogDeErros(new Validacao(true, "Erro ao consultar vencimento por id", e));

        } catch (Exception e) {
            gravaLogDeErros(new Validacao(true, "Erro ao consultar vencimento por id", e));

        }

        return null;
    }

    public List<Vencimento> getAllVencimento(){

        List<Vencimento> list;

        try {

            // An empty table yields an empty list, and a failed query yields null.
            list = vencimentoDao.queryForAll();

        } catch (SQLException e) {

            DebugUtil.log( e );
            list = null;

        }

        return list;
    }

    public void destroyAll(){
        try {
            // Hands the full list from getAllVencimento to the DAO, so every stored due date is
            // removed. Delete errors are only logged.
            vencimentoDao.delete(  getAllVencimento() );
        } catch (SQLException e) {
            DebugUtil.log( e );
        }
    }

}
