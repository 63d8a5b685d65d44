/*
 * Stores and queries orders (Pedido) and their items (ItemPedido) through ORMLite DAOs on the
 * local database. It also keeps one in-progress order in static fields, which is saved as JSON and
 * reloaded, and checks an order online against a remote service. Writes go through gravaPedido,
 * which saves the order and rebuilds its item rows in one transaction. The list queries log a SQL
 * error and return null; their asynchronous versions run the same query on a new thread and hand
 * the result to a QueryCallBack on the main looper. Online checks report to the caller's Handler
 * with message 0 for success and 1 for failure.
 */
package com.jalrolia.controllers;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.jalrolia.database.DatabaseManager;
import com.jalrolia.interfaces.QueryCallBack;
import com.jalrolia.model.ChaveAcesso;
import com.jalrolia.model.Cliente;
import com.jalrolia.model.ItemPedido;
import com.jalrolia.model.Pedido;
import com.jalrolia.model.PedidoAtual;
import com.jalrolia.model.Preco;
import com.jalrolia.model.Produto;
import com.jalrolia.model.vo.ItemImposto;
import com.jalrolia.model.vo.WSResult;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.GenericUtils;
import com.jalrolia.utils.ItemPedidoComparator;
import com.jalrolia.utils.RetrofitFactory;
import com.jalrolia.utils.Validacao;
import com.jalrolia.web.HttpService;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;

/**
 * Every database error is written through gravaLogDeErros, inherited from Controller, which
 * returns false when the log itself cannot be saved.
 */
public class PedidoController extends Controller {
	/**
	 * DAOs are taken from the shared DatabaseManager helper when the controller is built, so a
	 * PedidoController must only be created after that helper is ready.
	 */
	private Dao<Pedido, Integer> pedidoDao;
	private Dao<ItemPedido, Integer> itemPedidoDao;
	/**
	 * Shared by every screen and controller instance: carregaPedidoAtual replaces it and
	 * gravaEstadoAtual saves whatever it holds at call time.
	 */
	public static Pedido pedidoAtual;

	public static ItemPedido itemAtual;
    public static Boolean editandoItem = false;
    public static View selectedClienteView;
    public static View selectedCondPagView;

	public PedidoController() {
		pedidoDao = DatabaseManager.getHelper().getPedidoDao();
		itemPedidoDao = DatabaseManager.getHelper().getItemPedidoDao();
		novoPedido();
	}

	/**
	 * Deletes only the order row through the DAO. It returns true when no SQLException was thrown;
	 * a failure is logged through DebugUtil and yields false.
	 */
	public Boolean deletarPedido(Pedido pedido) {
		Boolean status = false;
		try {
			pedidoDao.delete(pedido);
			status = true;
		} catch (SQLException e) {
			DebugUtil.log(e);
		}
		return status;
	}
	
	/**
	 * Removes every ItemPedido row whose pedido_id equals the order's id. It is called inside
	 * gravaPedido's transaction, so a failure there rolls back the order write too.
	 */
	private void deletaItens(final Pedido pedido) throws SQLException {
		Dao<ItemPedido, Integer> itemPedioDao = DatabaseManager.getHelper()
				.getItemPedidoDao();
		DeleteBuilder<ItemPedido, Integer> delete = itemPedioDao
				.deleteBuilder();
		delete.where().eq("pedido_id", pedido.getId());
		itemPedioDao.delete(delete.prepare());
	}

	/**
	 * Marks the order as sent, clears its message and writes it with createOrUpdate. On either
	 * exception path the error and exception go into the returned Validacao and into the error
	 * log. If that log cannot be saved, the message is replaced by the support warning.
	 */
	public Validacao setPedidoEnviado(Pedido pedido) {
		Validacao valida = new Validacao();
		try {
			pedido.setEnviado(true);
			pedido.setMensagem(null);
			DatabaseManager.getHelper().getPedidoDao().createOrUpdate(pedido);			
			valida.setErro(false);
			valida.setMensagem("Pedido atualizado com sucesso");
		} catch (SQLException e) {
			Log.e("setar pedido enviado", e.getMessage());
			valida.setErro(true);
			valida.setMensagem("houve um erro de sql ao setar pedido enviado.");
			valida.setException(e);
			if (!gravaLogDeErros(valida)) {
				valida.setMensagem("Houve um erro ao salvar o log\n"
						+ "Isso pode significar falhas significativas em seu sistema\n"
						+ "por favor entre em contato com o suporte técnico");
			}			
		} catch (Exception e) {
			Log.e("Erro ao Gravar Pedido", e.getMessage());
			valida.setErro(true);
			valida.setMensagem("houve um erro ao gravar Pedido.");
			valida.setException(e);
			if (!gravaLogDeErros(valida)) {
				valida.setMensagem("Houve um erro ao salvar o log\n"
						+ "Isso pode significar falhas significativas em seu sistema\n"
						+ "por favor entre em contato com o suporte técnico");
			}
		}
		return valida;
	}
	
