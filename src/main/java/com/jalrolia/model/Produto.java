/*
 * Stores a product row through ORMLite and exposes its fields to Gson, and works out which prices
 * and pricing limits apply to it in the current order. getPrecos narrows the eagerly loaded price
 * collection to the tables tied to the seller or to the current order's client. getMenorPreco,
 * getMaiorPreco and getPrecoBase choose from that narrowed list. getPrecoMinimo and
 * getTaxaDescontoMaximo start from getPrecoBase and apply the access key's minimum-price policy.
 * The result depends on the shared static PedidoController.pedidoAtual and its client, so the same
 * product can give different prices for different orders.
 */
package com.jalrolia.model;

import android.text.Html;
import android.util.Pair;

import com.google.gson.annotations.Expose;
import com.jalrolia.controllers.ChaveAcessoController;
import com.jalrolia.controllers.PedidoController;
import com.jalrolia.controllers.ProdutoController;
import com.jalrolia.controllers.RegrasDescontoController;
import com.jalrolia.controllers.TabelaPrecoVendedorController;
import com.jalrolia.utils.ValidacaoModel;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class Produto extends Model{

	/**
	 * Primary key marked id=true but not generatedId, so the value comes from the caller or the
	 * synced data, not from the database.
	 */
	@Expose(serialize = true)
	@DatabaseField(id=true)
	private int id;
	
	/**
	 * validacao rejects a null or non-positive reference, on top of the not-null column rule.
	 */
	@Expose(serialize = true)
	@DatabaseField(canBeNull = false)
	private Long referencia;
	@Expose(serialize = true)
	@DatabaseField
	private String codigoBarras;
	
	@Expose(serialize = true)
	@DatabaseField
	private String codigoFabrica;
	@Expose(serialize = true)
	@DatabaseField
	private String codigoInterno;
	@Expose(serialize = true)
	@DatabaseField(canBeNull = false)
	private String descricao;
	/**
	 * Column defaults to 0 when an insert leaves it unset.
	 */
	@Expose(serialize = true)
	@DatabaseField(canBeNull = false, defaultValue="0")
	private Double estoque;
	/**
	 * Required both by the column and by validacao, and refreshed from its own table when a
	 * product is loaded.
	 */
	@Expose(serialize = true)
	@DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true)
	private UnidadeMedida unidadeMedida;
	@Expose(serialize = true)
	@DatabaseField
	private String  ncm;
	/**
	 * foreignAutoCreate means saving a product whose Grupo has no row yet also inserts that group.
	 */
	@Expose(serialize = true)
	@DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
	private Grupo grupo;
	/**
	 * Not auto-refreshed, so a loaded product's SubGrupo carries only its id until it is
	 * refreshed.
	 */
	@Expose(serialize = true)
	@DatabaseField(foreign = true)
	private SubGrupo subGrupo;

    @Expose(serialize = true)
    @DatabaseField(canBeNull = false, defaultValue="0")
    private Double quantidadeEmbalagem;
	
	/**
	 * Eager collection ordered by price id, read through getPrecos, which returns a filtered copy
	 * and leaves this collection unchanged.
	 */
	@Expose(serialize = true)
	@ForeignCollectionField(eager = true, orderColumnName = "id")
	private Collection<Preco> precos = new ArrayList<Preco>();
	
	/**
	 * The database default of 1 makes new rows active unless set otherwise.
	 */
	@Expose(serialize = true)
	@DatabaseField(canBeNull = false, dataType = DataType.BOOLEAN, defaultValue="1")
	private boolean isAtivo;

	/**
	 * Neither a column nor exposed, so it lives only in memory, and its getter reports 0.0 until
	 * it is set.
	 */
	private Double estoqueUtilizado;
	
	@Expose(serialize = true)
	@DatabaseField
	private String observacao;
	@Expose(serialize = true)
	@DatabaseField
	private Double custo;
	@Expose(serialize = true)
	@DatabaseField
	private Integer marcaId;
	@Expose(serialize = true)
	@DatabaseField
	private Integer familiaId;
	@Expose(serialize = true)
	@DatabaseField(dataType = DataType.DATE_LONG)
	private Date dataCadastro;

	/**
	 * Marked transient so Gson skips it, and refreshed on load to at most two levels of nested
	 * foreign objects.
	 */
	@Expose(serialize = false)
	@DatabaseField(columnName = "miniatura_id", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 2)
	private transient Imagem miniatura;
	/**
	 * Read by getImagens, which keeps only images whose file is still on disk.
	 */
	@Expose(serialize = false)
	@ForeignCollectionField(eager = true)
	private transient ForeignCollection<Imagem> imagens;

    public Double getQuantidadeEmbalagem() {
        return quantidadeEmbalagem;
    }

    public void setQuantidadeEmbalagem(Double quantidadeEmbalagem) {
        this.quantidadeEmbalagem = quantidadeEmbalagem;
    }

    public Double getEstoqueUtilizado() {
        return estoqueUtilizado == null ? 0.0 : estoqueUtilizado;
    }

    public void setEstoqueUtilizado(Double estoqueUtilizado) {
        this.estoqueUtilizado = estoqueUtilizado;
    }

    public Imagem getMiniatura() {
		return miniatura;
	}

	public void setMiniatura(Imagem miniatura) {
		this.miniatura = miniatura;
	}

    public Date getDataCadastro() {
		return dataCadastro;
	}

	public void setDataCadastro(Date dataCadastro) {
		this.dataCadastro = dataCadastro;
	}

    /**
     * Returns a new list of prices whose table matches any table in
     * TabelaPrecoVendedorController.getTabelasPrecosVendedor(), or failing that the price table of
     * the current order's client. Example: seller tables {1, 2}, client table 3, prices on tables
     * 1, 3 and 4 keep 1 and 3 and drop 4.
     */
    public ArrayList<Preco> getPrecos() {
        TabelaPrecoVendedorController tabelaPrecoVendedorController = new TabelaPrecoVendedorController();
        List<TabelaPrecoVendedor> listaTabelas = tabelaPrecoVendedorController.getTabelasPrecosVendedor();
        ArrayList<Preco> deletar = new ArrayList<>();
        ArrayList<Preco> lista = new ArrayList<>(precos);
        for (Preco preco : lista) {
            boolean permitido = false;
            for(TabelaPrecoVendedor tabelaPrecoVendedor : listaTabelas){
                if (tabelaPrecoVendedor.getTabelaPreco().getId() == preco.getTabelaPreco().getId()) {
                    permitido = true;
                }
            }
            if (!permitido && PedidoController.pedidoAtual.getCliente() != null && PedidoController.pedidoAtual.getCliente().getTabelaPreco() != null &&
                    PedidoController.pedidoAtual.getCliente().getTabelaPreco().getId() == preco.getTabelaPreco().getId()) {
                permitido = true;
            }
            if (!permitido)
                deletar.add(preco);

        }
        // Rejected prices are collected first and removed after the loop, so the list is never
        // changed while it is being iterated.
        lista.removeAll(deletar);
        return lista;
    }

	/**
	 * Both averages and last prices are computed by ProdutoController from this product, not from
	 * fields held here.
	 */
	public Double getPrecoMedio(){
		ProdutoController pc = new ProdutoController();
		return pc.getPrecoMedio(this);
	}
	public Double getUltimoPreco(){
		ProdutoController pc = new ProdutoController();
		return pc.getUltimoPreco(this);
	}

    @Override
    public void converteHtmlEntities() {
		// Html.fromHtml decodes entities and drops markup, and getObservacao turns a null note
		// into "" before it is passed in.
		setDescricao(Html.fromHtml(getDescricao()).toString());
		setObservacao(Html.fromHtml(getObservacao()).toString());
    }

    /**
     * Picks the lowest price above zero, with the first one kept on ties because the comparison is
     * strict. If no price is positive it falls back to the first price in the list, so it returns
     * null only when the filtered list is empty. Example: prices 0, 12.5, 10 give 10, and prices
     * 0, 0 give the first 0.
     */
    public Preco getMenorPreco(){
		Preco menor = null;
		List<Preco> precos = getPrecos();
		for (Preco p : precos){
			if (menor == null){
				if (p.getPreco() > 0)
					menor = p;
			}else if (menor.getPreco() > p.getPreco() && p.getPreco() > 0)
				menor = p;
		}
                if (menor == null && precos.size() > 0)
                    menor = precos.get(0);
		return menor;
	}

	/**
	 * Picks the highest price and counts zero prices too. An earlier price wins a tie, and the
	 * method returns null for an empty filtered list.
	 */
	public Preco getMaiorPreco(){
		Preco maior = null;
		for (Preco p : getPrecos()){
			if (maior == null){
				maior = p;
			}else if (maior.getPreco() < p.getPreco())
				maior = p;
		}
		return maior;
	}

    /**
     * When the client has a price table, the last positive price on that table wins because the
     * loop keeps overwriting. Otherwise the choice follows the access key's price policy:
     * fixed-table or personalized policies take the highest price, and every other policy takes
     * the lowest positive price.
     */
    public Preco getPrecoBase(){
	    Preco precoBase = null;
        if (PedidoController.pedidoAtual.getCliente() != null && PedidoController.pedidoAtual.getCliente().getTabelaPreco() != null) {
            for(Preco preco : this.getPrecos()){
                if (preco.getTabelaPreco().getId() == PedidoController.pedidoAtual.getCliente().getTabelaPreco().getId() && preco.getPreco() > 0) {
                    precoBase = preco;
                }
            }
        }
        if (precoBase == null || precoBase.getPreco() == 0){
            ChaveAcessoController cac = new ChaveAcessoController();
            if (cac.getChaveAcesso().getPoliticaPreco() == ChaveAcesso.POLITICA_PRECO_TABELA_FIXA || cac.getChaveAcesso().getPoliticaPreco() == ChaveAcesso.POLITICA_PRECO_PERSONALIZADO)
                precoBase = this.getMaiorPreco();
            else
                precoBase = this.getMenorPreco();
        }
        return precoBase;
    }

    /**
     * Returns the lowest unit price allowed for item under the access key's minimum-price policy,
     * and 0.0 for any other policy value or, under policies 5 and 6, for a product with no price.
     * When item is null, the final price of the base price is used instead.
     */
    public Double getPrecoMinimo(ItemPedido item){
        ChaveAcesso chave = (new ChaveAcessoController()).getChaveAcesso();
        Double precoMinimo = 0.0;
        Preco precoBase;
        switch (chave.getPoliticaPrecoMinimo()){
            //Não permitir lançar preços abaixo do custo do produto
            case 1:
                // Subtracting 0.009 puts the floor just under the cost, so cost 10.00 gives 9.991
                // and a price of exactly 10.00 stays above it. A missing cost reads as 0.0 and
                // gives -0.009.
                precoMinimo = this.getCusto() - 0.009;
                break;
            //Não permitir preço abaixo do menor preço aplicado ao produto
            case 2:
                precoMinimo = this.getMenorPreco().getPreco();
                break;
            //Permitir qualquer valor (mesmo que resulte em desconto superior a 100%)
            case 3:
                // Policies 3 and 4 produce the same 0.01 floor here.
                precoMinimo = 0.01;
                break;
            //Permitir qualquer valor, mas não permitir preço igual ou inferior a zero
            case 4:
                precoMinimo = 0.01;
                break;
            //Não permitir preço abaixo do percentual parametrizado na tabela de preço
            case 5:
                precoBase = this.getPrecoBase();
                // A product with no price has no base to take the percentage from.
                if (precoBase == null) break;
                // With an item, a promotional price under the blocking flag allows no discount, so
                // the floor is the item's own price. Otherwise the table's maximum rate is taken
                // off it, so price 50 at a rate of 10 gives 45. Without an item, the same rate
                // applies to getPrecoFinal.
                if (item != null) {
                    if (precoBase.isPromocao(item) && chave.getBloquearDescontoPromocao())
                        precoMinimo = precoBase.getPrecoByItem(item);
                    else
                        precoMinimo = precoBase.getPrecoByItem(item) * (1 - (precoBase.getTabelaPreco().getTaxaDescontoMaximo() / 100));
                }else
                    precoMinimo = precoBase.getPrecoFinal() * (1 - (precoBase.getTabelaPreco().getTaxaDescontoMaximo() / 100));
                break;
            //Não permitir preço abaixo do percentual parametrizado na regra de desconto relacionada ao produto
            case 6:
                precoBase = this.getPrecoBase();
                if (precoBase == null) break;
                RegrasDescontoController rdc = new RegrasDescontoController();
                // Fetches the rule with the largest discount for this product and the current
                // order's client. With no rule, the floor is the full price, and a rule of 15 on a
                // price of 200 gives a floor of 170.
                RegraDesconto regraDesconto = rdc.getDescontoMaximo(this, PedidoController.pedidoAtual.getCliente());
                if (item != null) {
                    if (regraDesconto != null) {
                        if (precoBase.isPromocao(item) && chave.getBloquearDescontoPromocao())
                            precoMinimo = precoBase.getPrecoByItem(item);
                        else
                            precoMinimo = precoBase.getPrecoByItem(item) * (1 - (regraDesconto.getDesconto() / 100));
                    }else{
                        precoMinimo = precoBase.getPrecoByItem(item);
                    }
                }else
                    if (regraDesconto != null)
                        precoMinimo = precoBase.getPrecoFinal() * (1 - (regraDesconto.getDesconto() / 100));
                    else
                        precoMinimo = precoBase.getPrecoFinal();
                break;
        }
        return precoMinimo;
    }

    /**
     * Returns the discount allowed as a percentage of the base price, under the same policy
     * numbers as getPrecoMinimo. Any policy outside 1 to 6 returns 0.0.
     */
    public Double getTaxaDescontoMaximo(ItemPedido item){
        ChaveAcesso chave = (new ChaveAcessoController()).getChaveAcesso();
        Double taxaDesconto = 0.0;
        Preco precoBase = this.getPrecoBase();
        switch (chave.getPoliticaPrecoMinimo()){
            //Não permitir lançar preços abaixo do custo do produto
            case 1:
                // This gives the share of the base price above cost, so cost 60 on base 80 gives
                // 100 - 75 = 25. Unlike policy 2, the result is not clamped, so cost 90 on base 80
                // gives -12.5.
                taxaDesconto = 100 - ((this.getCusto() * 100) / this.getPrecoBase().getPreco());
                break;
            //Não permitir preço abaixo do menor preço aplicado ao produto
            case 2:
                Double menor = this.getMenorPreco().getPreco();
                // Lowest price 70 on base 80 gives 12.5, and a lowest price above the base would
                // go negative and is set to 0.
                taxaDesconto = 100 - ((menor * 100) / precoBase.getPreco());
                if (taxaDesconto < 0)
                    taxaDesconto = 0.0;
                break;
            //Permitir qualquer valor (mesmo que resulte em desconto superior a 100%)
            case 3:
                taxaDesconto = 100.0;
                break;
            //Permitir qualquer valor, mas não permitir preço igual ou inferior a zero
            case 4:
                taxaDesconto = 100.0;
                break;
            //Não permitir preço abaixo do percentual parametrizado na tabela de preço
            case 5:
                // A promotional price under the blocking flag allows no discount, and in every
                // other case the rate is the table's maximum.
                if (item != null) {
                    if (precoBase.isPromocao(item) && chave.getBloquearDescontoPromocao())
                        taxaDesconto = 0.0;
                    else
                        taxaDesconto = precoBase.getTabelaPreco().getTaxaDescontoMaximo();
                }else
                    taxaDesconto = precoBase.getTabelaPreco().getTaxaDescontoMaximo();
                break;
            //Não permitir preço abaixo do percentual parametrizado na regra de desconto relacionada ao produto
            case 6:
                RegrasDescontoController rdc = new RegrasDescontoController();
                RegraDesconto regraDesconto = rdc.getDescontoMaximo(this, PedidoController.pedidoAtual.getCliente());
                // With an item, having no rule or a blocked promotion both give 0. Without an
                // item, only a missing rule does.
                if (item != null) {
                    if (regraDesconto != null) {
                        if (precoBase.isPromocao(item) && chave.getBloquearDescontoPromocao())
                            taxaDesconto = 0.0;
                        else
                            taxaDesconto = regraDesconto.getDesconto();
                    }else{
                        taxaDesconto = 0.0;
                    }
                }else
                    if (regraDesconto != null)
                        taxaDesconto = regraDesconto.getDesconto();
                    else
                        taxaDesconto = 0.0;
                break;
        }
        return taxaDesconto;
    }

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public Long getReferencia() {
		return referencia;
	}
	public void setReferencia(Long referencia) {
		this.referencia = referencia;
	}
	public String getCodigoBarras() {
		return codigoBarras;
	}
	public void setCodigoBarras(String codigoBarras) {
		this.codigoBarras = codigoBarras;
	}
	public String getCodigoFabrica() {
		return codigoFabrica;
	}
	public void setCodigoFabrica(String codigoFabrica) {
		this.codigoFabrica = codigoFabrica;
	}
	public String getCodigoInterno() {
		return codigoInterno;
	}
	public void setCodigoInterno(String codigoInterno) {
		this.codigoInterno = codigoInterno;
	}
	public String getDescricao() {
		return descricao;
	}
	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}
	public Double getEstoque() {
		return estoque;
	}
	public void setEstoque(Double estoque) {
		this.estoque = estoque;
	}
	public UnidadeMedida getUnidadeMedida() {
		return unidadeMedida;
	}
	public void setUnidadeMedida(UnidadeMedida unidadeMedida) {
		this.unidadeMedida = unidadeMedida;
	}
	public String getNcm() {
		return ncm;
	}
	public void setNcm(String ncm) {
		this.ncm = ncm;
	}
	public Grupo getGrupo() {
		return grupo;
	}
	public void setGrupo(Grupo grupo) {
		this.grupo = grupo;
	}
	public SubGrupo getSubGrupo() {
		return subGrupo;
	}
	public void setSubGrupo(SubGrupo subGrupo) {
		this.subGrupo = subGrupo;
	}
	/**
	 * Boxes the primitive column value, so it never returns null.
	 */
	public Boolean isAtivo() {
		return isAtivo;
	}
	public void setAtivo(Boolean ativo) {
		isAtivo = ativo;
	}
	public String getObservacao() {
		// A missing note reads as "", which converteHtmlEntities relies on.
		return observacao != null ? observacao : "";
	}
	public void setObservacao(String observacao) {
		this.observacao = observacao;
	}
	public Double getCusto() {
		// A missing cost reads as 0.0, which feeds policy 1 in both pricing methods.
		return custo == null ? 0.0 : custo;
	}
	public void setCusto(Double custo) {
		this.custo = custo;
	}
	public Integer getMarcaId() {
		return marcaId;
	}
	public void setMarcaId(Integer marcaId) {
		this.marcaId = marcaId;
	}
	public Integer getFamiliaId() {
		return familiaId;
	}
	public void setFamiliaId(Integer familiaId) {
		this.familiaId = familiaId;
	}
	public ArrayList<Imagem> getImagens() {
		// Builds a new list of images whose picture path is non-null and names a file that exists,
		// so images whose files were deleted are dropped.
		ArrayList<Imagem> lista = new ArrayList<>();
		for (Imagem img : imagens){
			if (img.getPicture() != null){
				File imgFile = new File(img.getPicture());
				if (imgFile.exists()){
					lista.add(img);
				}
			}
		}
		return lista;
	}

    @Override
    public ValidacaoModel validacao() {
        // Collects one field and message pair per failed rule and returns an error flag of false
        // with "ok" when none failed, or true with "Erro de Validação" and the pairs otherwise.
        ArrayList<Pair<String, String >> campos = new ArrayList<>();
        if (unidadeMedida == null)
            campos.add(new Pair<String, String>("unidadeMedida", "Campo not null"));
        if (referencia == null || referencia <= 0)
            campos.add(new Pair<String, String>("referencia", "Campo deve ser maior que 0 (zero)"));
        return campos.size() == 0 ? new ValidacaoModel(false, "ok", campos) : new ValidacaoModel(true, "Erro de Validação", campos);
    }
}
