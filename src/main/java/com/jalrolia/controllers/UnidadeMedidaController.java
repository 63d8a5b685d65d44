/*
 * Validates and saves units of measure and reads them by id or in full through ORMLite. A save
 * writes only when validation passes and reports insert, update or failure in that Validacao. Read
 * failures are sent to DebugUtil and the error log and then come back as null.
 */
package com.jalrolia.controllers;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.UnidadeMedida;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.Validacao;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class UnidadeMedidaController extends Controller {

    private Dao<UnidadeMedida, Integer> unidadeMedidaDao = DatabaseManager.getHelper().getUnidadeMedidaDao();

    public UnidadeMedidaController() {

    }

    public Validacao gravarUnidadeMedida(UnidadeMedida unidadeMedida) {

        Validacao valida = unidadeMedida.validacao();

        try {

            if( ! valida.erro ) {

                // Fetches the DAO from the helper again rather than using the unidadeMedidaDao
                // field; it is the same getUnidadeMedidaDao call.
                Dao.CreateOrUpdateStatus status = DatabaseManager.getHelper().getUnidadeMedidaDao().createOrUpdate(unidadeMedida);

                if (status.isCreated()) {
                    // isCreated separates a new row from an update of an existing id.
                    valida.mensagem = "Unidade de Medida inserida com sucesso";

                } else {
                    valida.mensagem = "Unidade de Medida atualizada com sucesso";
                }
            }

        } catch (SQLException e) {
            DebugUtil.log(e);
            valida.erro = true;
            valida.mensagem = "houve um erro ao gravar Unidade de Medida.";
            valida.exception = e;

            // If the error log cannot be written, the message switches to the logging warning
            // while erro stays true.
            if( ! gravaLogDeErros(valida) ){
                valida.mensagem =
                        "Houve um erro ao salvar o log\n" +
                                " Isso pode significar falhas significativas em seu sistema\n " +
                                "por favor entre em contato com o suporte técnico";
            }
        }

        return valida;

    }

    public UnidadeMedida novoUnidadeMedida() {
        // Returns a blank, unsaved unit for the caller to fill in before calling
        // gravarUnidadeMedida.
        return new UnidadeMedida();
    }

    public UnidadeMedida getUnidadeMedidaById(int id) {

        UnidadeMedida unidadeMedida;

        try {
            // Yields null for an id with no row, as well as after a caught failure.
            unidadeMedida = unidadeMedidaDao.queryForId(id);

        } catch (SQLException e) {
            DebugUtil.log( e );
            unidadeMedida = null;
            gravaLogDeErros(new Validacao(true,"erro ao consultar unidade de medida",e));

        }

        return unidadeMedida;
    }



    public List<UnidadeMedida> getAllUnidadeMedida(){

        List<UnidadeMedida> list;

        try {

            // An empty table gives an empty list, and a failed query gives null.
            list = unidadeMedidaDao.queryForAll();

        } catch (SQLException e) {

            DebugUtil.log( e );
            list = null;
            gravaLogDeErros(new Validacao(true,"erro ao consultar unidade de medida",e));

        }

        return list;
    }

}