	/**
	 * Restores pedidoAtual from the row with id 1 of the PedidoAtual table. If no such row exists,
	 * pedidoAtual keeps whatever it already held. A bad JSON, a SQL error or any other exception
	 * replaces it with an empty Pedido and logs the error.
	 */
	public static void carregaPedidoAtual() {
		Dao<PedidoAtual, Integer> pedidoAtualDao = DatabaseManager.getHelper().getPedidoAtualDao();
		Gson gs = new GsonBuilder().create();
		String json = "";
		try {
			PedidoAtual pa =pedidoAtualDao.queryForId(1);;
			if (pa != null){
				json = pa.getJson();
	            pedidoAtual = gs.fromJson(json, Pedido.class);
	            // Points each restored item's pedido field at the restored order, so later code
	            // such as calcularImpostos can reach the client through the item. If getItens
	            // returns null, the exception falls to the last catch and an empty Pedido is used.
	            for (int i = 0; i < pedidoAtual.getItens().size(); i++){
	            	((List<ItemPedido>) pedidoAtual.getItens()).get(i).setPedido(pedidoAtual);
	            }
			}
        } catch (JsonSyntaxException e){
            DebugUtil.log(e);
            pedidoAtual = new Pedido();
            gravaLogDeErros(new Validacao(true, "Erro ao deserializar json de pedidoAtual\nJson:" + json, e));
        }
        catch (SQLException e) {
        	DebugUtil.log(e);
        	pedidoAtual = new Pedido();
        	gravaLogDeErros(new Validacao(true, "Erro ao de sql ao buscar pedidoAtual", e));			
		}catch (Exception e) {
        	pedidoAtual = new Pedido();
			gravaLogDeErros(new Validacao(true, "Erro ao de sql ao buscar pedidoAtual", e));
		}
	}
	
	public static Validacao gravaEstadoAtual() {
		PedidoAtual pedido = new PedidoAtual();
		Gson gs = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        pedido.setJson(gs.toJson(pedidoAtual));
		Validacao valida = pedido.validacao();
		Dao<PedidoAtual, Integer> pedidoAtualDao = DatabaseManager.getHelper().getPedidoAtualDao();
		try {
			pedidoAtualDao.createOrUpdate(pedido);
		} catch (SQLException e) {
			Log.e("Gravar PedidoAtual", e.getMessage());
			valida.setErro(true);
			valida.setMensagem("houve um erro de sql ao gravar PedidoAtual.");
			valida.setException(e);
			if (!gravaLogDeErros(valida)) {
				valida.setMensagem("Houve um erro ao salvar o log\n"
						+ " Isso pode significar falhas significativas em seu sistema\n"
						+ " por favor entre em contato com o suporte t\ufffdcnico");
			}
			DebugUtil.log(e);
		} catch (Exception e) {
			Log.e("Gravar PedidoAtual", e.getMessage());
			valida.setErro(true);
			valida.setMensagem("houve um erro de sql ao gravar PedidoAtual.");
			valida.setException(e);
			if (!gravaLogDeErros(valida)) {
				valida.setMensagem("Houve um erro ao salvar o log\n"
						+ " Isso pode significar falhas significativas em seu sistema\n"
						+ " por favor entre em contato com o suporte t\ufffdcnico");
			}
		}
		return valida;
	}
	
	
    /**
     * Saves the order as not sent.
     */
    public Validacao gravaPedido(final Pedido pedido) {
    	return gravaPedido(pedido, false);
    }
	/**
	 * Fills in the seller from the current access key when the order has none, then validates.
	 * Only when validation has no error are the order and all its items written in one
	 * transaction; otherwise the Validacao is returned unchanged and nothing is stored.
	 */
	public Validacao gravaPedido(final Pedido pedido, final boolean enviado) {
		if (pedido.getVendedor() == null){
			pedido.setVendedor(new ChaveAcessoController().getChaveAcesso().getVendedor());
		}
		final Validacao valida = pedido.validacao();
		try {
			if (!valida.getErro()) {				
				TransactionManager.callInTransaction(DatabaseManager.getHelper().getConnectionSource(),
						new Callable<Void>() {
							@Override
							public Void call() throws SQLException {
								pedido.setEnviado(enviado);
								// The create-or-update status of the order row decides below
								// whether the message says inserted or updated.
								Dao.CreateOrUpdateStatus status = DatabaseManager.getHelper().getPedidoDao().createOrUpdate(pedido);
								// The cast requires getItens to hold an ArrayList at this point.
								ArrayList<ItemPedido> itens = (ArrayList<ItemPedido>) pedido.getItens();
								// items are removed and inserted again so the stored list matches the order
								deletaItens(pedido);
								for (ItemPedido item : itens) {									
									item.setPedido(pedido);
									// An item takes its price table from the product's base price
									// only when both exist; otherwise the item keeps the price
									// table it already had.
									Preco preco = item.getProduto().getPrecoBase();
									if (preco != null && preco.getTabelaPreco() != null){
										item.setTabelaPreco(preco.getTabelaPreco());
									}
									itemPedidoDao.createOrUpdate(item);
								}
								if (status.isCreated()) {
									valida.setMensagem("Pedido inserido com sucesso");
								} else {
									valida.setMensagem("Pedido atualizado com sucesso");
								}
								return null;
							}
						});
			}
		} catch (SQLException e) {
            DebugUtil.log(e);
			valida.setErro(true);
			valida.setMensagem("houve um erro de sql ao gravar Pedido.");
			valida.setException(e);
			if (!gravaLogDeErros(valida)) {
				valida.setMensagem("Houve um erro ao salvar o log\n"
						+ " Isso pode significar falhas significativas em seu sistema\n"
						+ " por favor entre em contato com o suporte técnico");
			}			
		} catch (Exception e) {
			Log.e("Erro ao Gravar Pedido", e.getMessage());
			valida.setErro(true);
			valida.setMensagem("houve um erro ao gravar Pedido.");
			valida.setException(e);
			if (!gravaLogDeErros(valida)) {
				valida.setMensagem("Houve um erro ao salvar o log\n"
						+ " Isso pode significar falhas significativas em seu sistema\n"
						+ " por favor entre em contato com o suporte técnico");
			}
		}
		return valida;
	}

