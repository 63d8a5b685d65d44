/*
 * Supplies the list of consumption types and seeds seven fixed entries, with ids 0 to 6, when the
 * table is found empty. It does not extend Controller, so SQL errors go only to DebugUtil. The
 * caller receives whatever was collected before the failure.
 */
package com.jalrolia.controllers;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.TipoConsumo;
import com.jalrolia.utils.DebugUtil;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TipoConsumoController {

    private Dao<TipoConsumo, Integer> tipoConsumoDao = DatabaseManager.getHelper().getTipoConsumoDao();

    public TipoConsumoController() {

    }

    public List<TipoConsumo> getTiposConsumo() {

        // Starts as an empty list, so a failed first query returns an empty list rather than null.
        List<TipoConsumo> tiposConsumo = new ArrayList<TipoConsumo>();

        try {

            tiposConsumo.addAll(tipoConsumoDao.queryForAll());

            // Popula os tipos padrão quando a tabela está vazia
            if (tiposConsumo.size() == 0) {

                // Each seed row gets an explicit id and description, written in order from 0 to 6.
                tipoConsumoDao.createOrUpdate( new TipoConsumo(0,"Consumo não contribuinte ICMS") );
                tipoConsumoDao.createOrUpdate( new TipoConsumo(1,"Consumo contribuinte ICMS") );
                tipoConsumoDao.createOrUpdate( new TipoConsumo(2,"Revenda") );
                tipoConsumoDao.createOrUpdate( new TipoConsumo(3,"Órgão Público Federal") );
                tipoConsumoDao.createOrUpdate( new TipoConsumo(4,"Órgão Público Estadual") );
                tipoConsumoDao.createOrUpdate( new TipoConsumo(5,"Órgão Público Municipal") );
                tipoConsumoDao.createOrUpdate( new TipoConsumo(6,"Indústria") );

                // Refills the list from a fresh query, so it reflects what the table actually
                // holds after seeding rather than the objects built above.
                tiposConsumo.addAll(tipoConsumoDao.queryForAll());
            }
        }
        catch (SQLException e) {
            DebugUtil.log(e);
        }

        return tiposConsumo;

    }

}
