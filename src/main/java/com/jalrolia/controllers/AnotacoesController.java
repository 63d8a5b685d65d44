/*
 * Stores and reads annotation records through an ORMLite DAO taken from the shared database
 * helper. gravaAnotacao validates first and writes only when the validation holds no error,
 * reporting insert or update through the returned Validacao. The read methods only log SQL
 * failures and return null instead of throwing, so callers must check for null.
 */
package com.jalrolia.controllers;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.Anotacao;
import com.jalrolia.model.Cliente;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.Validacao;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class AnotacoesController extends Controller {

    private Dao<Anotacao, Integer> anotacaoDao;

    public AnotacoesController() {
        anotacaoDao = DatabaseManager.getHelper().getAnotacaoDao();
    }

    public Validacao gravaAnotacao(Anotacao anotacao) {
        // The object's own validation result is returned as is when it holds an error, and nothing
        // is written.
        Validacao valida = anotacao.validacao();
        try {
            if (!valida.erro) {
                // createOrUpdate decides between insert and update, and that outcome picks the
                // success message below.
                Dao.CreateOrUpdateStatus status = DatabaseManager.getHelper().getAnotacaoDao().createOrUpdate(anotacao);
                if (status.isCreated()) {
                    valida.mensagem = "Anotação inserida com sucesso";
                } else {
                    valida.mensagem = "Anotação atualizada com sucesso";
                }
            }
        } catch (SQLException e) {
            valida.erro = true;
            valida.mensagem = "houve um erro ao gravar anotação";
            valida.exception = e;
            // If the error log itself cannot be written, the message becomes the support notice
            // while erro and exception stay set.
            if(!gravaLogDeErros(valida)) {
                valida.mensagem = "Houve um erro ao salvar o log\nIsso pode significar falhas significativas em seu sistema\npor favor entre em contato com o suporte técnico";
            }
        }
        return valida;
    }

    public List<Anotacao> getNotSended() {
        List<Anotacao> anotacaos = null;
        try {
            anotacaos = anotacaoDao.queryForEq("isEnviado", false);
        } catch (SQLException e) {
            DebugUtil.log(e);
        }

        return anotacaos;
    }

    public Anotacao getById(int id) {
        Anotacao anotacao = null;

        try {
            anotacao = anotacaoDao.queryForId(id);
        } catch (SQLException e) {
            DebugUtil.log(e);
        }

        return anotacao;
    }


    public List<Anotacao> getByCliente(Cliente cliente) {
        List<Anotacao> anotacaos = null;

        try {
            QueryBuilder<Anotacao, Integer> query = anotacaoDao.queryBuilder();
            // Filters on the foreign-key column and sorts by data descending, so the newest
            // annotation comes first; the result is null when the query fails.
            query.where().eq("cliente_id", cliente.getId());
            query.orderBy("data", false);

            anotacaos = anotacaoDao.query(query.prepare());
        } catch (SQLException e) {
            DebugUtil.log(e);
        }

        return anotacaos;
    }
}
