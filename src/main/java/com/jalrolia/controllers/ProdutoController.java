package com.jalrolia.controllers;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.interfaces.QueryCallBack;
import com.jalrolia.model.CadernoPromocao;
import com.jalrolia.model.CadernoPromocaoProduto;
import com.jalrolia.model.Cliente;
import com.jalrolia.model.Produto;
import com.jalrolia.model.ProdutoFiltro;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.Validacao;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.math.BigInteger;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Product queries. The static fields are shared by every instance, so each new controller sees the
 * lists and the last search text.
 */
public class ProdutoController extends Controller
{
	/**
	 * Overwritten by every getProdutosByDesc(String, Long) call, even when the query then fails.
	 * A reference search on P sets it to null, so its results are not paged.
	 */
	public static String  queryProduto = "";
	Dao<Produto, Integer> produtoDao = DatabaseManager.getHelper().getProdutoDao();

    public static List<Produto> novosProdutos;
    public static List<Produto> listaProdutos;

    /**
     * Average item value of the product over all orders. Returns 0 when the product has no items,
     * when the value cannot be parsed, or on SQL failure.
     */
    public Double getPrecoMedio(Produto produto)
    {

        Double preco = 0d;
        try
        {
            String campos = " select     avg(i.[valor])  " ;
            String tabelas = " from     itempedido i";
            String clausulas = "  where  i.[produto_id] = " + produto.getId();

            String query = campos + tabelas + clausulas;

            GenericRawResults<String[]> results = this.produtoDao.queryRaw(query);

            List<String[]> values = results.getResults();

            if (values != null)
            {
                try
                {
                    // avg() still returns one row when there are no items, holding null, so this
                    // check keeps the 0 default.
                    if (values.size() > 0 && values.get(0) != null && values.get(0)[0] != null)
                        preco = Double.parseDouble(values.get(0)[0]);
                }
                catch (Exception e)
                {
                    DebugUtil.log(e);
                }
            }
        }
        catch (SQLException e)
        {
            this.gravaLogDeErros(new Validacao(true, "Erro ao consultar m\ufffddia de pre\ufffdo de produto", e));
        }
        return preco;
    }

    /**
     * Value of the item in the most recent order by p.data. When the access key's
     * historicoApenasVendas flag is set, only orders with tipo 2 count.
     */
    public Double getUltimoPreco(Produto produto)
    {

        Double preco = 0d;
        try
        {
            String campos = " select     i.[valor]  " ;
            String tabelas = " from     itempedido i " +
                             " inner join pedido p on p.[id] = i.[pedido_id] ";
            String clausulas = "  where  i.[produto_id] = " + produto.getId();
            if(new ChaveAcessoController().getChaveAcesso().getHistoricoApenasVendas())
                clausulas += " and p.[tipo] = 2";
            // limit 1 after the descending order keeps only the latest order.
            clausulas += " order by p.data desc  limit 1";

            String query = campos + tabelas + clausulas;

            GenericRawResults<String[]> results = this.produtoDao.queryRaw(query);

            List<String[]> values = results.getResults();

            // An empty result makes get(0) throw. The catch leaves the price at 0, the same as an
            // unparseable value.
            try
            {
                preco = Double.parseDouble(values.get(0)[0]);
            }
            catch (Exception e)
            {
                Log.i("ultimo preço", "valor inválido");
            }
        }
        catch (SQLException e)
        {
            this.gravaLogDeErros(new Validacao(true, "Erro ao consultar ultimo preço de produto", e));
        }
        return preco;
    }

    /**
     * Same as the other overload, but limited to orders of this client.
     */
    public Double getUltimoPreco(Produto produto,Cliente cliente)
    {

        Double preco = 0d;
        try
        {
            String campos = " select     i.[valor]  " ;
            String tabelas = " from     itempedido i " +
                             " inner join pedido p on p.id = i.pedido_id ";
            String clausulas = "  where  i.[produto_id] = " + produto.getId() +
                               " and  p.cliente_id = " +  cliente.getId();
            if(new ChaveAcessoController().getChaveAcesso().getHistoricoApenasVendas())
                clausulas += " and p.[tipo] = 2";
            clausulas += " order by p.data desc  limit 1";

            String query = campos + tabelas + clausulas;

            GenericRawResults<String[]> results = this.produtoDao.queryRaw(query);

            List<String[]> values = results.getResults();

            try
            {
                preco = Double.parseDouble(values.get(0)[0]);
            }
            catch (Exception e)
            {
                Log.i("ultimo preço", "valor inválido");
            }
        }
        catch (SQLException e)
        {
            this.gravaLogDeErros(new Validacao(true, "Erro ao consultar ultimo preço de produto", e));
        }
        return preco;
    }

