/*
 * Persists and reads NaoVisita records through one ORMLite DAO taken from the shared database
 * helper when the controller is built. Saving validates first and reports the outcome in the
 * returned Validacao, while the reads return null on a database error instead of throwing.
 */
package com.jalrolia.controllers;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.NaoVisita;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.Validacao;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class NaoVisitasController extends Controller
{
    private Dao<NaoVisita, Integer> visitaDao = null;

    public NaoVisitasController()
    {
        this.visitaDao = DatabaseManager.getHelper().getNaoVisitaDao();
    }

    /**
     * Writes only when the entity's own validation found no error; createOrUpdate inserts or
     * updates, and its status picks the success message.
     */
    public Validacao gravaNaoVisita(NaoVisita visita)
    {
        Validacao valida = visita.validacao();

        try
        {
            if (!valida.erro)
            {


                Dao.CreateOrUpdateStatus status = visitaDao.createOrUpdate(visita);
                if (status.isCreated())
                    valida.mensagem = "Visita inserida com sucesso";
                else
                    valida.mensagem = "Visita atualizado com sucesso";

            }

        }
        catch (SQLException e)
        {
            // The error is also written to the database log through the inherited gravaLogDeErros;
            // if that write fails too, its warning replaces the save message.
            DebugUtil.log(e);
            valida.erro = true;
            valida.mensagem = "houve um erro ao gravar Agendamento de Visita";
            valida.exception = e;

            // tenta gravar o log de erro no banco
            if (!gravaLogDeErros(valida))
                valida.mensagem = "Houve um erro ao salvar o log\nIsso pode significar falhas significativas em seu sistema\npor favor entre em contato com o suporte técnico";

        }
        return valida;
    }

    public List<NaoVisita> getNotSended()
    {
        // Null here means the query failed, while an empty list means no row has sended set to
        // false.
        List<NaoVisita> list = null;
        try
        {
            list = visitaDao.queryForEq("sended", false);
        }
        catch (SQLException e)
        {
            DebugUtil.log(e);
        }
        return list;
    }

    public NaoVisita getById(int id)
    {
        NaoVisita visita = null;
        try
        {
            visita = visitaDao.queryForId(id);
        }
        catch (SQLException e)
        {
            DebugUtil.log(e);
        }
        return visita;
    }

}
