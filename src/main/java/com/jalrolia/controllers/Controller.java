/*
 * Base class giving controllers static error logging. gravaLogDeErrosUniversais formats a
 * Throwable's message, cause and stack into a text report, writes it to the Android log, stores it
 * as a LogDeErros row and calls its enviarEmail, returning true once these finish and false on
 * SQLException. gravaLogDeErros logs the exception held in a Validacao through DebugUtil.
 */
package com.jalrolia.controllers;

import android.util.Log;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.interfaces.ControllerInterface;
import com.jalrolia.model.LogDeErros;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.Validacao;

import java.sql.SQLException;

public class Controller<T, J> implements ControllerInterface {
	
	
	public static boolean  gravaLogDeErrosUniversais(Throwable erro, String classe) {
		boolean retorno = false;
		try {

			String stack = "";

			StackTraceElement[] trace = erro.getStackTrace();

			for (StackTraceElement e : trace) {

				// Each frame is followed by a blank line in the report.
				stack += e.toString() + "\n\n";

			}

			String detalhes = "Classe: " + classe + "\n\nException.toString():\n"
					+ erro.getMessage() + "\n\nLocalized Message():\n"
					+ erro.getLocalizedMessage() + "\n\nCause:\n"
					+ String.valueOf(erro.getCause()) + "\n" + "StackTrace:\n"
					+ stack;
			Log.e("Log de erros salvos", detalhes);
			LogDeErros e = new LogDeErros("erro Universal", detalhes);

			// A SQLException from this insert skips enviarEmail and leaves retorno false.
			DatabaseManager.getHelper().getlogDeErrosDao().create(e);

			e.enviarEmail();
			retorno = true;
		} catch (SQLException s) {
			
		}
		return retorno;
	}
	
	
	/**
	 * Logs the Validacao's exception and returns true.
	 */
	public static boolean gravaLogDeErros(Validacao valida) {
				
		DebugUtil.log(valida.getException());

		return true;

	}



}