	/**
	 *
	 * Insere/Atualiza no banco um Produto
	 *
	 * @param produto Produto a ser gravado
	 *
	 * @return Objeto de validacao que contem erro (se houver) e tambem contem
	 *         mensagem de retorno a ser exibida
	 */
	public Validacao gravaProduto(Produto produto)
    {
		Validacao valida = produto.validacao();

		try
		{
			if (!valida.getErro())
			{

                Dao.CreateOrUpdateStatus status = DatabaseManager.getHelper().getProdutoDao().createOrUpdate(produto);
                if (status.isCreated())
                {
                    // Only inserts are added to the static list, which is created on first use;
                    // updates are left out. Nothing here ever removes entries.
                    if (novosProdutos == null)
                        novosProdutos = new ArrayList<>();

                    novosProdutos.add(produto);
                    valida.setMensagem("Produto inserido com sucesso");
                }
                else
					valida.setMensagem("Produto atualizado com sucesso");
			}
		} catch (SQLException e)
		{
			DebugUtil.log(e);
			valida.setErro(true);
			valida.setMensagem("houve um erro de sql ao gravar Produto\n verifique o log de erros.");
			valida.setException(e);

			// tenta gravar o log de erro no banco
			if (!gravaLogDeErros(valida))
				valida.setMensagem("Houve um erro ao salvar o log\n Isso pode significar falhas significativas em seu sistema\n por favor entre em contato com o suporte técnico");
		}
		catch (Exception e)
		{
			// Non-SQL failures get the same handling, except that nothing is passed to
			// DebugUtil.log.
			valida.setErro(true);
			valida.setMensagem("houve um erro ao gravar Produto\n verifique o log de erros.");
			valida.setException(e);

			// tenta gravar o log de erro no banco
			if (!gravaLogDeErros(valida))
				valida.setMensagem("Houve um erro ao salvar o log\n Isso pode significar falhas significativas em seu sistema\n por favor entre em contato com o suporte t\ufffdcnico");
		}

		return valida;

	}

    /**
     * Buscar Produto por código de referencia
     *
     * @param ref
     *            Codigo de referencia do produto
     *
     * @return um produto com a o codigo de referencia procurado se existir
     */
    public Produto getProdutoByRef(Long ref)
    {
        Produto produto = null;

        try
        {
            QueryBuilder<Produto, Integer> queryBuilder = produtoDao.queryBuilder();
            queryBuilder.where().eq("referencia", ref).and().eq("isAtivo", true);
            PreparedQuery<Produto> preparedQuery = queryBuilder.prepare();

            List<Produto> produtoList = produtoDao.query(preparedQuery);

            // If several active products share the reference, the first row returned is used.
            if (produtoList.size() > 0)
                produto = produtoList.get(0);

        }
        catch (SQLException e)
        {
            this.gravaLogDeErros(new Validacao(true, "Erro ao consultar produto", e));
        }

        return produto;
    }

    /**
     * Buscar Produto por id
     *
     * @param id
     *            id de Produto a ser buscado
     *
     * @return um produto com o id procurado, caso exista
     */
    public Produto getProdutoById(Integer id)
    {
        Produto produto = null;

        try
        {
            produto = produtoDao.queryForId(id);
        }
        catch (SQLException e)
        {
            this.gravaLogDeErros(new Validacao(true, "Erro ao consultar produto", e));
        }

        return produto;
    }

	public List<Produto> getProdutosByRef(Long ref)
    {
		List<Produto> produto = null;

		try
		{
			QueryBuilder<Produto, Integer> queryBuilder = produtoDao.queryBuilder();
			// The number is compared with referencia as given and with codigoFabrica as its
			// decimal text. Returns null on query failure.
			queryBuilder.where().eq("referencia", ref).or().eq("codigoFabrica", String.valueOf(ref)).and().eq("isAtivo", true);
			PreparedQuery<Produto> preparedQuery = queryBuilder.prepare();

			produto = produtoDao.query(preparedQuery);

		} catch (SQLException e)
		{
			this.gravaLogDeErros(new Validacao(true, "Erro ao consultar produto", e));
		}

		return produto;
	}