	public static Pedido novoPedido() {
		return new Pedido();
	}

	/**
	 * Returns null both when no order has this id and when the query fails.
	 */
	public Pedido getPedidoById(final int id) {
		Pedido pedido = null;
		try {
			pedido = pedidoDao.queryForId(id);
		} catch (SQLException e) {
            gravaLogDeErros(new Validacao(true, "Erro ao consultar pedidos", e));
		}
		return pedido;
	}

	/**
	 * Looks up by the id assigned by the web service. When several rows match, the first one
	 * returned is used, and null is returned when none match or on error.
	 */
	public Pedido getPedidoByIdWebService(final Integer id) {
		Pedido pedido = null;
		try {
			List<Pedido> pedidos = pedidoDao.queryForEq("idWebService", id);
			if (pedidos.size() > 0) {
				pedido = pedidos.get(0);
			}
		} catch (SQLException e) {
            gravaLogDeErros(new Validacao(true, "Erro ao consultar pedidos", e));
		}
		return pedido;
	}

	/**
	 * Collects up to 50 distinct product ids from all items of this client's orders, then loads
	 * those products with an IN query. Raw rows come back as strings, with ss[0] as the produto_id
	 * column. On SQL error the result is null.
	 */
	public List<Produto> getHistoricoItensPedidos(Cliente cliente) {
		List<Produto> produtos = null;
		try {
			String sql = "  select \t\t\t\t\t\t"+
						 "      distinct\t\t\t\t"+
					     "      i.[produto_id]\t\t\t"+
						 "from\t\t\t\t\t\t\t"+
						 "   [pedido] p\t\t\t\t"+
						 "inner join [itempedido] i on i.[pedido_id] = p.[id]\t"+
						 "where\t\t\t\t\t\t\t\t\t\t\t\t\t"+
						 "    p.[cliente_id] = " + cliente.getId()+" limit 50";

			GenericRawResults<String[]> rows = itemPedidoDao.queryRaw(sql);
			List<String[]> result = rows.getResults();
			List<String> ids = new ArrayList<String>();
			for (String[] ss : result) {
				ids.add(ss[0]);
			}
			Dao<Produto, Integer> produtoDao = DatabaseManager.getHelper().getProdutoDao();
			QueryBuilder<Produto, Integer> queryProdutos = produtoDao.queryBuilder();
			queryProdutos.where().in("id", ids);

			produtos = produtoDao.query(queryProdutos.prepare());

		} catch (SQLException e) {
            gravaLogDeErros(new Validacao(true, "Erro ao consultar pedidos por cliente", e));
		}

		return produtos;
	}

