/*
 * Picks the largest discount rule that applies to a product sold to a client, and also saves and
 * reads base discount rules. getDescontoMaximo builds a single query on the rule table and
 * left-joins it to fifteen qualifier tables. Each joined table gets a filter in which a null key
 * leaves the rule open to anyone, and an added branch ties it to this client's, product's,
 * supplier's or seller's value. The rule table itself is limited to active rules whose date window
 * holds today, and the result is sorted by desconto descending with a limit of one. The DAOs are
 * fetched once in the constructor and are shared by every call.
 */
package com.jalrolia.controllers;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.Cliente;
import com.jalrolia.model.Produto;
import com.jalrolia.model.ProdutoFornecedor;
import com.jalrolia.model.RegraDesconto;
import com.jalrolia.model.RegraDescontoCarteiraCliente;
import com.jalrolia.model.RegraDescontoCliente;
import com.jalrolia.model.RegraDescontoEstado;
import com.jalrolia.model.RegraDescontoFamilia;
import com.jalrolia.model.RegraDescontoFornecedor;
import com.jalrolia.model.RegraDescontoGrupoCliente;
import com.jalrolia.model.RegraDescontoGrupoProduto;
import com.jalrolia.model.RegraDescontoMarca;
import com.jalrolia.model.RegraDescontoMunicipio;
import com.jalrolia.model.RegraDescontoProduto;
import com.jalrolia.model.RegraDescontoRegiao;
import com.jalrolia.model.RegraDescontoTabelaPreco;
import com.jalrolia.model.RegraDescontoTipoCadastro;
import com.jalrolia.model.RegraDescontoTipoConsumo;
import com.jalrolia.model.RegraDescontoVendedor;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.Validacao;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RegrasDescontoController extends Controller{

	/**
	 * There is one DAO per table used in getDescontoMaximo, plus produtoFornecedorDao, which looks
	 * up the product's suppliers. All of them are assigned in the constructor and never
	 * reassigned.
	 */
	private Dao<RegraDesconto, Integer> regraDescontosDao;
	private Dao<RegraDescontoCarteiraCliente, Integer> regraDescontosCarteiraClienteDao;
	private Dao<RegraDescontoCliente, Integer> regraDescontosClienteDao;
	private Dao<RegraDescontoEstado, Integer> regraDescontosEstadoDao;
	private Dao<RegraDescontoFamilia, Integer> regraDescontosFamiliaDao;
	private Dao<RegraDescontoFornecedor, Integer> regraDescontosFornecedorDao;
	private Dao<RegraDescontoGrupoCliente, Integer> regraDescontosGrupoClienteDao;
	private Dao<RegraDescontoGrupoProduto, Integer> regraDescontosGrupoProdutoDao;
	private Dao<RegraDescontoMarca, Integer> regraDescontosMarcaDao;
	private Dao<RegraDescontoMunicipio, Integer> regraDescontosMunicipioDao;
	private Dao<RegraDescontoProduto, Integer> regraDescontosProdutoDao;
	private Dao<RegraDescontoRegiao, Integer> regraDescontosRegiaoDao;
	private Dao<RegraDescontoTabelaPreco, Integer> regraDescontosTabelaPrecoDao;	
	private Dao<RegraDescontoTipoCadastro, Integer> regraDescontosTipoCadastroDao;
	private Dao<RegraDescontoTipoConsumo, Integer> regraDescontosTipoConsumoDao;
	private Dao<RegraDescontoVendedor, Integer> regraDescontosVendedorDao;
	private Dao<ProdutoFornecedor, Integer> produtoFornecedorDao;

	public RegrasDescontoController(){

		// Every DAO comes from DatabaseManager.getHelper(), so the helper must already be usable
		// when this controller is constructed.
		regraDescontosDao = DatabaseManager.getHelper().getRegraDescontoDao();
		regraDescontosCarteiraClienteDao = DatabaseManager.getHelper().getRegraDescontoCarteiraClienteDao();
		regraDescontosClienteDao = DatabaseManager.getHelper().getRegraDescontoClienteDao();
		regraDescontosEstadoDao = DatabaseManager.getHelper().getRegraDescontoEstadoDao();
		regraDescontosFamiliaDao = DatabaseManager.getHelper().getRegraDescontoFamiliaDao();
		regraDescontosFornecedorDao = DatabaseManager.getHelper().getRegraDescontoFornecedorDao();
		regraDescontosGrupoClienteDao = DatabaseManager.getHelper().getRegraDescontoGrupoClienteDao();
		regraDescontosGrupoProdutoDao = DatabaseManager.getHelper().getRegraDescontoGrupoProdutoDao();
		regraDescontosMarcaDao = DatabaseManager.getHelper().getRegraDescontoMarcaDao();
		regraDescontosMunicipioDao = DatabaseManager.getHelper().getRegraDescontoMunicipioDao();
		regraDescontosProdutoDao = DatabaseManager.getHelper().getRegraDescontoProdutoDao();
		regraDescontosRegiaoDao = DatabaseManager.getHelper().getRegraDescontoRegiaoDao();
		regraDescontosTabelaPrecoDao = DatabaseManager.getHelper().getRegraDescontoTabelaPrecoDao();
		regraDescontosTipoCadastroDao = DatabaseManager.getHelper().getRegraDescontoTipoCadastroDao();
		regraDescontosTipoConsumoDao = DatabaseManager.getHelper().getRegraDescontoTipoConsumoDao();
		regraDescontosVendedorDao = DatabaseManager.getHelper().getRegraDescontoVendedorDao();
		produtoFornecedorDao = DatabaseManager.getHelper().getProdutoFornecedorDao();

	}

	/**
	 * Descrição: Este metodo retorna a regra de desconto máximo para
	 * 			  determinado produto em determinado cliente
	 */
	public RegraDesconto getDescontoMaximo(Produto produto, Cliente cliente) {

		QueryBuilder<RegraDesconto, Integer> queryBuilder;
		QueryBuilder<RegraDescontoCarteiraCliente, Integer> queryBuilderCarteiraCliente;
		QueryBuilder<RegraDescontoCliente, Integer> queryBuilderCliente;
		QueryBuilder<RegraDescontoEstado, Integer> queryBuilderEstado;
		QueryBuilder<RegraDescontoFamilia, Integer> queryBuilderFamilia;
		QueryBuilder<RegraDescontoFornecedor, Integer> queryBuilderFornecedor;
		QueryBuilder<RegraDescontoGrupoCliente, Integer> queryBuilderGrupoCliente;
		QueryBuilder<RegraDescontoGrupoProduto, Integer> queryBuilderGrupoProduto;
		QueryBuilder<RegraDescontoMarca, Integer> queryBuilderMarca;
		QueryBuilder<RegraDescontoMunicipio, Integer> queryBuilderMunicipio;
		QueryBuilder<RegraDescontoProduto, Integer> queryBuilderProduto;
		QueryBuilder<RegraDescontoRegiao, Integer> queryBuilderRegiao;
		QueryBuilder<RegraDescontoTabelaPreco, Integer> queryBuilderTabelaPreco;
		QueryBuilder<RegraDescontoTipoCadastro, Integer> queryBuilderTipoCadastro;
		QueryBuilder<RegraDescontoTipoConsumo, Integer> queryBuilderTipoConsumo;
		QueryBuilder<RegraDescontoVendedor, Integer> queryBuilderVendedor;

		List<ProdutoFornecedor> fornecedores;

		// Stays null unless the query runs and finds a match, so callers receive null both when no
		// rule applies and when the query fails.
		RegraDesconto regraDesconto = null;

		// This is the moment each rule's dataInicial/dataFinal window is checked against.
		Date hoje = Calendar.getInstance().getTime();

		try {

			// A fresh builder is made for every table on each call, so conditions never carry over
			// from an earlier product or client.
			queryBuilder = regraDescontosDao.queryBuilder();
			queryBuilderCarteiraCliente = regraDescontosCarteiraClienteDao.queryBuilder();
			queryBuilderCliente = regraDescontosClienteDao.queryBuilder();
			queryBuilderEstado = regraDescontosEstadoDao.queryBuilder();
			queryBuilderFamilia = regraDescontosFamiliaDao.queryBuilder();
			queryBuilderFornecedor = regraDescontosFornecedorDao.queryBuilder();
			queryBuilderGrupoCliente = regraDescontosGrupoClienteDao.queryBuilder();
			queryBuilderGrupoProduto = regraDescontosGrupoProdutoDao.queryBuilder();
			queryBuilderMarca = regraDescontosMarcaDao.queryBuilder();
			queryBuilderMunicipio = regraDescontosMunicipioDao.queryBuilder();
			queryBuilderProduto = regraDescontosProdutoDao.queryBuilder();
			queryBuilderRegiao = regraDescontosRegiaoDao.queryBuilder();
			queryBuilderTabelaPreco = regraDescontosTabelaPrecoDao.queryBuilder();
			queryBuilderTipoCadastro = regraDescontosTipoCadastroDao.queryBuilder();
			queryBuilderTipoConsumo = regraDescontosTipoConsumoDao.queryBuilder();
			queryBuilderVendedor = regraDescontosVendedorDao.queryBuilder();

			// The where conditions of each joined builder are added to this one query, so a rule
			// is returned only if the filters on all fifteen joined tables hold together with the
			// rule table's own filter.
			queryBuilder.leftJoin(queryBuilderCarteiraCliente);
			queryBuilder.leftJoin(queryBuilderCliente);
			queryBuilder.leftJoin(queryBuilderEstado);
			queryBuilder.leftJoin(queryBuilderFamilia);
			queryBuilder.leftJoin(queryBuilderFornecedor);
			queryBuilder.leftJoin(queryBuilderGrupoCliente);
			queryBuilder.leftJoin(queryBuilderGrupoProduto);
			queryBuilder.leftJoin(queryBuilderMarca);
			queryBuilder.leftJoin(queryBuilderMunicipio);
			queryBuilder.leftJoin(queryBuilderProduto);
			queryBuilder.leftJoin(queryBuilderRegiao);
			queryBuilder.leftJoin(queryBuilderTabelaPreco);
			queryBuilder.leftJoin(queryBuilderTipoCadastro);
			queryBuilder.leftJoin(queryBuilderTipoConsumo);
			queryBuilder.leftJoin(queryBuilderVendedor);


			Where<RegraDesconto, Integer> where = queryBuilder.where();
			Where<RegraDescontoCarteiraCliente, Integer> whereCarteiraCliente = queryBuilderCarteiraCliente.where();
			Where<RegraDescontoCliente, Integer> whereCliente = queryBuilderCliente.where();
			Where<RegraDescontoEstado, Integer> whereEstado = queryBuilderEstado.where();
			Where<RegraDescontoFamilia, Integer> whereFamilia = queryBuilderFamilia.where();
			Where<RegraDescontoFornecedor, Integer> whereFornecedor = queryBuilderFornecedor.where();
			Where<RegraDescontoGrupoCliente, Integer> whereGrupoCliente = queryBuilderGrupoCliente.where();
			Where<RegraDescontoGrupoProduto, Integer> whereGrupoProduto = queryBuilderGrupoProduto.where();
			Where<RegraDescontoMarca, Integer> whereMarca = queryBuilderMarca.where();
			Where<RegraDescontoMunicipio, Integer> whereMunicipio = queryBuilderMunicipio.where();
			Where<RegraDescontoProduto, Integer> whereProduto = queryBuilderProduto.where();
			Where<RegraDescontoRegiao, Integer> whereRegiao = queryBuilderRegiao.where();
			Where<RegraDescontoTabelaPreco, Integer> whereTabelaPreco = queryBuilderTabelaPreco.where();
			Where<RegraDescontoTipoCadastro, Integer> whereTipoCadastro = queryBuilderTipoCadastro.where();
			Where<RegraDescontoTipoConsumo, Integer> whereTipoConsumo = queryBuilderTipoConsumo.where();
			Where<RegraDescontoVendedor, Integer> whereVendedor = queryBuilderVendedor.where();

			where.le("dataInicial", hoje).and().ge("dataFinal", hoje).and().eq("ativo", 1);
			// From here on, every qualifier table follows the same pattern. It starts with a
			// null-key branch that matches any client or product. It adds an or-branch only when
			// the client or product has a value for that key. It then tests the row's ativo
			// against 1 or null. For example, a client with no carteira only matches rules whose
			// carteira row has a null carteiraClientes_id.
			whereCarteiraCliente.isNull("carteiraClientes_id");
			if (cliente.getCarteiraClientes() != null){
				whereCarteiraCliente.or().eq("carteiraClientes_id", cliente.getCarteiraClientes().getId());
			}
			whereCarteiraCliente.and().or(whereCarteiraCliente.eq("ativo", 1), whereCarteiraCliente.isNull("ativo"));
			whereCliente.isNull("clienteIdErp");
			// An idErp of 0 or below adds no branch, so such a client can only match rules whose
			// clienteIdErp is null.
			if (cliente.getIdErp() > 0){
				whereCliente.or().eq("clienteIdErp", cliente.getIdErp());
			}					

			whereCliente.and().or(whereCliente.eq("ativo", 1), whereCliente.isNull("ativo"));
			whereEstado.isNull("estado_id");
			if (cliente.getEstado() != null){
				whereEstado.or().eq("estado_id", cliente.getEstado().getId());
			}

			whereEstado.and().or(whereEstado.eq("ativo", 1), whereEstado.isNull("ativo"));
			whereFamilia.isNull("familiaId");
			if (produto.getFamiliaId() != null){
				whereFamilia.or().eq("familiaId", produto.getFamiliaId());
			}

			whereFamilia.and().or(whereFamilia.eq("ativo", 1), whereFamilia.isNull("ativo"));
			whereFornecedor.isNull("fornecedorId");
			// This is an extra query on every call. Each ProdutoFornecedor row of the product adds
			// its own or-branch. With suppliers 4 and 9, fornecedorId may be null, 4 or 9. An
			// empty list leaves only the null branch.
			fornecedores = produtoFornecedorDao.queryForEq("produto_id", produto.getId());
			for (ProdutoFornecedor produtoFornecedor: fornecedores){
				whereFornecedor.or().eq("fornecedorId", produtoFornecedor.getFornecedorId());
			}
			whereFornecedor.and().or(whereFornecedor.eq("ativo", 1), whereFornecedor.isNull("ativo"));
			whereGrupoCliente.isNull("grupoClienteId");
			if (cliente.getGrupo() != null){
				whereGrupoCliente.or().eq("grupoClienteId", cliente.getGrupo());
			}					

			whereGrupoCliente.and().or(whereGrupoCliente.eq("ativo", 1), whereGrupoCliente.isNull("ativo"));
			whereGrupoProduto.isNull("grupo_id");
			if (produto.getGrupo() != null){
				whereGrupoProduto.or().eq("grupo_id", produto.getGrupo().getId());
			}					

			whereGrupoProduto.and().or(whereGrupoProduto.eq("ativo", 1), whereGrupoProduto.isNull("ativo"));
			whereMarca.isNull("marcaId");
			if (produto.getMarcaId() != null){
				whereMarca.or().eq("marcaId", produto.getMarcaId());
			}					

			whereMarca.and().or(whereMarca.eq("ativo", 1), whereMarca.isNull("ativo"));
			whereMunicipio.isNull("municipio_id");
			if (cliente.getMunicipio() != null){
				whereMunicipio.or().eq("municipio_id", cliente.getMunicipio().getId());
			}					

			whereMunicipio.and().or(whereMunicipio.eq("ativo", 1), whereMunicipio.isNull("ativo"));
			// The product branch has no null check because produto.getId() is read directly;
			// produto, like cliente, must be non-null throughout this method.
			whereProduto.isNull("produto_id").or().eq("produto_id", produto.getId());
			whereProduto.and().or(whereProduto.eq("ativo", 1), whereProduto.isNull("ativo"));
			whereRegiao.isNull("regiaoId");
			if (cliente.getRegiao() != null){
				whereRegiao.or().eq("regiaoId", cliente.getRegiao());
			}		

			whereRegiao.and().or(whereRegiao.eq("ativo", 1), whereRegiao.isNull("ativo"));
			whereTabelaPreco.isNull("tabelaPreco_id");
			if (cliente.getTabelaPreco() != null){
				whereTabelaPreco.or().eq("tabelaPreco_id", cliente.getTabelaPreco());
			}					

			whereTabelaPreco.and().or(whereTabelaPreco.eq("ativo", 1), whereTabelaPreco.isNull("ativo"));
			whereTipoCadastro.isNull("tipoCadastro");
			if (cliente.getTipoCadastro() != null){
				whereTipoCadastro.or().eq("tipoCadastro", cliente.getTipoCadastro());
			}					

			whereTipoCadastro.and().or(whereTipoCadastro.eq("ativo", 1), whereTipoCadastro.isNull("ativo"));
			whereTipoConsumo.isNull("tipoConsumo");
			if (cliente.getTipoConsumo() != null){
				whereTipoConsumo.or().eq("tipoConsumo", cliente.getTipoConsumo());
			}					

			whereTipoConsumo.and().or(whereTipoConsumo.eq("ativo", 1), whereTipoConsumo.isNull("ativo"));
			// The seller id comes from the current access key through a new ChaveAcessoController.
			// The key and its vendedor must exist, because a NullPointerException here is not
			// caught by the SQLException handler and leaves the method.
			whereVendedor.isNull("vendedor_id").or().eq("vendedor_id", new ChaveAcessoController().getChaveAcesso().getVendedor().getId());
			whereVendedor.and().or(whereVendedor.eq("ativo", 1), whereVendedor.isNull("ativo"));

			// Sorting on desconto descending with a limit of one makes queryForFirst return the
			// highest discount among all rules that pass. For example, with matches at desconto 5
			// and 12, the rule with 12 is returned.
			queryBuilder.limit(1L);
			queryBuilder.orderBy("desconto", false);

			// queryForFirst gives null when no rule passes every filter.
			regraDesconto = queryBuilder.queryForFirst();

		} catch (SQLException e) {
			// SQL errors are only written to the debug log and are not recorded through
			// gravaLogDeErros like the save errors are.
			DebugUtil.log(e);
		}

		return regraDesconto;

	}

	/**
	 * Validates with regra.validacao() and calls createOrUpdate only when no error was found. The
	 * returned Validacao then carries one of three things: the validation errors, a success
	 * message that says whether the row was inserted or updated, or the SQL error.
	 */
	public Validacao gravar(RegraDesconto regra){

		Dao.CreateOrUpdateStatus status;
		Validacao valida = regra.validacao();

		try {

			if (!valida.getErro()){

				status = regraDescontosDao.createOrUpdate(regra);

				if (status.isCreated()){

					valida.setMensagem("Regra de Desconto inserida com sucesso");

				} else {

					valida.setMensagem("Regra de Desconto atualizada com sucesso");

				}

			}

		} catch (SQLException e) {

			// Flags the error and keeps the exception so that gravaLogDeErros, inherited from
			// Controller, can record it.
			valida.erro = true;
			valida.setMensagem("houve um erro ao gravar Regra de Desconto.");
			valida.exception = e;

			if (!this.gravaLogDeErros(valida)){

				// When the log itself cannot be written, this support warning replaces the
				// save-error message, while erro and exception stay set.
				valida.setMensagem("Houve um erro ao salvar o log\n Isso pode significar falhas significativas em seu sistema\n por favor entre em contato com o suporte técnico");

			}

		}

		return valida;

	}

	public RegraDesconto getById(int id){

		try {

			// Returns the rule with this primary key, or null if no row has it.
			return regraDescontosDao.queryForId(id);

		} catch (SQLException e) {

			this.gravaLogDeErros(new Validacao(true, "Erro ao consultar Regra de Desconto por id", e));

		}catch (Exception e){

			// This second catch logs any other exception the same way, so a caller sees only null
			// and cannot tell a missing row from a failure.
			this.gravaLogDeErros(new Validacao(true, "Erro ao consultar Regra de Desconto por id", e));

		}

		return null;

	}

	public List<RegraDesconto> getAll(){

		List<RegraDesconto> list;

		try {

			// Filters on ativo equal to 1 only, with no date check, unlike getDescontoMaximo. It
			// returns null after a logged SQL error and an empty list when nothing is active.
			list = regraDescontosDao.queryForEq("ativo", 1);

		} catch (SQLException e) {

			DebugUtil.log(e);
			list = null;

		}

		return list;

	}

}
