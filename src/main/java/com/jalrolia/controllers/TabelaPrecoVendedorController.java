/*
 * Manages the rows that link sellers to price tables. It finds the link for a given table and
 * seller pair, lists or deletes every link, and saves one link after validation. Each method asks
 * the database helper for the DAO anew. Query failures turn into null results, or into an error
 * Validacao for saves.
 */
package com.jalrolia.controllers;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.TabelaPreco;
import com.jalrolia.model.TabelaPrecoVendedor;
import com.jalrolia.model.Vendedor;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.Validacao;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class TabelaPrecoVendedorController extends Controller {

    public TabelaPrecoVendedorController( ) { }

    /**
     * Filters on the foreign key columns tabelaPreco_id and vendedor_id, so both arguments must be
     * non-null and carry their ids. If several rows match the pair, the first one returned is
     * used, and no match yields null.
     */
    public TabelaPrecoVendedor getTabelaPrecoByTabelaPrecoAndVendedor (TabelaPreco tabelaPreco, Vendedor vendedor) {

        List<TabelaPrecoVendedor> lista;
        TabelaPrecoVendedor tblPrecoVendedor;

        try {

            QueryBuilder<TabelaPrecoVendedor,Integer> builder = DatabaseManager.getHelper().getTabelaPrecoVendedorDao().queryBuilder();
            builder.where().eq( "tabelaPreco_id",tabelaPreco.getId() ).and().eq( "vendedor_id",vendedor.getId() );
            lista = DatabaseManager.getHelper().getTabelaPrecoVendedorDao().query(builder.prepare());
            tblPrecoVendedor = (lista.size() > 0) ? lista.get(0) : null;

        } catch (SQLException e) {

            // The failure is written to the error log but not to DebugUtil, and the caller only
            // receives null.
            tblPrecoVendedor = null;
            gravaLogDeErros(new Validacao(true,"erro ao consultar Sub Grupo",e));

        }

        return tblPrecoVendedor;
    }



    /**
     * Returns every link for all sellers. null signals a failed query and an empty list an empty
     * table.
     */
    public List<TabelaPrecoVendedor> getTabelasPrecosVendedor () {
        List<TabelaPrecoVendedor> tblPrecoVendedor;
        try {
            tblPrecoVendedor = DatabaseManager.getHelper().getTabelaPrecoVendedorDao().queryForAll();
        } catch (SQLException e) {
            DebugUtil.log(e);
            tblPrecoVendedor = null;
        }
        return tblPrecoVendedor;
    }

    public void deletarTabelasPrecosVendedor () {
        try {
            // Loads all rows and then deletes them as one collection, which empties the table. An
            // SQL error is only logged, so the caller cannot tell whether the delete ran.
            DatabaseManager.getHelper().getTabelaPrecoVendedorDao().delete(DatabaseManager.getHelper().getTabelaPrecoVendedorDao().queryForAll());
        } catch (SQLException e) {
            DebugUtil.log(e);
        }
    }


    public Validacao gravaTabelaPrecoVendedor (TabelaPrecoVendedor tabelaPrecoVendedor) {

        Validacao valida = tabelaPrecoVendedor.validacao();

        try {
            if( ! valida.erro ){

                Dao<TabelaPrecoVendedor, Integer> tabPrecoVDao = DatabaseManager.getHelper().getTabelaPrecoVendedorDao();
                // createOrUpdate inserts or updates by id, and the status picks the message.
                Dao.CreateOrUpdateStatus status = tabPrecoVDao.createOrUpdate(tabelaPrecoVendedor);

                if (status.isCreated()) {
                    valida.mensagem = "Tabelas de Preços do vendedor inserido com sucesso";
                }else {
                    valida.mensagem = "Tabelas de Preços do venededor atualizado com sucesso";
                }
            }

        } catch (SQLException e) {
            // Unlike the sibling saves, this path does not send the exception to DebugUtil and
            // only records it in the Validacao and the error log.
            valida.erro = true;
            valida.mensagem = "houve um erro ao gravar Tabelas de Preço do vendedor";
            valida.exception = e;
            // When the error log fails, the message is replaced with the logging warning.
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
