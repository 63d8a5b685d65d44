package com.jalrolia.controllers;

import android.view.View;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.Preco;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.Validacao;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * The static fields hold the price picked on screen and are shared by every instance.
 */
public class PrecoController  extends Controller
{
    public static View selectedPrecoView;
    public static Preco precoAtual;
    /**
     * Starts at 0 so a read before any assignment gives 0, not null.
     */
    public static Double precoPersonalizado = 0d;
    /**
     * Insere/Atualiza no banco um Preco
     *
     * @param preco Preco a ser gravado
     * @return Objeto de validacao que contem erro (se houver) e tambem contem
     *         mensagem de retorno a ser exibida
     */
    public Validacao gravaPreco(Preco preco)
    {
        Validacao valida = preco.validacao();

        try
        {
            if (!valida.erro)
            {
                // createOrUpdate inserts or updates by the id; the status tells which one
                // happened, and the message follows it.
                Dao.CreateOrUpdateStatus status = DatabaseManager.getHelper().getPrecoDao().createOrUpdate(preco);
                if (status.isCreated())
                    valida.mensagem = "Preço inserido com sucesso";
                else
                    valida.mensagem = "Preço atualizado com sucesso";

            }

        }
        catch (SQLException e)
        {
            DebugUtil.log(e);
            valida.erro = true;
            valida.mensagem = "houve um erro ao gravar preço";
            valida.exception = e;

            // tenta gravar o log de erro no banco
            if (!gravaLogDeErros(valida))
                valida.mensagem = "Houve um erro ao salvar o log\n Isso pode significar falhas significativas em seu sistema\n por favor entre em contato com o suporte técnico";

        }
        return valida;
    }
}
