/*
 * Stores, lists and deletes ProdutoFiltro records with an ORMLite DAO obtained once in the
 * constructor. Saves run the filter's own validation before touching the database and return a
 * Validacao carrying the error flag and the message to show. Reads and deletes catch SQLException
 * themselves, so callers get null or nothing rather than an exception.
 */
package com.jalrolia.controllers;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.ProdutoFiltro;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.Validacao;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class ProdutoFiltroController extends Controller
{

    /**
     * Static, so one value is shared by every instance; nothing in this class assigns it.
     */
    public static ProdutoFiltro filtroAtual;

    private Dao<ProdutoFiltro,Integer> produtoFiltroDao;

    public ProdutoFiltroController()
    {
        produtoFiltroDao = DatabaseManager.getHelper().getProdutoFiltroDao();
    }

    public Validacao gravarProdutoFiltro(ProdutoFiltro produtoFiltro)
    {

        Validacao valida = produtoFiltro.validacao();
        try
        {
            if (!valida.erro)
            {
                Dao.CreateOrUpdateStatus status = this.produtoFiltroDao.createOrUpdate(produtoFiltro);
                if (status.isCreated())
                {
                    valida.mensagem = "Filtro de Produtos inserido com sucesso";
                }
                else
                {
                    valida.mensagem = "Filtro de Produtos atualizado com sucesso";
                }
            }
        }
        catch (SQLException e)
        {
            // A failed write is marked as an error and logged to the database; if logging also
            // fails, the log warning replaces this message.
            valida.erro = true;
            valida.mensagem = "houve um erro ao gravar Filtro de Produtos.";
            valida.exception = e;

            // tenta gravar o log de erro no banco
            if (!gravaLogDeErros(valida))
            {
                valida.mensagem = "Houve um erro ao salvar o log\n Isso pode significar falhas significativas em seu sistema\n por favor entre em contato com o suporte t\ufffdcnico";
            }

        }
        return valida;
    }

    public List<ProdutoFiltro> getAllFiltros()
    {
        List<ProdutoFiltro> list;
        try
        {
            list = this.produtoFiltroDao.queryForAll();
        }
        catch (SQLException e)
        {
            DebugUtil.log(e);
            list = null;
            this.gravaLogDeErros(new Validacao(true, "erro ao consultar Filtros de Produtos", e));
        }
        return list;
    }

    /**
     * Failures go only to the debug log, so the caller cannot tell whether the row was removed.
     */
    public void delete(ProdutoFiltro filtro)
    {
        try
        {
            this.produtoFiltroDao.delete(filtro);
        }
        catch (SQLException e)
        {
            DebugUtil.log(e);
        }
    }
}