	/**
	 * Ranks the client's products by how many item rows they appear in and returns up to 50 of
	 * them. The second query has no ordering, so the returned products come in database order, not
	 * by count.
	 */
	public List<Produto> getProdutosFrequentes(Cliente cliente, String query) {
		List<Produto> produtos = null;
		try {

			// The search text is split on '%' into separate terms. String.split always yields at
			// least one element, so an empty or null query gives one empty term.
			String[] queries = (query == null ? "" : query).split("%");
			String sql = "  select \t\t\t\t\t\t"+
						 "      i.[produto_id],\t\t\t"+
                         "      count(i.[produto_id])\t"+
						 "from\t\t\t\t\t\t\t"+
						 "   [pedido] p\t\t\t\t"+
                         "    inner join [itempedido] i on i.[pedido_id] = p.[id]\t"+
						 "inner join [produto] pro on pro.[id] = i.[produto_id]\t"+
						 "       where\t\t\t\t\t\t\t\t\t\t\t\t\t"+
						 "    p.[cliente_id] = "+cliente.getId();
						 // the placeholder is replaced by the description filters joined with "or"
						 if (queries.length > 0){
							 sql +=" and (?)";
						 }
						 String queryDesc = "";
						 for (int i = 0; i < queries.length; i++){
							// Each term becomes a LIKE with single quotes doubled. For example,
							// "parafuso%porca" gives "pro.descricao like '%parafuso%' or
							// pro.descricao like '%porca%'", and an empty term gives like '%%'.
							queryDesc += "  pro.descricao like '%"+queries[i].trim().replace("'", "''")+"%'";
							if (i < queries.length - 1) queryDesc += " or ";
						 }
						 if (queries.length > 0){
							 // Runs before the later clauses are appended, so the only '?' in sql
							 // at this point is the placeholder added above.
							 sql = sql.replace("?", queryDesc);
						 }
						 // With the key's sales-only history flag set, only orders of tipo 2
						 // count.
						 if (new ChaveAcessoController().getChaveAcesso().getHistoricoApenasVendas()){
							 sql += " and p.[tipo] = 2";
						 }
						 sql +=" group by i.[produto_id]\t\t" +
						        " order by 2 desc\t\t\t\t\t" +
						        " limit 50\t\t\t\t\t\t";
			GenericRawResults<String[]> rows = itemPedidoDao.queryRaw(sql);
			List<String[]> result = rows.getResults();
			List<String> ids = new ArrayList<String>();
			for (String[] ss : result) {
				ids.add(ss[0]);
			}
			Dao<Produto, Integer> produtoDao = DatabaseManager.getHelper().getProdutoDao();
			QueryBuilder<Produto, Integer> queryProdutos = produtoDao.queryBuilder();
			queryProdutos.where().in("id", ids);

			produtos = produtoDao.query(queryProdutos.prepare());

		} catch (SQLException e) {
            gravaLogDeErros(new Validacao(true, "Erro ao consultar pedidos por cliente", e));
		}

		return produtos;
	}

	/**
	 * Sums this product's quantity over the items of orders not yet sent. The first row's value is
	 * returned. If parsing fails, as it may when no rows match and the sum is empty, the result is
	 * 0.0. A SQL error is logged and also gives 0.0.
	 */
	public Double estoqueUtilizado(Produto produto) {
		try {
			String sql = "  select \t\t\t\t\t\t"+
						 "          sum(i.[quantidade])\t\t\t\t\t"+
						 "from\t\t\t\t\t\t\t"+
						 "   \t   [ItemPedido] i\t\t\t\t"+
						 "  inner join [pedido] p on i.[pedido_id] = p.[id]\t"+
						 "  where\t\t\t\t\t\t\t\t\t\t\t\t\t"+
						 "    i.[produto_id] = " + produto.getId() +
						 "  and p.enviado = 0";

			GenericRawResults<String[]> rows = itemPedidoDao.queryRaw(sql);
			List<String[]> result = rows.getResults();
			for (String[] ss : result) {
				return Double.parseDouble(ss[0]);
			}
		} catch (SQLException e) {
            gravaLogDeErros(new Validacao(true, "Erro ao consultar pedidos por cliente", e));
		} catch (Exception e) {
			return 0.0;
		}
		return 0.0;
	}
	
	/**
	 * A limit of 0 turns paging off, so every matching order is returned.
	 */
	public List<Pedido> getPedidos(Boolean enviado) {
		return getPedidos(0, 0, enviado);
	}

