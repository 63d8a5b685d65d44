/*
 * Reads and saves price tables, fetching the DAO from the database helper inside each call instead
 * of keeping it in a field. A lookup by id returns null both for a missing row and for an SQL
 * error, and the error is logged before returning. A save validates first and reports insert,
 * update or failure in the Validacao that validation produced.
 */
package com.jalrolia.controllers;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.TabelaPreco;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.Validacao;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class TabelaPrecoController extends Controller {

    public TabelaPrecoController ( ) { }

    public TabelaPreco getTabelaPrecoById (int id) {

        TabelaPreco tabelaPreco = null;

        try {
            Dao<TabelaPreco, Integer> tabPrecoDao = DatabaseManager.getHelper().getTabelaPrecoDao();
            // queryForId gives null when the id is absent, so null here does not by itself mean an
            // error.
            tabelaPreco = tabPrecoDao.queryForId(id);

        } catch (SQLException e) {
            DebugUtil.log(e);
            gravaLogDeErros(new Validacao(true,"Erro ao consultar Sub Grupo",e));

        }
        return tabelaPreco;

    }

    public Validacao gravaTabPreco (TabelaPreco tabPreco) {

        Validacao valida = tabPreco.validacao();

        try {
            if( ! valida.erro ){

                Dao<TabelaPreco, Integer> tabPrecoDao = DatabaseManager.getHelper().getTabelaPrecoDao();
                // createOrUpdate inserts when the id is new and updates otherwise, and the status
                // decides which success message is used.
                Dao.CreateOrUpdateStatus status = tabPrecoDao.createOrUpdate(tabPreco);

                if (status.isCreated()) {
                    valida.mensagem = "Tabelas de Pre\uFFFDo inserido com sucesso";
                }else {
                    valida.mensagem = "Tabelas de Pre\uFFFDo atualizado com sucesso";
                }
            }

        } catch (SQLException e) {
            DebugUtil.log( e );
            valida.erro = true;
            valida.mensagem = "Houve um erro ao gravar Tabelas de Preço";
            valida.exception = e;
            // If the error log cannot be written, the message is replaced so the caller sees the
            // logging failure. erro stays true.
            if( ! gravaLogDeErros(valida) ){
                valida.mensagem =
                        "Houve um erro ao salvar o log\n" +
                                " Isso pode significar falhas significativas em seu sistema\n " +
                                "por favor entre em contato com o suporte técnico";
            }
        }

        return valida;

    }
}
