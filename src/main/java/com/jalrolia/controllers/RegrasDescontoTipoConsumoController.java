/*
 * Handles RegraDescontoTipoConsumo records through ORMLite: a validated save with an insert or
 * update message, lookup by id, and a listing of active rules. Database exceptions are caught in
 * every method and become a logged error in the returned Validacao or a null result.
 */
package com.jalrolia.controllers;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.RegraDescontoTipoConsumo;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.Validacao;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class RegrasDescontoTipoConsumoController extends Controller {

    /**
     * Obtained from the shared helper at construction; every method uses this one DAO.
     */
    private Dao<RegraDescontoTipoConsumo, Integer> regraDescontosDao = DatabaseManager.getHelper().getRegraDescontoTipoConsumoDao();

    public Validacao gravar(RegraDescontoTipoConsumo regra) {

        Validacao valida = regra.validacao();
        try {

            // Only a rule that passed its own validacao() reaches the DAO.
            if (valida.getErro() == false) {
                Dao.CreateOrUpdateStatus status = regraDescontosDao
                        .createOrUpdate(regra);
                if (status.isCreated()) {
                    valida.setMensagem("Regra de Desconto Tipo Consumo inserida com sucesso");
                } else {
                    valida.setMensagem("Regra de Desconto Tipo Consumo atualizada com sucesso");
                }

            }

        } catch (SQLException e) {
            valida.erro = true;
            // Overwrites whatever message validation left.
            valida.mensagem = "houve um erro ao gravar Regra de Desconto Tipo Consumo.";
            valida.exception = e;
            // If this returns false, a warning about the log replaces the message.
            boolean resGravaLog = this.gravaLogDeErros(valida);

            if (resGravaLog == false) {
                valida.mensagem = "Houve um erro ao salvar o log\n Isso pode significar falhas significativas em seu sistema\n por favor entre em contato com o suporte técnico";
            }
        }

        return valida;

    }

    public RegraDescontoTipoConsumo getById(int id) {

        try {
            // Unknown ids give null, and so do caught exceptions after they are logged.
            return regraDescontosDao.queryForId(id);
        } catch (SQLException e) {
            this.gravaLogDeErros(new Validacao(true, "Erro ao consultar Regra de Desconto Tipo Consumo por id", e));
        } catch (Exception e) {
            this.gravaLogDeErros(new Validacao(true, "Erro ao consultar Regra de Desconto Tipo Consumo por id", e));
        }

        return null;
    }

    public List<RegraDescontoTipoConsumo> getAll() {

        List<RegraDescontoTipoConsumo> list = null;

        try {
            // Only rows with ativo = 1 are returned; on SQLException, DebugUtil logs it and null
            // is returned.
            list = regraDescontosDao.queryForEq("ativo", 1);
        } catch (SQLException e) {
            DebugUtil.log(e);
        }
        return list;

    }

}
