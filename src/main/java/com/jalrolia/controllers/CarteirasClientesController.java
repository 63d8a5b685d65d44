/*
 * Saves and reads client portfolios through a DAO taken from the shared database helper at
 * construction. Saving returns a Validacao describing the outcome, while reads log failures and
 * return null.
 */
package com.jalrolia.controllers;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.CarteiraClientes;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.Validacao;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class CarteirasClientesController extends Controller {

    private Dao<CarteiraClientes, Integer> carteiraClientesDao;

    public CarteirasClientesController() {
        carteiraClientesDao = DatabaseManager.getHelper().getCarteiraClientesDao();
    }

    /**
     * Salva a carteira de clientes
     */
    public Validacao gravaCarteiraClientes(final CarteiraClientes carteira) {
        // A validation error skips the write. createOrUpdate decides between insert and update,
        // and that outcome picks the message. After an SQL failure, if the error log cannot be
        // written, the support notice replaces the message.
        Validacao valida = carteira.validacao();
        try {
            if (!valida.getErro()) {
                Dao.CreateOrUpdateStatus status = carteiraClientesDao.createOrUpdate(carteira);

                if (status.isCreated()) {
                    valida.setMensagem("Carteira de clientes inserida com sucesso");
                } else {
                    valida.setMensagem("Carteira de clientes atualizada com sucesso");
                }

            }
        } catch (SQLException e) {
            valida.erro = true;
            valida.mensagem = "houve um erro ao gravar Carteira de clientes.";
            valida.exception = e;
            if(!gravaLogDeErros(valida)) {
                valida.mensagem = "Houve um erro ao salvar o log\nIsso pode significar falhas significativas em seu sistema\npor favor entre em contato com o suporte técnico";
            }
        }
        return valida;
    }

    public CarteiraClientes getById(int id) {

        // Returns null when no row has the id and also when any exception is thrown; exceptions
        // are recorded through gravaLogDeErros.
        try {
            return carteiraClientesDao.queryForId(id);
        } catch (SQLException e) {
            gravaLogDeErros(new Validacao(true, "Erro ao consultar Carteira de clientes por id", e));
        } catch (Exception e) {
            gravaLogDeErros(new Validacao(true, "Erro ao consultar Carteira de clientes por id", e));
        }
        return null;
    }

    public List<CarteiraClientes> getAll() {
        List<CarteiraClientes> carteiras = null;

        try {
            // Despite the method name, only portfolios with isAtivo true are returned, and the
            // result is null if the query fails.
            carteiras = carteiraClientesDao.queryForEq("isAtivo", true);
        } catch (SQLException e) {
            DebugUtil.log(e);
        }

        return carteiras;
    }

}
