/*
 * Saves and reads discount rules for client portfolios through an ORMLite DAO fetched once from
 * the shared helper. gravar validates the rule, then inserts or updates it and reports the result
 * in a Validacao. getById and getAll turn database failures into a null result, and getById also
 * writes the error to the database log.
 */
package com.jalrolia.controllers;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.RegraDescontoCarteiraCliente;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.Validacao;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class RegrasDescontoCarteirasClientesController extends Controller
{
    private Dao<RegraDescontoCarteiraCliente, Integer> regraDescontosDao;

    public RegrasDescontoCarteirasClientesController()
    {
        regraDescontosDao = DatabaseManager.getHelper().getRegraDescontoCarteiraClienteDao();
    }

    public Validacao gravar(RegraDescontoCarteiraCliente regra)
    {
        Validacao valida = regra.validacao();
        try
        {
            // When validation already failed, the returned Validacao keeps the validator's own
            // message untouched.
            if (!valida.getErro())
            {
                Dao.CreateOrUpdateStatus status = this.regraDescontosDao.createOrUpdate(regra);
                if (status.isCreated())
                    valida.setMensagem("Regra de Desconto Carteira Cliente inserida com sucesso");
                else
                    valida.setMensagem("Regra de Desconto Carteira Cliente atualizada com sucesso");

            }
        }
        catch (SQLException e)
        {
            valida.erro = true;
            valida.mensagem = "houve um erro ao gravar Regra de Desconto Carteira Cliente.";
            valida.exception = e;

            // tenta gravar o log de erro no banco
            if (!this.gravaLogDeErros(valida))
                valida.mensagem = "Houve um erro ao salvar o log\n Isso pode significar falhas significativas em seu sistema\n por favor entre em contato com o suporte técnico";
        }

        return valida;
    }


    public RegraDescontoCarteiraCliente getById(int id)
    {
        try
        {
            // queryForId yields null when no row has this id, so a null result can mean either
            // missing or failed.
            return this.regraDescontosDao.queryForId(id);
        }
        catch (SQLException e)
        {
            this.gravaLogDeErros(new Validacao(true, "Erro ao consultar Regra de Desconto Carteira Cliente por id", e));
        }
        catch (Exception e)
        {
            this.gravaLogDeErros(new Validacao(true, "Erro ao consultar Regra de Desconto Carteira Cliente por id", e));
        }
        return null;
    }

    public List<RegraDescontoCarteiraCliente> getAll()
    {
        List<RegraDescontoCarteiraCliente> list;
        try
        {
            // Only rows whose ativo column equals 1 are returned; on error the result is null and
            // the failure reaches only the debug log.
            list = this.regraDescontosDao.queryForEq("ativo",1);
        }
        catch (SQLException e)
        {
            DebugUtil.log(e);
            list = null;
        }
        return list;
    }
}
