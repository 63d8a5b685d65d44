/*
 * Manages salesperson client-portfolio rows through a DAO taken from the shared database helper at
 * construction. It offers bulk deletion, validated saving, lookup by id and a listing of active
 * rows. Failures are logged or recorded in the returned Validacao rather than thrown.
 */
package com.jalrolia.controllers;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.CarteiraClientesVendedor;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.Validacao;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class CarteirasClientesVendedorController extends Controller {

    private Dao<CarteiraClientesVendedor, Integer> carteiraClientesVendedorDao;

    public CarteirasClientesVendedorController() {
        carteiraClientesVendedorDao = DatabaseManager.getHelper().getCarteiraClientesVendedorDao();
    }

    /**
     * Método utilizado para deletar todas as carteiras de clientes do vendedor.
     */
    public void destroyAll() {

        // Loads every row into memory and deletes them as one collection. If either step fails,
        // the error is only logged and the caller is not told.
        try {
            carteiraClientesVendedorDao.delete(carteiraClientesVendedorDao.queryForAll());
        } catch (SQLException e) {
            DebugUtil.log(e);
        }

    }

    /**
     * Salva a carteira de clientes do vendedor
     */
    public Validacao gravaCarteiraClientesVendedor(final CarteiraClientesVendedor carteiraClientesVendedor) {
        // A validation error skips the write. createOrUpdate chooses between insert and update,
        // and that choice picks the message. After an SQL failure, an error log that cannot be
        // written swaps in the support notice.
        Validacao valida = carteiraClientesVendedor.validacao();
        try {
            if (!valida.getErro()) {
                Dao.CreateOrUpdateStatus status = carteiraClientesVendedorDao.createOrUpdate(carteiraClientesVendedor);

                if (status.isCreated()) {
                    valida.setMensagem("Carteira de clientes do vendedor inserida com sucesso");
                } else {
                    valida.setMensagem("Carteira de clientes do vendedor atualizada com sucesso");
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

    public CarteiraClientesVendedor getById(int id) {

        // Yields null for an unknown id as well as for any exception, which is recorded through
        // gravaLogDeErros.
        try {
            return carteiraClientesVendedorDao.queryForId(id);
        } catch (SQLException e) {
            gravaLogDeErros(new Validacao(true, "Erro ao consultar Carteira de clientes do vendedor por id", e));
        } catch (Exception e) {
            gravaLogDeErros(new Validacao(true, "Erro ao consultar Carteira de clientes do vendedor por id", e));
        }
        return null;
    }

    public List<CarteiraClientesVendedor> getAll() {
        List<CarteiraClientesVendedor> carteiras = null;

        try {
            // Returns only rows with isAtivo true, and null when the query throws.
            carteiras = carteiraClientesVendedorDao.queryForEq("isAtivo", true);


        } catch (SQLException e) {
            DebugUtil.log(e);
        }

        return carteiras;
    }

}
