/*
 * Saves and fetches sellers through an ORMLite DAO held in a field. A save validates before
 * writing and reports the outcome or the SQL failure in a Validacao. A lookup by id yields null
 * when the row is absent or on any caught exception, after logging it. The controller also hands
 * out fresh Cliente instances.
 */
package com.jalrolia.controllers;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.Cliente;
import com.jalrolia.model.ItemPedido;
import com.jalrolia.model.Vendedor;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.Validacao;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class VendedorController extends Controller {

    private Dao<Vendedor, Integer> vendedorDao = DatabaseManager.getHelper().getVendedorDao();

    public Validacao gravaVendedor(Vendedor vendedor) {

        Validacao valida = vendedor.validacao();

        try {

            if( ! valida.getErro() ) {

                // createOrUpdate inserts a seller whose id is not stored yet and updates it
                // otherwise; the status selects the message.
                Dao.CreateOrUpdateStatus status = vendedorDao.createOrUpdate(vendedor);

                if (status.isCreated()) {
                    valida.setMensagem("Vendedor inserido com sucesso");
                } else {
                    valida.setMensagem("Vendedor atualizado com sucesso");
                }
            }

        } catch (SQLException e) {
            // The exception goes to DebugUtil first and then, through the Validacao, to the error
            // log.
            DebugUtil.log(e);
            valida.erro = true;
            valida.mensagem = "houve um erro ao gravar Vendedor.";
            valida.exception = e;
            // If the error log fails, the caller gets the logging warning instead of the save
            // error.
            if( ! gravaLogDeErros(valida) ){
                valida.mensagem =
                        "Houve um erro ao salvar o log\n" +
                                " Isso pode significar falhas significativas em seu sistema\n " +
                                "por favor entre em contato com o suporte técnico";
            }
        }

        return valida;

    }

    public List<ItemPedido> getHistoricoPedidos(Cliente cliente) {
        return null;
    }

    public Cliente novoCliente () {
        // Returns a blank, unsaved client for the caller to fill in.
        return (new Cliente());
    }

    public Vendedor getById (int id) {

        try {

            // queryForId gives null for an unknown id, the same value returned after a caught
            // error.
            return vendedorDao.queryForId(id);

        } catch (SQLException e) {

            gravaLogDeErros(new Validacao(true, "Erro ao consultar vendedor por id", e));

        } catch (Exception e) {
            gravaLogDeErros(new Validacao(true, "Erro ao consultar vendedor por id", e));

        }

        return null;
    }



}
