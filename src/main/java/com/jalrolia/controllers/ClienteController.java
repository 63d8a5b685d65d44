/*
 * Queries and saves clients (Cliente) with ORMLite, narrowing what a salesperson sees according to
 * flags on the access key from ChaveAcessoController. When the key uses client portfolios, a
 * subquery picks the portfolios linked to the key's salesperson through CarteiraClientesVendedor
 * or owned by them directly, and listings can then be limited to clients in those portfolios;
 * otherwise a plain vendedor_id filter may apply. Listing, name search and the municipality list
 * share this filtering, and listing also honours the municipality held in MunicipioController. The
 * asynchronous name search runs the query on a worker thread and hands the results to the callback
 * on the main looper.
 */
package com.jalrolia.controllers;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.interfaces.QueryCallBack;
import com.jalrolia.model.CarteiraClientes;
import com.jalrolia.model.CarteiraClientesVendedor;
import com.jalrolia.model.ChaveAcesso;
import com.jalrolia.model.Cliente;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.Validacao;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ClienteController extends Controller {
	public static Cliente clienteAtual;
	private Dao<Cliente, Integer> clienteDao = DatabaseManager.getHelper()
			.getClienteDao();
	public static List<Cliente> listaClientes;


    /**
     * Returns the distinct municipio_id values of clients as strings, or null on a database error.
     * Without apenasClientesVendedor every client counts; with it, only clients owned by the key's
     * salesperson or sitting in one of their portfolios.
     */
    public List<String> getMunicipiosId() {
        List<String> list = null;
        try {
            String sql = " select   distinct     c.municipio_id " +
                    " from     cliente c ";

            // The key is read several times below; after the first lookup getChaveAcesso serves it
            // from its static cache.
            ChaveAcessoController cac = new ChaveAcessoController();
            ChaveAcesso chave = cac.getChaveAcesso();

            QueryBuilder<CarteiraClientesVendedor, Integer> carteiraClientesVendedorQb = DatabaseManager
                    .getHelper().getCarteiraClientesVendedorDao()
                    .queryBuilder();

            carteiraClientesVendedorQb.where().eq("vendedor_id",
                    new ChaveAcessoController().getChaveAcesso()
                            .getVendedor().getId());

            QueryBuilder<CarteiraClientes, Integer> carteirasClientesQb = DatabaseManager
                    .getHelper().getCarteiraClientesDao()
                    .queryBuilder();

            // Portfolios are those linked to the salesperson through CarteiraClientesVendedor or
            // whose own vendedor_id is the salesperson; selectColumns turns the link query into an
            // IN subquery.
            carteirasClientesQb
                    .where()
                    .in("id",
                            carteiraClientesVendedorQb
                                    .selectColumns("carteiraClientes_id"))
                    .or().eq("vendedor_id", chave.getVendedor().getId());

            List<CarteiraClientes> carteiras = carteirasClientesQb.query();
            // Joins portfolio ids with commas and no trailing comma for the IN list in the raw
            // SQL; for example ids 3, 7 and 9 give 3,7,9.
            String ids = "";
            for (int i = 0; i < carteiras.size(); i++) {
                ids += carteiras.get(i).getId();
                if (i < carteiras.size() - 1) {
                    ids += ",";
                }
            }
            // The base SQL has no WHERE clause, so the salesperson and portfolio filter is
            // appended only when this flag is set.
            if (chave.getApenasClientesVendedor())  {
                sql += "where c.vendedor_id = " + chave.getVendedor().getId();
                sql += " or ";
                sql += " c.carteiraClientes_id in (" + ids + ")";
            }


            GenericRawResults<String[]> rows = clienteDao.queryRaw(sql);

            // Each raw row holds a single column, the municipality id as text; null rows are
            // skipped.
            List<String[]> result = rows.getResults();

            list = new ArrayList<>();

            for (String[] row : result) {
                if (row != null) {
                    list.add(row[0]);
                }
            }
        } catch (SQLException e) {
            gravaLogDeErros(new Validacao(true, "Erro ao consultar ids de municipios", e));
            list = null;
        }


        return list;
    }
	


	/**
	 * Validates with the CPF check enabled.
	 */
	public Validacao gravaCliente(Cliente cliente) {
		return gravaCliente(cliente, true);
	}

	/**
	 * validarCpf is passed to the entity's validacao so callers can skip the CPF check; the row is
	 * written only when validation reports no error, and createOrUpdate decides between insert and
	 * update by id.
	 */
	public Validacao gravaCliente(Cliente cliente, Boolean validarCpf) {
		Validacao valida = cliente.validacao(validarCpf);
		try {
			if (!valida.getErro()) {
				Dao.CreateOrUpdateStatus status = clienteDao.createOrUpdate(cliente);
				if (status.isCreated()) {
					valida.setMensagem("Cliente inserido com sucesso");
				} else {
					valida.setMensagem("Cliente atualizado com sucesso");
				}
			}
		} catch (SQLException e) {
			DebugUtil.log(e);
			valida.erro = true;
			valida.mensagem = "houve um erro ao gravar Cliente.";
			valida.exception = e;
			if (gravaLogDeErros(valida) == false) {
				valida.mensagem = "Houve um erro ao salvar o log\nIsso pode significar falhas significativas em seu sistema\n"
						+ "por favor entre em contato com o suporte técnico";
			}
		}

		return valida;
	}

    public List<Cliente> getAllClientes() {
        return getAllClientes(0);
    }

    /**
     * A limit of 0 or less means no limit. Only active clients are returned; with portfolios in
     * use and apenasClientesVendedor set, results are restricted to clients whose
     * carteiraClientes_id is in the salesperson's portfolios, while without portfolios that flag
     * filters by vendedor_id. Returns null on a database error.
     */
    public List<Cliente> getAllClientes(int limit) {
		
		try {

            ChaveAcesso chave = new ChaveAcessoController().getChaveAcesso();

            QueryBuilder<Cliente, Integer> queryBuilder = clienteDao.queryBuilder();
            Where<Cliente, Integer> where = queryBuilder.where();

            if (chave.getUsaCarteiraDeClientes())  {
                QueryBuilder<CarteiraClientesVendedor, Integer> carteiraClientesVendedorQb = DatabaseManager
                        .getHelper().getCarteiraClientesVendedorDao()
                        .queryBuilder();

                carteiraClientesVendedorQb.where().eq("vendedor_id",
                        new ChaveAcessoController().getChaveAcesso()
                                .getVendedor().getId());

                QueryBuilder<CarteiraClientes, Integer> carteirasClientesQb = DatabaseManager
                        .getHelper().getCarteiraClientesDao()
                        .queryBuilder();

                carteirasClientesQb
                        .where()
                        .in("id",
                                carteiraClientesVendedorQb
                                        .selectColumns("carteiraClientes_id"))
                        .or().eq("vendedor_id", chave.getVendedor().getId());

                // where.and with arguments combines the clauses already built on this Where into
                // one AND group.
                if (chave.getApenasClientesVendedor()) {
                    where.and(     where.eq("isAtivo", true),
                                    where.in("carteiraClientes_id", carteirasClientesQb.selectColumns("id"))
                            );
                } else {
                    where.eq("isAtivo", true);
                }


            } else {
                where.eq("isAtivo", true);
                // Without portfolios the salesperson filter is applied directly to the client's
                // vendedor_id.
                if (chave.getApenasClientesVendedor()) {
                    where.and().eq("vendedor_id", chave.getVendedor().getId());
                }
            }

            // A nonzero MUNICIPIO_ATUAL further limits results to that municipality; 0 means no
            // municipality filter.
            if (MunicipioController.MUNICIPIO_ATUAL != 0) {
                where.and().eq("municipio_id", MunicipioController.MUNICIPIO_ATUAL);
            }

            if (limit > 0) {
                queryBuilder.limit((long) limit);
            }

            // prepare() turns the built where clause and limit into one statement for the query.
            return clienteDao.query(queryBuilder.prepare());

		} catch (SQLException e) {
			DebugUtil.log(e);
		}

		return null;
	}

	/**
	 * Runs the synchronous search on a new thread and posts an empty message to a Handler on the
	 * main looper, so callback receives the list on the UI thread. The list is filled before the
	 * message is sent, and a null search result reaches the callback as an empty list.
	 */
	public void getClientesByNames(final String query, final QueryCallBack<Cliente> callback) {
        final List<Cliente> clientes = new ArrayList<Cliente>();
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                callback.onQueryCallBack(clientes);
            }
        };

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                List<Cliente> resultado = getClientesByNames(query);
                if (resultado != null) {
                    clientes.addAll(resultado);
                }
                handler.sendEmptyMessage(0);
            }
        });
        t.start();
    }

    /**
     * True when every character is an ASCII digit; an empty string also counts as numeric because
     * the loop never runs.
     */
    private boolean isNumerico(String str) {
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }

        return true;
    }

	/**
	 * Searches active clients whose nome or nomeFantasia contains query, ordered by nome; numeric
	 * input can also match idErp. Errors are logged and null is returned.
	 */
	public List<Cliente> getClientesByNames(String query) {
		try {

            // -999 means the query is not a number
            int numerico = -999;
            // Digits-only input is parsed so it can also match idErp; an empty string or a value
            // beyond int range fails parseInt and keeps -999. For example "00042" becomes 42,
            // while "12a" keeps -999.
            if (isNumerico(query)) {
                try {
                    numerico = Integer.parseInt(query);
                } catch (NumberFormatException e) {
                    DebugUtil.log(e);
                }
            }

            ChaveAcesso chave = new ChaveAcessoController().getChaveAcesso();

            QueryBuilder<Cliente, Integer> queryBuilder = clienteDao
                    .queryBuilder();

            Where<Cliente, Integer> where = queryBuilder.where();
            if (chave.getUsaCarteiraDeClientes()) {
                QueryBuilder<CarteiraClientesVendedor, Integer> carteiraClientesVendedorQb = DatabaseManager
                        .getHelper().getCarteiraClientesVendedorDao()
                        .queryBuilder();

                carteiraClientesVendedorQb.where().eq("vendedor_id",
                        new ChaveAcessoController().getChaveAcesso()
                                .getVendedor().getId());

                QueryBuilder<CarteiraClientes, Integer> carteirasClientesQb = DatabaseManager
                        .getHelper().getCarteiraClientesDao()
                        .queryBuilder();

                carteirasClientesQb
                        .where()
                        .in("id",
                                carteiraClientesVendedorQb
                                        .selectColumns("carteiraClientes_id"))
                        .or().eq("vendedor_id", chave.getVendedor().getId());
                // In this branch cnpjCpf is also compared with LIKE against the raw query and
                // idErp against numerico, and matches must lie in the salesperson's portfolios.
                if (chave.getApenasClientesVendedor()) {
                    where.and(
                            where.or(where.like("nome", "%" + query + "%"), where.like("nomeFantasia", "%" + query + "%"),
                                    where.like("cnpjCpf", query), where.eq("idErp", numerico)),
                            where.eq("isAtivo", true),
                            where.in("carteiraClientes_id",
                                    carteirasClientesQb.selectColumns("id")));
                } else {
                    // numerico is 0 or more only when the query parsed as a number, so the idErp
                    // clause is added just then.
                    if (numerico >= 0) {
                        where.and(
                                where.or(where.like("nome", "%" + query + "%"), where.like("nomeFantasia", "%" + query + "%"),
                                        where.eq("idErp", numerico)),
                                where.eq("isAtivo", true));
                    } else {
                        where.and(
                                where.or(where.like("nome", "%" + query + "%"), where.like("nomeFantasia", "%" + query + "%")),
                                where.eq("isAtivo", true));
                    }

                }
			} else {
                if (numerico >= 0) {
                    where.and(
                            where.or(where.like("nome", "%" + query + "%"), where.like("nomeFantasia", "%" + query + "%"),
                                    where.eq("idErp", numerico)),
                            where.eq("isAtivo", true));
                } else {
                    where.and(
                            where.or(where.like("nome", "%" + query + "%"), where.like("nomeFantasia", "%" + query + "%")),
                            where.eq("isAtivo", true));
                }


                // Without portfolios the flag restricts matches to clients whose vendedor_id is
                // the key's salesperson.
                if (chave.getApenasClientesVendedor()) {
                    where.and().eq("vendedor_id", chave.getVendedor().getId());
                }

			}
			// Ascending order by nome applies to every branch above.
			queryBuilder.orderBy("nome", true);
			return clienteDao.query(queryBuilder.prepare());

		} catch (SQLException e) {
			gravaLogDeErros(new Validacao(true,
					"Erro ao consultar cliente por nome", e));
		} catch (Exception e) {
			gravaLogDeErros(new Validacao(true,
					"Erro ao consultar cliente por nome", e));
		}
		return null;
	}

	/**
	 * Finds other clients with the given cnpjCpf, excluding the client with the given id; LIKE
	 * without wildcards compares the whole value, though % or _ inside query act as patterns.
	 */
	public List<Cliente> getClientesByCpfCnpjDuplicated(String query, Integer id) {
		try {
			QueryBuilder<Cliente, Integer> queryBuilder = clienteDao
					.queryBuilder();

			queryBuilder.where().like("cnpjCpf", query).and()
					.ne("id", id);

			return clienteDao.query(queryBuilder.prepare());

		} catch (SQLException e) {
			gravaLogDeErros(new Validacao(true,
					"Erro ao consultar cliente por cnpjCpf", e));
		} catch (Exception e) {
			gravaLogDeErros(new Validacao(true,
					"Erro ao consultar cliente por cnpjCpf", e));
		}
		return null;
	}

	public Cliente getClienteById(int id) {
		try {
			return clienteDao.queryForId(id);
		} catch (SQLException e) {
			gravaLogDeErros(new Validacao(true,
					"Erro ao consultar cliente por id", e));
		} catch (Exception e) {
			gravaLogDeErros(new Validacao(true,
					"Erro ao consultar cliente por id", e));
		}
		return null;
	}

	/**
	 * Looks up by the idWebService column and returns the first match, or null when there is none
	 * or on error.
	 */
	public Cliente getClienteByidWebService(Integer codigo) {
		try {
			QueryBuilder<Cliente, Integer> queryBuilder = clienteDao
					.queryBuilder();
			queryBuilder.where().eq("idWebService", codigo);

			List<Cliente> lista = clienteDao.query(queryBuilder.prepare());

			return lista.size() == 0 ? null : lista.get(0);
		} catch (SQLException e) {
			gravaLogDeErros(new Validacao(true,
					"Erro ao consultar cliente por id do WebService", e));
		} catch (Exception e) {
			gravaLogDeErros(new Validacao(true,
					"Erro ao consultar cliente por id do WebService", e));
		}
		return null;
	}

	/**
	 * Returns clients whose alterado column equals 1, or null on error.
	 */
	public List<Cliente> getClientePendentes() {
		try {
			QueryBuilder<Cliente, Integer> queryBuilder = clienteDao
					.queryBuilder();
			queryBuilder.where().eq("alterado", 1);

			return clienteDao.query(queryBuilder.prepare());

		} catch (SQLException e) {
			gravaLogDeErros(new Validacao(true,
					"Erro ao consultar cliente Pendentes", e));
		} catch (Exception e) {
			gravaLogDeErros(new Validacao(true,
					"Erro ao consultar cliente Pendentes", e));
		}
		return null;
	}

}
