/*
 * Stores and loads RegraDescontoMunicipio rows through an ORMLite DAO without letting a
 * SQLException reach the caller. gravar inserts or updates after validation succeeds and reports
 * through the model's Validacao, while getById and getAll return null where a query fails.
 */
package com.jalrolia.controllers;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.RegraDescontoMunicipio;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.Validacao;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class RegrasDescontoMunicipioController extends Controller {

    /**
     * Resolved once per controller from DatabaseManager's helper and used by every method here.
     */
    private Dao<RegraDescontoMunicipio, Integer> regraDescontosDao = DatabaseManager.getHelper().getRegraDescontoMunicipioDao();

    public Validacao gravar(RegraDescontoMunicipio regra) {

        // Validation is the model's job; this object is what the caller gets back.
        Validacao valida = regra.validacao();
        try {

            if (valida.getErro() == false) {
                // ORMLite decides between insert and update from the rule's id, so the same call
                // serves both new and edited rules.
                Dao.CreateOrUpdateStatus status = regraDescontosDao
                        .createOrUpdate(regra);
                if (status.isCreated()) {
                    valida.setMensagem("Regra de Desconto inserida Municipio com sucesso");
                } else {
                    valida.setMensagem("Regra de Desconto atualizada Municipio com sucesso");
                }

            }

        } catch (SQLException e) {
            valida.erro = true;
            valida.mensagem = "houve um erro ao gravar Regra de Desconto Municipio.";
            valida.exception = e;
            // Logging the failure may also fail; in that case the message warns about the log
            // instead.
            boolean resGravaLog = this.gravaLogDeErros(valida);

            if (resGravaLog == false) {
                valida.mensagem = "Houve um erro ao salvar o log\n Isso pode significar falhas significativas em seu sistema\n por favor entre em contato com o suporte técnico";
            }
        }

        return valida;

    }

    public RegraDescontoMunicipio getById(int id) {

        try {
            return regraDescontosDao.queryForId(id);
        } catch (SQLException e) {
            this.gravaLogDeErros(new Validacao(true, "Erro ao consultar Regra de Desconto Municipio por id", e));
        } catch (Exception e) {
            this.gravaLogDeErros(new Validacao(true, "Erro ao consultar Regra de Desconto Municipio por id", e));
        }

        return null;
    }

    public List<RegraDescontoMunicipio> getAll() {

        List<RegraDescontoMunicipio> list = null;

        try {
            // Selects only rows whose ativo column is 1; an error returns null.
            list = regraDescontosDao.queryForEq("ativo", 1);
        } catch (SQLException e) {
            DebugUtil.log(e);
        }
        return list;

    }

}
