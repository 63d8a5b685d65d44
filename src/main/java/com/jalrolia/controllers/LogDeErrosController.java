/*
 * Lists LogDeErros rows whose isEnviado flag is false, and on a SQLException only logs it and
 * returns null.
 */
package com.jalrolia.controllers;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.LogDeErros;
import com.jalrolia.utils.DebugUtil;

import java.sql.SQLException;
import java.util.List;

public class LogDeErrosController extends Controller{

	public List<LogDeErros> getAllLogDeErros(){
		
		List<LogDeErros> lista = null;
		try {
			lista = DatabaseManager.getHelper().getlogDeErrosDao().queryForEq("isEnviado", false);
		} catch (SQLException e) {
			DebugUtil.log(e);
		}
		return lista;
	}
	
}
