/*
 * Saves and reads seller discount rules through an ORMLite DAO that is taken from the database
 * helper once, when the controller is built. A save first runs the rule's own validation and
 * writes only when no error was flagged. The same Validacao object then carries either the success
 * message or the caught SQL error back to the caller. The read methods return the entity or the
 * list directly and fall back to null when the query throws, so callers must check for null.
 */
package com.jalrolia.controllers;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.RegraDescontoVendedor;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.Validacao;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class RegrasDescontoVendedorController  extends Controller{

    /**
     * Resolved once, when the controller is constructed, rather than on each call, so every method
     * shares this single DAO.
     */
    private Dao<RegraDescontoVendedor, Integer> regraDescontosDao = DatabaseManager.getHelper().getRegraDescontoVendedorDao();

    public Validacao gravar(RegraDescontoVendedor regra){

        Validacao valida =  regra.validacao();

        try {

            if( !valida.getErro() ) {
                // createOrUpdate inserts when the rule's id is not yet stored and updates the
                // existing row otherwise; the returned status tells which of the two happened.
                Dao.CreateOrUpdateStatus status = regraDescontosDao.createOrUpdate(regra);

                if (status.isCreated()) {
                    valida.setMensagem("Regra de Desconto Vendedor inserida com sucesso");
                } else {
                    valida.setMensagem("Regra de Desconto Vendedor atualizada com sucesso");
                }
            }
        } catch (SQLException e) {
            // The validation result is reused here, so erro, mensagem and exception all describe
            // the failed write.
            valida.erro = true;
            valida.mensagem = "houve um erro ao gravar Regra de Desconto Vendedor.";
            valida.exception = e;
            // If writing the error log itself fails, the message is replaced with a warning about
            // the log. erro and exception stay set as before.
            if( ! gravaLogDeErros(valida) ){
                valida.mensagem =
                        "Houve um erro ao salvar o log\n" +
                                " Isso pode significar falhas significativas em seu sistema\n " +
                                "por favor entre em contato com o suporte técnico";
            }
        }

        return valida;

    }

    public RegraDescontoVendedor getById(int id) {

        try {

            // queryForId yields null when no row has this id, so a null result can mean either a
            // missing rule or a caught failure.
            return regraDescontosDao.queryForId(id);

        } catch (SQLException e) {

            gravaLogDeErros(new Validacao(true, "Erro ao consultar Regra de Desconto Vendedor por id", e));
            return null;

        } catch (Exception e) {
            gravaLogDeErros(new Validacao(true, "Erro ao consultar Regra de Desconto Vendedor por id", e));

            return null;
        }

    }

    public List<RegraDescontoVendedor> getAll(){

        List<RegraDescontoVendedor> list;

        try {
            // Only rows whose ativo column equals 1 are returned. An empty list means there are no
            // active rules, while null means the query failed.
            list = regraDescontosDao.queryForEq("ativo",1);

        } catch (SQLException e) {

            DebugUtil.log(e);
            list = null;

        }

        return list;
    }

}
