/*
 * Saves and reads carteira de cobranca records through an ORMLite DAO taken from the shared
 * database helper when the controller is built. Saving runs the entity's own validacao first and
 * writes only when it reports no error, putting the outcome message in the returned Validacao.
 * Lookups by id hand failures to the inherited error logger and return null, while the active-list
 * query only logs the exception.
 */
package com.jalrolia.controllers;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.CarteiraCobranca;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.Validacao;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class CarteirasCobrancasController extends Controller {
    /**
     * Fetched once per instance at construction; every method here reads and writes through this
     * DAO.
     */
    private Dao<CarteiraCobranca, Integer> carteiraCobrancaDao = DatabaseManager
            .getHelper().getCarteiraCobrancaDao();

    public Validacao gravaCarteirasCobrancas(CarteiraCobranca carteira) {
        // The Validacao from the entity doubles as the result object, so its validation messages
        // come back unchanged when the write is skipped.
        Validacao valida = carteira.validacao();
        try {
            if (!valida.getErro()) {
                // createOrUpdate inserts when no row with the entity's id exists and updates
                // otherwise; the returned status picks which success message is set.
                Dao.CreateOrUpdateStatus status = carteiraCobrancaDao
                        .createOrUpdate(carteira);
                if (status.isCreated()) {
                    valida.setMensagem("Carteira de cobranca inserida com sucesso");
                } else {
                    valida.setMensagem("Carteira de cobranca atualizada com sucesso");
                }
            }
        } catch (SQLException e) {
            // On a database failure the result is marked as an error and carries the exception, so
            // gravaLogDeErros can record it.
            valida.erro = true;
            valida.mensagem = "houve um erro ao gravar Carteira de cobranca.";
            valida.exception = e;
            if (gravaLogDeErros(valida) == false) {
                valida.mensagem = "Houve um erro ao salvar o log\nIsso pode significar falhas significativas em seu sistema\n"
                        + "por favor entre em contato com o suporte técnico";
            }
        }

        return valida;
    }

    public CarteiraCobranca getById(int id) {
        try {

            return carteiraCobrancaDao.queryForId(id);

        } catch (SQLException e) {
            gravaLogDeErros(new Validacao(true,
                    "Erro ao consultar Carteira de cobranca por id", e));
        } catch (Exception e) {
            gravaLogDeErros(new Validacao(true,
                    "Erro ao consultar Carteira de cobranca por id", e));
        }
        return null;
    }

    public List<CarteiraCobranca> getAll() {
        List<CarteiraCobranca> list = null;
        try {
            // Only rows whose isAtivo column is true are returned; if the query fails, list stays
            // null, so callers get null rather than an empty list.
            list = carteiraCobrancaDao.queryForEq("isAtivo", true);
        } catch (SQLException e) {
            DebugUtil.log(e);
        }
        return list;
    }

}