	/**
	 * Busca produto por referência utilizando threads
	 * @param referencia referência do produto procurado
	 * @param callBack  interface que será chamada no termino da thread
	 */
	public void getProdutosByRef(final long referencia, final QueryCallBack<Produto> callBack)
    {

		final List<Produto> produtos = new ArrayList<Produto>();

		// Bound to the main looper, so the callback always runs on the UI thread whatever thread
		// called this.
		final Handler handler = new Handler(Looper.getMainLooper())
        {
			public void handleMessage(Message msg)
            {
				callBack.onQueryCallBack(produtos);
			};
		};

		Thread thread = new Thread(new Runnable()
        {
			@Override
			public void run()
            {
				List<Produto> lista = getProdutosByRef(referencia);
				if (lista != null)
					produtos.addAll(lista);
				// Sent only after addAll has finished, so the callback sees the complete list. The
				// message itself carries nothing.
				handler.sendEmptyMessage(0);
            }
		});
		thread.start();
    }
	/**
	 * Busca produto por descrição utilizando threads
	 * @param descricao descrição ou parte da descrição do produto
	 * @param callBack interface que será chamada no termino da thread
	 */
	public void getProdutosByDesc(final String descricao, final QueryCallBack<Produto> callBack, final long page)
    {

		final List<Produto> produtos = new ArrayList<Produto>();

		final Handler handler = new Handler(Looper.getMainLooper())
        {
			public void handleMessage(Message msg)
            {
				callBack.onQueryCallBack(produtos);
			};
		};

		Thread thread = new Thread(new Runnable()
        {
			@Override
			public void run()
            {
				// page goes straight in as the row offset, that is, rows skipped, and each query
				// returns at most 50 rows.
				List<Produto> lista = getProdutosByDesc(descricao, page);
				if (lista != null)
					produtos.addAll(lista);
				handler.sendEmptyMessage(0);
            }
		});
		thread.start();
    }

	/**
	 * Buscar Produto por descrição
	 *
	 * @param descricao
	 *            string para busca por descrição
	 *
	 * @return lista de produtos que contenham o filtro de descrição no campo
	 *         descrição
	 */
	public List<Produto> getProdutosByDesc(String descricao)
    {
		// Offset 0 gives the first 50 matches.
		return getProdutosByDesc(descricao, 0l);
	}



	/**
	 * Buscar Produto por descrição
	 *
	 * @param descricao
	 *            string para busca por descrição
	 *
	 * @return lista de produtos que contenham o filtro de descrição no campo
	 *         descrição
	 */
	public List<Produto> getProdutosByDesc(String descricao, Long offset)
    {
		List<Produto> produtos = null;

		try
		{

			queryProduto = descricao;

			// se o param for nulo usa string vazia
			if (queryProduto == null)
				queryProduto = "";

			// An empty string splits to a single "", giving LIKE "%%", which matches every active
			// product.
			String[] queries = queryProduto.split("%");

			Dao<Produto, Integer> produtoDao = DatabaseManager.getHelper().getProdutoDao();

			QueryBuilder<Produto, Integer> queryBuilder = produtoDao.queryBuilder();
			//verifica se a descrição é um código de referencia
			boolean ehRef = false;
			Where<Produto, Integer> where = queryBuilder.where().eq("isAtivo", true);

            for (String query : queries)
                where.and().like("descricao", "%" + query.trim() + "%");

            try
            {
                // Used only to test whether the text is an integer of any length. A null descricao
                // throws here as well and is treated as not a reference.
                new BigInteger(descricao);
                ehRef = true;
            }
            catch (Exception e)
            {
                ehRef = false;
            }

            if (ehRef)
            {
                //"eq" pois o código de referencia precisa ser igual ao buscado
                where.or().eq("referencia", descricao).and().eq("isAtivo", true);
            }

            // A fixed order by descricao gives the offset paging a stable sequence between calls.
            queryBuilder.orderBy("descricao", true);

            queryBuilder.offset(offset);
            queryBuilder.limit(50l);
			PreparedQuery<Produto> preparedQuery = queryBuilder.prepare();

			produtos = produtoDao.query(preparedQuery);

		}
		catch (SQLException e)
		{
			this.gravaLogDeErros(new Validacao(true, "Erro ao consultar produto", e));
		}
		return produtos;
	}

