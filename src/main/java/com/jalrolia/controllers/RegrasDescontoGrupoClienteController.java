/*
 * Handles storage of RegraDescontoGrupoCliente records: gravar validates and then inserts or
 * updates through ORMLite, getById loads one by key, and getAll lists the active ones. Database
 * errors become a Validacao or a null result instead of propagating.
 */
package com.jalrolia.controllers;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.RegraDescontoGrupoCliente;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.Validacao;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class RegrasDescontoGrupoClienteController extends Controller {

    /**
     * Created with the controller instance from DatabaseManager's helper; all three methods share
     * it.
     */
    private Dao<RegraDescontoGrupoCliente, Integer> regraDescontosDao = DatabaseManager.getHelper().getRegraDescontoGrupoClienteDao();

    public Validacao gravar(RegraDescontoGrupoCliente regra) {

        Validacao valida = regra.validacao();
        try {

            // The write happens only when the model's validacao() reported no error.
            if (valida.getErro() == false) {
                // createOrUpdate inserts when no row with the rule's id exists and updates
                // otherwise; isCreated then picks the message.
                Dao.CreateOrUpdateStatus status = regraDescontosDao
                        .createOrUpdate(regra);
                if (status.isCreated()) {
                    valida.setMensagem("Regra de Desconto Grupo Cliente inserida com sucesso");
                } else {
                    valida.setMensagem("Regra de Desconto Grupo Cliente atualizada com sucesso");
                }

            }

        } catch (SQLException e) {
            valida.erro = true;
            valida.mensagem = "houve um erro ao gravar Regra de Desconto.";
            valida.exception = e;
            // gravaLogDeErros returns false when logging fails, and in that case the message below
            // is replaced.
            boolean resGravaLog = this.gravaLogDeErros(valida);

            if (resGravaLog == false) {
                valida.mensagem = "Houve um erro ao salvar o log\n Isso pode significar falhas significativas em seu sistema\n por favor entre em contato com o suporte técnico";
            }
        }

        return valida;

    }

    public RegraDescontoGrupoCliente getById(int id) {

        try {
            return regraDescontosDao.queryForId(id);
        } catch (SQLException e) {
            this.gravaLogDeErros(new Validacao(true, "Erro ao consultar Regra de Desconto Grupo Cliente por id", e));
        } catch (Exception e) {
            this.gravaLogDeErros(new Validacao(true, "Erro ao consultar Regra de Desconto Grupo Cliente por id", e));
        }

        return null;
    }

    public List<RegraDescontoGrupoCliente> getAll() {

        List<RegraDescontoGrupoCliente> list = null;

        try {
            // Filters on ativo = 1; on SQLException only DebugUtil logs it and the caller receives
            // null.
            list = regraDescontosDao.queryForEq("ativo", 1);
        } catch (SQLException e) {
            DebugUtil.log(e);
        }
        return list;

    }

}
