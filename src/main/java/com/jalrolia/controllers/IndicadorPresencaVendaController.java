/*
 * Supplies the list of IndicadorPresencaVenda options, seeding the table with six entries, ids 1
 * to 6, the first time it is read empty. Unlike most controllers here it does not extend
 * Controller, so errors go only to DebugUtil.log.
 */
package com.jalrolia.controllers;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.IndicadorPresencaVenda;
import com.jalrolia.utils.DebugUtil;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class IndicadorPresencaVendaController {

    private Dao<IndicadorPresencaVenda, Integer> indicadorPresencaVendaDao = DatabaseManager.getHelper().getIndicadorPresencaVendaDao();

    public List<IndicadorPresencaVenda> getIndicadoresPresencaVenda() {
        // The result is never null. On a SQLException the list holds whatever had been loaded so
        // far, which may be nothing.
        List<IndicadorPresencaVenda> indicadoresPresencaVenda = new ArrayList<IndicadorPresencaVenda>();
        try {

            indicadoresPresencaVenda.addAll(indicadorPresencaVendaDao.queryForAll());
            
            // Seeding happens only when the table is empty. A table with any rows, even fewer than
            // six, is returned as is.
            if(indicadoresPresencaVenda.size() == 0){
	            // Tabela vazia: cria os indicadores padrão
	            indicadorPresencaVendaDao.createOrUpdate(new IndicadorPresencaVenda(1, "Não se aplica ( por exemplo, para nota complementar ou ajuste )"));
	            indicadorPresencaVendaDao.createOrUpdate(new IndicadorPresencaVenda(2, "Operação Presencial"));
	            indicadorPresencaVendaDao.createOrUpdate(new IndicadorPresencaVenda(3, "Operação não presencial, pela Internet"));
	            indicadorPresencaVendaDao.createOrUpdate(new IndicadorPresencaVenda(4, "Operação não presencial, Teleatendimento"));
	            indicadorPresencaVendaDao.createOrUpdate(new IndicadorPresencaVenda(5, "NFC-e em operação com entrega domicílio"));
	            indicadorPresencaVendaDao.createOrUpdate(new IndicadorPresencaVenda(6, "Operação não presencial, outros"));
	            // Reloads from the table after seeding, so the result reflects the stored rows
	            // rather than the objects built above.
	            indicadoresPresencaVenda.addAll(indicadorPresencaVendaDao.queryForAll());
	        }

        } catch (SQLException e) {
            DebugUtil.log(e);
        }

        return indicadoresPresencaVenda;
    }

}
