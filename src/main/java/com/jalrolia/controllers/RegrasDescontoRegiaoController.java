/*
 * Manages RegraDescontoRegiao persistence with an ORMLite DAO: gravar validates, then inserts or
 * updates and reports through Validacao, while getById and getAll read rules back. Database
 * exceptions are caught and logged, and they show up as an error flag or a null return.
 */
package com.jalrolia.controllers;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.RegraDescontoRegiao;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.Validacao;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class RegrasDescontoRegiaoController extends Controller {

    /**
     * Initialized with the DAO from DatabaseManager's shared helper.
     */
    private Dao<RegraDescontoRegiao, Integer> regraDescontosDao = DatabaseManager.getHelper().getRegraDescontoRegiaoDao();

    public Validacao gravar(RegraDescontoRegiao regra) {

        Validacao valida = regra.validacao();
        try {

            // An invalid rule returns the model's Validacao with nothing written.
            if (valida.getErro() == false) {
                Dao.CreateOrUpdateStatus status = regraDescontosDao
                        .createOrUpdate(regra);
                // ORMLite reports whether createOrUpdate inserted a new row or updated an existing
                // one with the same id.
                if (status.isCreated()) {
                    valida.setMensagem("Regra de Desconto Regiao inserida com sucesso");
                } else {
                    valida.setMensagem("Regra de Desconto Regiao atualizada com sucesso");
                }

            }

        } catch (SQLException e) {
            valida.erro = true;
            valida.mensagem = "houve um erro ao gravar Regra de Desconto Regiao.";
            valida.exception = e;
            boolean resGravaLog = this.gravaLogDeErros(valida);

            if (resGravaLog == false) {
                // Reached only when gravaLogDeErros returned false, so the user is told that the
                // log failed.
                valida.mensagem = "Houve um erro ao salvar o log\n Isso pode significar falhas significativas em seu sistema\n por favor entre em contato com o suporte técnico";
            }
        }

        return valida;

    }

    public RegraDescontoRegiao getById(int id) {

        try {
            return regraDescontosDao.queryForId(id);
        } catch (SQLException e) {
            // The error is logged and the method returns null, which callers also get when the id
            // has no row.
            this.gravaLogDeErros(new Validacao(true, "Erro ao consultar Regra de Desconto Regiao por id", e));
        } catch (Exception e) {
            this.gravaLogDeErros(new Validacao(true, "Erro ao consultar Regra de Desconto Regiao por id", e));
        }

        return null;
    }

    public List<RegraDescontoRegiao> getAll() {

        List<RegraDescontoRegiao> list = null;

        try {
            // Only rows with ativo = 1 are returned, and null is returned on failure.
            list = regraDescontosDao.queryForEq("ativo", 1);
        } catch (SQLException e) {
            DebugUtil.log(e);
        }
        return list;

    }

}
