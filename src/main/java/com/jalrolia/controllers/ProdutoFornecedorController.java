package com.jalrolia.controllers;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.ProdutoFornecedor;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.Validacao;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * Controller for ProdutoFornecedor records; the DAO is taken from the shared helper at
 * construction.
 */
public class ProdutoFornecedorController extends Controller
{
    Dao<ProdutoFornecedor, Integer> produtosFornecedoresDao;

    public ProdutoFornecedorController()
    {
        this.produtosFornecedoresDao = DatabaseManager.getHelper().getProdutoFornecedorDao();
    }

    /**
     * Metodo para buscar Produto Fornecedor por id
     *
     * @param id
     *            id do produto fornecedor buscado
     *
     * @return objeto produto fornecedor, caso exista
     */
    public ProdutoFornecedor getById(int id)
    {
        ProdutoFornecedor produtoFornecedor = null;

        try
        {
            produtoFornecedor = this.produtosFornecedoresDao.queryForId(id);
        }
        catch (SQLException e)
        {
            DebugUtil.log(e);

            this.gravaLogDeErros(new Validacao(true, "erro ao consultar Produto Fornecedor", e));

        }

        return produtoFornecedor;
    }

    /**
     * Metodo para grava um Produto Fornecedor
     *
     * @param produtoFornecedor
     *            objeto a ser gravado
     *
     * @return objeto de validacao contendo erro (se houver) e mensagem de
     *         retorno a ser exibida
     */
    public Validacao gravar(ProdutoFornecedor produtoFornecedor)
    {

        Validacao valida = produtoFornecedor.validacao();
        try
        {
            if (!valida.erro)
            {
                // createOrUpdate inserts or updates by the id; the status chooses the message.
                Dao.CreateOrUpdateStatus status = this.produtosFornecedoresDao.createOrUpdate(produtoFornecedor);
                if (status.isCreated())
                    valida.mensagem = "Produto Fornecedor inserido com sucesso";
                else
                    valida.mensagem = "Produto Fornecedor atualizado com sucesso";

            }
        }
        catch (SQLException e)
        {
            // From here the returned object carries the error and the exception. If the error log
            // cannot be written, the message is replaced with the support notice.
            DebugUtil.log(e);
            valida.erro = true;
            valida.mensagem = "houve um erro ao gravar Produto Fornecedor";
            valida.exception = e;

            // tenta gravar o log de erro no banco
            if (!gravaLogDeErros(valida))
                valida.mensagem = "Houve um erro ao salvar o log\n Isso pode significar falhas significativas em seu sistema\n por favor entre em contato com o suporte técnico";
        }
        return valida;
    }

}