    /**
     * Buscar todos os produtos
     *
     * @param limit quantidade máxima de produtos
     * @return a lista com os produtos
     */
    public List<Produto> getAllProdutos(int limit)
    {
        try
        {
            QueryBuilder<Produto, Integer> queryBuilder = produtoDao.queryBuilder();
            queryBuilder.where().eq("isAtivo", true);
            queryBuilder.limit(limit);
            queryBuilder.orderBy("descricao", true);
            return produtoDao.query(queryBuilder.prepare());
        }
        catch (SQLException e)
        {
            this.gravaLogDeErros(new Validacao(true, "Erro ao consultar produto", e));
        }
        catch (Exception e)
        {
            this.gravaLogDeErros(new Validacao(true, "Erro ao consultar produto", e));
        }
        return null;
    }

    /**
     * Busca todos os produto baseados no filtro passado
     *
     * @param filtro o filtro que será aplicado a busca
     * @return a lista de produtos filtrada ou nula em caso de erro
     */
    public List<Produto> getProdutosByFilter(ProdutoFiltro filtro, String strQuery)
    {

        try
        {
            QueryBuilder<Produto, Integer> queryBuilder = produtoDao.queryBuilder();
            Where<Produto, Integer> where = queryBuilder.where().eq("isAtivo", true);

            // A limit of 0 or less means the default of 500 rows.
            if(filtro.getLimit() > 0)
                queryBuilder.limit(Long.valueOf(filtro.getLimit()));
            else
                queryBuilder.limit(Long.valueOf(500)); // limite padrão de produtos

            //seta o filtro por data de cadastro (novos)
            if(filtro.getNovo())
            {
                //calendario adiantado em 10 dias (não utilizado)
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DAY_OF_MONTH,10);
                Date inicio = new Date();
                Date fim = new Date();
                // 604800000 ms = 7 × 24 × 60 × 60 × 1000, one week.
                inicio.setTime(fim.getTime() - (604800000)); //cadastrados na última semana

                where = where.and().between("dataCadastro",inicio,fim);
            }

            //verifica se está filtrando por grupo
            if(filtro.getGrupo() != null)
                where = where.and().eq("grupo_id",filtro.getGrupo().getId());

            //verifica se está filtrando por subgrupo
            if(filtro.getSubGrupo() != null)
            {
                where = where.and().eq("subGrupo", filtro.getSubGrupo());

            }
            //verifica se está filtrando por descrição
            if(( filtro.getDescricao() != null && !filtro.getDescricao().equals("")) && !strQuery.equals(""))
            {
                //setado no campo de pesquisa capa e filtro
                where.and(where, where.or(where.like("descricao","%" + filtro.getDescricao() + "%"),
                        where.like("descricao",  "%" + strQuery + "%")));
            }
            else
            if(filtro.getDescricao() != null && !filtro.getDescricao().equals(""))
            {
                //apenas texto no campo de busca
                where.and().like("descricao","%" + filtro.getDescricao() + "%");
            }


            //verifica se está filtrando por em promocao
            if(filtro.isPromocao())
            {
                // Joining through CadernoPromocaoProduto to active CadernoPromocao rows keeps only
                // products found in an active caderno.
                QueryBuilder<CadernoPromocao,Integer> cad = DatabaseManager.getHelper().getCadernoPromocaoDao().queryBuilder();
                cad.where().eq("isAtivo",true);

                QueryBuilder<CadernoPromocaoProduto,Integer> prod = DatabaseManager.getHelper().getCadernoPromocaoProdutoDao().queryBuilder();

                prod.join(cad);

                queryBuilder.join(prod);
            }

            // ordenacao is used as the column name as given, always ascending.
            if(filtro.getOrdenacao() != null && !filtro.getOrdenacao().equals(""))
                queryBuilder.orderBy(filtro.getOrdenacao(),true);
            else
                queryBuilder.orderBy("descricao",true);


            PreparedQuery<Produto> prepared = queryBuilder.prepare();
            return produtoDao.query(prepared);

        }
        catch (SQLException e)
        {
            this.gravaLogDeErros(new Validacao(true, "Erro ao consultar produto", e));
        }

        return null;
    }

}