	/**
	 * Returns orders with the given sent flag that are not cancelled, highest id first. The page
	 * argument is passed straight to offset, so it counts rows, not pages. For example, limit 20
	 * and page 40 skip 40 rows and return rows 41 to 60.
	 */
	public List<Pedido> getPedidos(long limit, long page, Boolean enviado) {
		List<Pedido> pedidos = null;
		try {
			QueryBuilder<Pedido, Integer> query = pedidoDao.queryBuilder();
			query.where().eq("enviado", enviado).and().eq("isCancelado", false);
			query.orderBy("id", false);
			if (limit > 0 ){
				query.limit(limit);
				query.offset(page);
			}
			pedidos = pedidoDao.query(query.prepare());
		} catch (SQLException e) {
            gravaLogDeErros(new Validacao(true, "Erro ao consultar pedidos", e));
		}
		return pedidos;
	}
	
	/**
	 * The query runs on a new thread and the callback runs on the main looper. The list is filled
	 * before the message is sent, so it is complete when handleMessage reads it. If the
	 * synchronous query returns null after a SQL error, the callback gets an empty list.
	 */
	public void getPedidos(Date start, Date end, Long limit,  long page, final QueryCallBack<Pedido> callBack) {
		final List<Pedido> pedidos = new ArrayList<Pedido>();
		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				callBack.onQueryCallBack(pedidos);
			}
		};

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				List<Pedido> resultado = getPedidos(start, end, limit, page);
				if (resultado != null) {
					pedidos.addAll(resultado);
				}
				handler.sendEmptyMessage(0);
			}
		});
		thread.start();
	}
	/**
	 * Same threading as the paged variant above, without paging.
	 */
	public void getPedidos(Date start, Date end, final QueryCallBack<Pedido> callBack) {
		final List<Pedido> pedidos = new ArrayList<Pedido>();
		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				callBack.onQueryCallBack(pedidos);
			}
		};

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				List<Pedido> resultado = getPedidos(start, end);
				if (resultado != null) {
					pedidos.addAll(resultado);
				}
				handler.sendEmptyMessage(0);
			}
		});
		thread.start();
	}

	/**
	 * Orders not cancelled whose data lies between start and end; SQL BETWEEN includes both ends.
	 * Highest id comes first.
	 */
	public List<Pedido> getPedidos(Date start, Date end) {
		List<Pedido> pedidos = null;
		try {
			QueryBuilder<Pedido, Integer> query = pedidoDao.queryBuilder();
			query.where().eq("isCancelado", false).and().between("data", start, end);
			query.orderBy("id", false);
			pedidos = pedidoDao.query(query.prepare());
		} catch (SQLException e) {
            gravaLogDeErros(new Validacao(true, "Erro ao consultar pedidos", e));
		}
		return pedidos;
	}
	/**
	 * Same filter as above, with limit and row offset applied only when limit is greater than 0.
	 */
	public List<Pedido> getPedidos(Date start, Date end, long limit,  long page) {
		List<Pedido> pedidos = null;
		try {
			QueryBuilder<Pedido, Integer> query = pedidoDao.queryBuilder();
			query.where().eq("isCancelado", false).and().between("data", start, end);
			if (limit > 0 ){
				query.limit(limit);
				query.offset(page);
			}
			query.orderBy("id", false);
			pedidos = pedidoDao.query(query.prepare());
		} catch (SQLException e) {
            gravaLogDeErros(new Validacao(true, "Erro ao consultar pedidos", e));
		}
		return pedidos;
	}
	
	/**
	 * Asynchronous form of getPedidos(limit, page, enviado). Note the different argument order,
	 * with enviado first here.
	 */
	public void getPedidos(final Boolean enviado, final long limit, final long page, final QueryCallBack<Pedido> callBack) {
		final List<Pedido> pedidos = new ArrayList<Pedido>();
		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				callBack.onQueryCallBack(pedidos);
			}
		};

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				List<Pedido> resultado = getPedidos(limit, page, enviado);
				if (resultado != null) {
					pedidos.addAll(resultado);
				}
				handler.sendEmptyMessage(0);
			}
		});
		thread.start();
	}
	/**
	 * Asynchronous form of getDavs(limit, page), delivering an empty list if that query returns
	 * null.
	 */
	public void getDavs(final long limit, final long page, final QueryCallBack<Pedido> callBack) {
		final List<Pedido> pedidos = new ArrayList<Pedido>();
		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				callBack.onQueryCallBack(pedidos);
			}
		};

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				List<Pedido> resultado = getDavs(limit, page);
				if (resultado != null) {
					pedidos.addAll(resultado);
				}
				handler.sendEmptyMessage(0);
			}
		});
		thread.start();
	}

	/**
	 * Quotes and pre-sales that are not cancelled and belong to the seller of the current access
	 * key. The key is looked up on every call.
	 */
	public List<Pedido> getDavs(long limit, long page) {
		List<Pedido> pedidos = null;
		try {
			QueryBuilder<Pedido, Integer> query = pedidoDao.queryBuilder();
			query.where().in("tipo", Pedido.TIPO_ORCAMENTO, Pedido.TIPO_PRE_VENDA)
							.and().eq("isCancelado", false)
							.and().eq("vendedor_id", new ChaveAcessoController().getChaveAcesso().getVendedor().getId());
			query.orderBy("id", false);
			if (limit > 0 ){
				query.limit(limit);
				query.offset(page);
			}
			pedidos = pedidoDao.query(query.prepare());
		} catch (SQLException e) {
            gravaLogDeErros(new Validacao(true, "Erro ao consultar pedidos", e));
		}
		return pedidos;
	}

	/**
	 * Asynchronous form of getPedidosDia; the callback runs on the main looper.
	 */
	public void getPedidosDia(final long limit, final long page, final QueryCallBack<Pedido> callBack) {
		final List<Pedido> pedidos = new ArrayList<Pedido>();
		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				callBack.onQueryCallBack(pedidos);
			}
		};

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				List<Pedido> resultado = getPedidosDia(limit, page);
				if (resultado != null) {
					pedidos.addAll(resultado);
				}
				handler.sendEmptyMessage(0);
			}
		});
		thread.start();

	}

	/**
	 * Today's orders for the key's seller: data runs from midnight of the current day, via
	 * getDateWithoutTime, up to the moment of the call.
	 */
	public List<Pedido> getPedidosDia(long limit, long page) {
		List<Pedido> pedidos = null;
		try {
			QueryBuilder<Pedido, Integer> query = pedidoDao.queryBuilder();
			query.where().eq("isCancelado", false)
					.and().eq("vendedor_id", new ChaveAcessoController().getChaveAcesso().getVendedor().getId())
					.and().between("data", GenericUtils.getDateWithoutTime(Calendar.getInstance().getTime()), Calendar.getInstance().getTime());
			query.orderBy("id", false);
			if (limit > 0 ){
				query.limit(limit);
				query.offset(page);
			}
			pedidos = pedidoDao.query(query.prepare());
		} catch (SQLException e) {
            gravaLogDeErros(new Validacao(true, "Erro ao consultar pedidos", e));
		}
		return pedidos;
	}

	/**
	 * Joins items to orders of this client and keeps items of the given product. The limit and
	 * ordering are set on the joined order query, and the items are then sorted in memory with
	 * ItemPedidoComparator.
	 */
	public List<ItemPedido> getHistoricoItensCliente(Cliente cliente,
			Produto produto) {
		List<ItemPedido> pedidos = null;
		try {
			QueryBuilder<ItemPedido, Integer> query = itemPedidoDao
					.queryBuilder();

			QueryBuilder<Pedido, Integer> querypedido = pedidoDao
					.queryBuilder();
			querypedido.where().eq("cliente_id", cliente.getId());
			querypedido.limit(20);
			querypedido.orderBy("data", false);

			query.join(querypedido).where().eq("produto_id", produto.getId());
			PreparedQuery<ItemPedido> prepared = query.prepare();
			pedidos = itemPedidoDao.query(prepared);
			Collections.sort(pedidos, new ItemPedidoComparator());

		} catch (SQLException e) {
            gravaLogDeErros(new Validacao(true, "Erro ao consultar Historico de Itens por Cliente", e));
		}
		return pedidos;
	}

	/**
	 * Same join as the per-client history but over orders of every client.
	 */
	public List<ItemPedido> getHistoricoIten(Produto produto) {
		List<ItemPedido> pedidos = null;
		try {
			QueryBuilder<ItemPedido, Integer> query = itemPedidoDao
					.queryBuilder();

			QueryBuilder<Pedido, Integer> querypedido = pedidoDao
					.queryBuilder();
			querypedido.limit(20);
			querypedido.orderBy("data", false);

			query.join(querypedido).where().eq("produto_id", produto.getId());
			PreparedQuery<ItemPedido> prepared = query.prepare();
			pedidos = itemPedidoDao.query(prepared);
			Collections.sort(pedidos, new ItemPedidoComparator());

		} catch (SQLException e) {
            gravaLogDeErros(new Validacao(true, "Erro ao consultar Historico de Iten", e));
		}
		return pedidos;
	}

	/**
	 * A client's orders that are not cancelled, restricted to TIPO_VENDA when the key's sales-only
	 * history flag is set. Paging works as in getPedidos(limit, page, enviado).
	 */
	public List<Pedido> getPedidos(final Cliente cliente,final long limit, final long page) {
		List<Pedido> pedidos = null;
		try {
			QueryBuilder<Pedido, Integer> query = pedidoDao.queryBuilder();
			Where<Pedido, Integer> where = query.where().eq("cliente_id", cliente.getId()).and().eq("isCancelado", false);
			if (new ChaveAcessoController().getChaveAcesso().getHistoricoApenasVendas()){
				where.and().eq("tipo", Pedido.TIPO_VENDA);
			}
			if (limit > 0 ){
				query.limit(limit);
				query.offset(page);
			}
			query.orderBy("id", false);
			pedidos = pedidoDao.query(query.prepare());
		} catch (SQLException e) {
            gravaLogDeErros(new Validacao(true, "Erro ao consultar pedidos", e));
		}
		return pedidos;
	}

	/**
	 * Asynchronous form of getPedidos(cliente, limit, page).
	 */
	public void getPedidos( final Cliente cliente, final long limit, final long page, final QueryCallBack<Pedido> callBack) {
		final List<Pedido> pedidos = new ArrayList<Pedido>();
		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				callBack.onQueryCallBack(pedidos);
			}
		};

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				List<Pedido> resultado = getPedidos(cliente, limit,page);
				if (resultado != null) {
					pedidos.addAll(resultado);
				}
				handler.sendEmptyMessage(0);
			}
		});
		thread.start();
	}

    /**
     * The access key decides between the tax service and the stock check. calcularImpostos makes
     * its network call on the caller's thread, while validarEstoque starts its own thread.
     */
    public void validarOnline(final Handler handler, final Pedido pedido) {
		final ChaveAcesso chave = new ChaveAcessoController().getChaveAcesso();
        if (chave.getUsaCalculoImpostos()) {
            calcularImpostos(handler, pedido);
        } else {
        	validarEstoque(handler, pedido, chave);
        }
    }

	/**
	 * For each item, it first clears the validation message, the available quantity and the flag.
	 * It then sends the product referencia and quantity to validarEstoqueItem along with the key's
	 * serial. Only a reply with success false fills in the message and the available quantity and
	 * sets estoqueValidado to true. Items that pass keep the flag false.
	 */
	public void validarEstoque(final Handler handler, final Pedido pedido, final ChaveAcesso chaveAcesso) {
		
		new Thread(new Runnable() {			
			@Override
			public void run() {
				try {
					HttpService ws = new HttpService(chaveAcesso.getUrl());
					for (ItemPedido itemPedido : pedido.getItens()) {
						itemPedido.setMensagemValidacao("");
						itemPedido.setQuantidadeDisponivel(0.0);
						itemPedido.setEstoqueValidado(false);
						
						ws.setFunction("validarEstoqueItem");
						ws.addParam("serial", String.valueOf(chaveAcesso.getSerial()));
						JSONObject jo = new JSONObject();
						jo.put("id", itemPedido.getProduto().getReferencia());
						jo.put("quantidade", itemPedido.getQuantidade());
						ws.addParam("json", jo.toString());
						String result = ws.call();
						jo = new JSONObject(result);
						if (!jo.getBoolean("success")) {
							itemPedido.setMensagemValidacao(jo
									.getString("msg"));
							JSONObject feedback = jo
									.getJSONObject("feedback");
							itemPedido.setQuantidadeDisponivel(feedback
									.getDouble("disponivel"));
							itemPedido.setEstoqueValidado(true);
						}
					}
					// Message 0 is sent only after every item has been checked. Any listed
					// exception stops the loop and sends 1, and items already checked keep their
					// new values.
					handler.sendEmptyMessage(0);
				} catch (JSONException e) {
					DebugUtil.log(e);
                    handler.sendEmptyMessage(1);
				} catch (NoSuchAlgorithmException e) {
					DebugUtil.log(e);
                    handler.sendEmptyMessage(1);
				} catch (IOException e) {
					DebugUtil.log(e);
                    handler.sendEmptyMessage(1);
				} catch (KeyManagementException e) {
					DebugUtil.log(e);
                    handler.sendEmptyMessage(1);
                }
			}
		}).start();
    }

    /**
     * Builds one JSON entry per item, taking the client from each item's pedido back-reference, so
     * every item must have its order set. It asks the external service first, with the internal
     * one as fallback. Message 1 is sent when the reply or its object is null, when both services
     * fail, or on a JSON error.
     */
    public void calcularImpostos(final Handler handler, final Pedido pedido) {

        JSONObject json = new JSONObject();
        try {
            // Replaces the current thread's StrictMode policy with one that allows network access,
            // so the synchronous Retrofit call below does not trip the policy on the thread it
            // runs on.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
            StrictMode.setThreadPolicy(policy);
            JSONArray jsonArray = new JSONArray();
            for (ItemPedido itemPedido : pedido.getItens()) {
                itemPedido.setEstoqueValidado(false);
                itemPedido.setQuantidadeDisponivel(0.0);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("p_usr_login", "master");
                jsonObject.put("p_usr_md5", "YOUR_PASSWORD_MD5");
                jsonObject.put("p_filial_id", 1);
                jsonObject.put("p_natope_id", 1);
                jsonObject.put("p_entida_id", itemPedido.getPedido().getCliente().getIdErp());
                jsonObject.put("p_subpro_id", itemPedido.getProduto().getReferencia());
                jsonObject.put("p_qtde", itemPedido.getQuantidade());
                jsonObject.put("p_valor",itemPedido.getValor());
                jsonObject.put("p_entida_tipo_consumo", itemPedido.getPedido().getTipoConsumo());
                jsonArray.put(jsonObject);
            }
            // The full list is built before the first call, so the fallback sends exactly the same
            // body.
            json.put("lista", jsonArray);

            WSResult<List<WSResult<ItemImposto>>> result = RetrofitFactory.getWebServiceExterno().calculaImposto("SFT", String.valueOf(json));
            if (result != null && result.getObject() != null) {
                validarRetorno(result, pedido, handler);
            } else {
                handler.sendEmptyMessage(1);
            }

        } catch (RetrofitError re) {
        	// external service failed, retry through the internal one
        	try {
                WSResult<List<WSResult<ItemImposto>>> result = RetrofitFactory.getWebServiceInterno().calculaImposto("SFT", String.valueOf(json));
                if (result != null && result.getObject() != null) {
                    validarRetorno(result, pedido, handler);
                } else {
                    handler.sendEmptyMessage(1);
                }

            } catch (RetrofitError er) {
            	DebugUtil.log(er);
                handler.sendEmptyMessage(1);
            }
		} catch (JSONException e) {
			handler.sendEmptyMessage(1);
			DebugUtil.log(e);
			return;
		}
    }

    /**
     * Items are looked up in the order passed to calcularImpostos. Each result updates the first item
     * whose product referencia equals the result's produto id. A result with no matching item is
     * skipped without raising the failure flag.
     */
    private void validarRetorno(final WSResult<List<WSResult<ItemImposto>>> result, final Pedido pedido, final Handler handler) {
        // Processing runs on a new thread. The handler gets 1 when any entry or its object is
        // null, and 0 otherwise.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean retornoIncompleto = false;
                for (WSResult<ItemImposto> impostoWSResult : result.getObject()) {
                    if (impostoWSResult != null) {
                        if (impostoWSResult.getObject() != null) {
                            ItemImposto itemImposto = impostoWSResult.getObject();
                            for (ItemPedido itemPedido : pedido.getItens()) {
                                if (itemImposto.getCheckInventory().getProdutoId().equals(itemPedido.getProduto().getReferencia())) {
                                    // Only a successful entry sets the available quantity and
                                    // marks the item validated. A failed one keeps the message,
                                    // whose line breaks become spaces and whose double spaces are
                                    // collapsed once, so "a\r\nb" becomes "a b".
                                    if (impostoWSResult.getSuccess()) {
                                        itemPedido.setMensagemValidacao("Imposto calculado com sucesso!");
                                        itemPedido.setQuantidadeDisponivel(itemImposto.getCheckInventory().getAmountAvailable());
                                        itemPedido.setEstoqueValidado(true);
                                    } else {
                                        itemPedido.setMensagemValidacao(impostoWSResult.getMessage().replace("\n", " ").replace("\r", " ").replace("  ", " "));
                                    }
                                    // ST and IPI values are copied whether or not the entry
                                    // succeeded.
                                    itemPedido.setValorST( itemImposto.getValueSt());
                                    itemPedido.setValorIPI(itemImposto.getValueIpi());
                                    break;
                                }
                            }
                        }else{
							retornoIncompleto = true;
						}
                    }else{
						retornoIncompleto = true;
					}
                }
                handler.sendEmptyMessage(retornoIncompleto?1:0);
            }
        }).start();
    }
}
