package com.jalrolia.database;

import android.content.Context;

import com.jalrolia.model.Cliente;
import com.jalrolia.model.Estado;
import com.jalrolia.model.Municipio;
import com.jalrolia.utils.DebugUtil;

import java.sql.SQLException;
import java.util.List;

/**
 * <h2>Database Manager</h2>
 * <p>Responsavel pela integracao entre a aplicacao e o banco de dados SQLite.</p>
 * <p>Este eh um Singleton, portanto deve ser chamada uma vez por ciclo de vida da aplicacao.</p>
 *
 */
public class DatabaseManager {

	static private DatabaseManager instance;
	
	/**
	 * Only the first call creates the instance and keeps its Context. getHelper returns null until
	 * this has run.
	 */
	static public void init(Context ctx) {
		if (null == instance) {
			instance = new DatabaseManager(ctx);
		}
	}
	
	static public DatabaseManager getInstance() {
		return instance;
	}

	private DatabaseManager(Context ctx) {
		helper = new DatabaseHelper(ctx);
	}

	private static DatabaseHelper helper;

	public static DatabaseHelper getHelper() {
		return helper;
	}

	/**
	 * Returns null if the query fails.
	 */
	public static List<Estado> getAllEstado() {
		List<Estado> estados = null;
		try {
			estados = getHelper().getEstadoDao().queryForAll();
		} catch (SQLException e) {
			DebugUtil.log(e);
		}
		return estados;
	}
	
	/**
	 * Uses create, so an existing id is not updated. Failures are logged and passed on to the
	 * caller.
	 */
	public static void setCliente (Cliente c) throws SQLException {
		try {
			getHelper().getClienteDao().create(c);
		} catch (SQLException e) {
			DebugUtil.log(e);
			throw e;
		}
	}

	/**
	 * Like setCliente, SQL errors propagate to the caller.
	 */
	public static void setEstado(Estado estado) throws SQLException{
		getHelper().getEstadoDao().createOrUpdate(estado);
	}
	
	public static void setMunicipio(Municipio municipio) throws SQLException {
		getHelper().getMunicipioDao().createOrUpdate(municipio);
	}
	
}
