/*
 * Writes and reads RegraDescontoGrupoProduto rows via an ORMLite DAO. gravar returns the rule's
 * own Validacao, filled with a success message after a write or with the exception after a
 * database failure. The readers return the entity or the list, or null when the query fails.
 */
package com.jalrolia.controllers;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.RegraDescontoGrupoProduto;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.Validacao;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class RegrasDescontoGrupoProdutoController extends Controller {

    /**
     * This is a field initializer, so the DAO lookup runs each time a controller is constructed.
     */
    private Dao<RegraDescontoGrupoProduto, Integer> regraDescontosDao = DatabaseManager.getHelper().getRegraDescontoGrupoProdutoDao();

    public Validacao gravar(RegraDescontoGrupoProduto regra) {

        // A null regra fails here with a NullPointerException, before the try block.
        Validacao valida = regra.validacao();
        try {

            if (valida.getErro() == false) {
                Dao.CreateOrUpdateStatus status = regraDescontosDao
                        .createOrUpdate(regra);
                // True when the row was inserted, false when an existing row was updated.
                if (status.isCreated()) {
                    valida.setMensagem("Regra de Desconto Grupo Produto inserida com sucesso");
                } else {
                    valida.setMensagem("Regra de Desconto Grupo Produto atualizada com sucesso");
                }

            }

        } catch (SQLException e) {
            valida.erro = true;
            valida.mensagem = "houve um erro ao gravar Regra de Desconto.";
            valida.exception = e;
            boolean resGravaLog = this.gravaLogDeErros(valida);

            if (resGravaLog == false) {
                valida.mensagem = "Houve um erro ao salvar o log\n Isso pode significar falhas significativas em seu sistema\n por favor entre em contato com o suporte técnico";
            }
        }

        return valida;

    }

    public RegraDescontoGrupoProduto getById(int id) {

        try {
            // Both catch branches log the same message and fall through to return null.
            return regraDescontosDao.queryForId(id);
        } catch (SQLException e) {
            this.gravaLogDeErros(new Validacao(true, "Erro ao consultar Regra de Desconto Grupo Produto por id", e));
        } catch (Exception e) {
            this.gravaLogDeErros(new Validacao(true, "Erro ao consultar Regra de Desconto Grupo Produto por id", e));
        }

        return null;
    }

    public List<RegraDescontoGrupoProduto> getAll() {

        List<RegraDescontoGrupoProduto> list = null;

        try {
            // Returns only active rules, those with ativo equal to 1.
            list = regraDescontosDao.queryForEq("ativo", 1);
        } catch (SQLException e) {
            DebugUtil.log(e);
        }
        return list;

    }

}
