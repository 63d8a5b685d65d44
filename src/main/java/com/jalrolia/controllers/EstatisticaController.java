/*
 * Saves and reads Estatistica rows through ORMLite, looking up one record per Cliente. Saving
 * validates first and reports the outcome in the returned Validacao. A database failure, whether
 * in saving or in the lookup, is sent to the inherited gravaLogDeErros.
 */
package com.jalrolia.controllers;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.Cliente;
import com.jalrolia.model.Estatistica;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.Validacao;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class EstatisticaController extends Controller {
 
    /**
     * Writes only when estatistica.validacao() found no error, and otherwise hands that Validacao
     * back untouched. The same object is returned on every path, with erro set to true after a
     * SQLException.
     */
    public Validacao gravarEstatistica(Estatistica estatistica) {
        Validacao valida = estatistica.validacao();
        try {
            if (!valida.erro) {
                Dao.CreateOrUpdateStatus status = DatabaseManager.getHelper().getEstatisticaDao().createOrUpdate(estatistica);

                // createOrUpdate inserts a row whose id is new and updates an existing one, and
                // the status decides the wording.
                if (status.isCreated())
                    valida.mensagem = "Estatistica inserido com sucesso";
                else
                    valida.mensagem = "Estatistica atualizado com sucesso";
            }
        } catch (SQLException e) {
            DebugUtil.log(e);
            valida.erro = true;
            valida.mensagem = "houve um erro ao gravar Estatistica.";
            valida.exception = e;
            if(!gravaLogDeErros(valida))
            	valida.mensagem = "Houve um erro ao salvar o log\nIsso pode significar falhas significativas em seu sistema\npor favor entre em contato com o suporte técnico";
            
        }
        return valida;
    }

    public Estatistica getEstatistica(Cliente cliente) {
        Estatistica estatistica = null;

        try {
            // Returns the first Estatistica of this cliente, or null when it has none. A null
            // cliente throws NullPointerException here, which is not caught.
            estatistica = DatabaseManager.getHelper().getEstatisticaDao().queryBuilder().where().eq("cliente_id", cliente.getId()).queryForFirst();
        } catch (SQLException e) {
            // This Validacao exists only to carry the failure into gravaLogDeErros, and the method
            // still returns null.
            Validacao valida = new Validacao();
            valida.erro = true;
            valida.mensagem = "houve um erro ao consultar Estatistica.";
            valida.exception = e;
            if(!gravaLogDeErros(valida))
            	valida.mensagem = "Houve um erro ao salvar o log\nIsso pode significar falhas significativas em seu sistema\npor favor entre em contato com o suporte técnico";
            
        }

        return estatistica;
    }
}
