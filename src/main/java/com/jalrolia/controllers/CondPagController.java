/*
 * Saves and reads payment conditions (CondPag) through ORMLite. Saving validates first and writes
 * only when the entity is valid, reporting insert or update in the returned Validacao. The id
 * lookup logs errors and returns null, and the list holds only active conditions.
 */
package com.jalrolia.controllers;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.CondPag;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.Validacao;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class CondPagController extends Controller {
	/**
	 * Used by the read methods; gravaCondPag fetches the DAO from the helper again instead of
	 * using this field.
	 */
	private Dao<CondPag, Integer> condPagDao = DatabaseManager.getHelper()
			.getCondPagDao();

    public Validacao gravaCondPag(CondPag condPag) {
        Validacao valida = condPag.validacao();
        try {
            if (!valida.getErro()) {
                // createOrUpdate picks insert or update by id, and its status selects the success
                // message.
                Dao.CreateOrUpdateStatus status = DatabaseManager.getHelper().getCondPagDao()
                        .createOrUpdate(condPag);
                if (status.isCreated()) {
                    valida.setMensagem("Condição de pagamento inserida com sucesso!");
                } else {
                    valida.setMensagem("Condição de pagamento atualizada com sucesso!");
                }
            }
        } catch (SQLException e) {
            // The exception is logged directly, then the result is marked as failed and handed to
            // gravaLogDeErros.
            DebugUtil.log(e);
            valida.erro = true;
            valida.mensagem = "houve um erro ao gravar Condição de Pagamento.";
            valida.exception = e;
            if (gravaLogDeErros(valida) == false) {
                valida.mensagem = "Houve um erro ao salvar o log\nIsso pode significar falhas significativas em seu sistema\n"
                        + "por favor entre em contato com o suporte técnico";
            }
        }

        return valida;
    }

    public CondPag getCondPagById(int id) {
        try {

            return condPagDao.queryForId(id);

        } catch (SQLException e) {
            gravaLogDeErros(new Validacao(true,
                    "Erro ao consultar condição de pagamento por id", e));
        } catch (Exception e) {
            gravaLogDeErros(new Validacao(true,
                    "Erro ao consultar condição de pagamento por id", e));
        }
        return null;
    }

	public List<CondPag> getAllCondPag() {
        List<CondPag> list = null;
        try {
            // Filters on isAtivo being true; null is returned when the query fails.
            list = condPagDao.queryForEq("isAtivo", true);
        } catch (SQLException e) {
            DebugUtil.log(e);
        }
        return list;
    }

}
