/*
 * Saves and reads RegraDescontoTipoCadastro rows using an ORMLite DAO. gravar combines the
 * validation outcome, the insert-or-update result and any database error into one returned
 * Validacao, logging failures. getById fetches by key and getAll fetches active rules, and both
 * return null when the query throws.
 */
package com.jalrolia.controllers;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.RegraDescontoTipoCadastro;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.Validacao;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class RegrasDescontoTipoCadastroController extends Controller {

    /**
     * A DAO per controller instance, taken from DatabaseManager when the controller is
     * constructed.
     */
    private Dao<RegraDescontoTipoCadastro, Integer> regraDescontosDao = DatabaseManager.getHelper().getRegraDescontoTipoCadastroDao();

    public Validacao gravar(RegraDescontoTipoCadastro regra) {

        // The caller always gets this object back; a failed validation stops here without a write.
        Validacao valida = regra.validacao();
        try {

            if (valida.getErro() == false) {
                Dao.CreateOrUpdateStatus status = regraDescontosDao
                        .createOrUpdate(regra);
                // Distinguishes a fresh insert from an update of an existing id.
                if (status.isCreated()) {
                    valida.setMensagem("Regra de Desconto Tipo Cadastro inserida com sucesso");
                } else {
                    valida.setMensagem("Regra de Desconto Tipo Cadastro atualizada com sucesso");
                }

            }

        } catch (SQLException e) {
            valida.erro = true;
            valida.mensagem = "houve um erro ao gravar Regra de Desconto Tipo Cadastro.";
            valida.exception = e;
            // Logs the failure; false means logging failed, and the message is overwritten below.
            boolean resGravaLog = this.gravaLogDeErros(valida);

            if (resGravaLog == false) {
                valida.mensagem = "Houve um erro ao salvar o log\n Isso pode significar falhas significativas em seu sistema\n por favor entre em contato com o suporte técnico";
            }
        }

        return valida;

    }

    public RegraDescontoTipoCadastro getById(int id) {

        try {
            // Null covers both a missing id and a logged query failure.
            return regraDescontosDao.queryForId(id);
        } catch (SQLException e) {
            this.gravaLogDeErros(new Validacao(true, "Erro ao consultar Regra de Desconto Tipo Cadastro por id", e));
        } catch (Exception e) {
            this.gravaLogDeErros(new Validacao(true, "Erro ao consultar Regra de Desconto Tipo Cadastro por id", e));
        }

        return null;
    }

    public List<RegraDescontoTipoCadastro> getAll() {

        List<RegraDescontoTipoCadastro> list = null;

        try {
            // Returns rules with ativo equal to 1, or null if the query throws.
            list = regraDescontosDao.queryForEq("ativo", 1);
        } catch (SQLException e) {
            DebugUtil.log(e);
        }
        return list;

    }

}
