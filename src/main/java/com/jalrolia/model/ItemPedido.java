/*
 * One line of an order: the product, quantity, unit price and the price it started from, interest,
 * the discount or surcharge between those two prices, tax amounts and stock-check results.
 * setValor rounds its inputs through formatDouble, works out desconto or acrescimo from the gap to
 * valorOriginal, and asks the owning Pedido to recompute its totals; setQuantidade does the same
 * for quantity. setJuros reprices the item by removing the old interest and applying the new one,
 * with the price floored at the product minimum. validacao checks product, minimum price, quantity
 * and value, and lists every failing field.
 */
package com.jalrolia.model;

import android.util.Log;
import android.util.Pair;

import com.google.gson.annotations.Expose;
import com.jalrolia.controllers.ChaveAcessoController;
import com.jalrolia.utils.GenericUtils;
import com.jalrolia.utils.ValidacaoModel;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;

public class ItemPedido extends Model {

	@DatabaseField(generatedId = true)
	@Expose(serialize = true)
	private int id;

    @DatabaseField(canBeNull = true)
    @Expose(serialize = false)
    private String mensagemValidacao;
	
	/**
	 * maxForeignAutoRefreshLevel = 3 lets ORMLite load the Produto and its own foreign objects up
	 * to three levels deep when the item is read.
	 */
	@DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
	@Expose(serialize = true)
	private Produto produto;
	
	@DatabaseField(canBeNull = false)
	@Expose(serialize = true)
	private Double quantidade;
	
	@DatabaseField(canBeNull = false)
	@Expose(serialize = true)
	private Double valor;
	
	/**
	 * transient and serialize = false both keep the order out of the item's JSON; in the table it
	 * is the pedido_id foreign key.
	 */
	@DatabaseField(canBeNull = false, columnName = "pedido_id", foreign = true, foreignAutoRefresh = true)
	@Expose(serialize = false)
	private transient Pedido pedido;
	
	/**
	 * The column defaults to price table id 1 when none is given.
	 */
	@DatabaseField(canBeNull = false,defaultValue = "1", foreign = true)
	@Expose(serialize = false)
	private transient TabelaPreco tabelaPreco;
	
	@DatabaseField(canBeNull = false)
	@Expose(serialize = true)
	private Double juros;
	
	@DatabaseField(canBeNull = false)
	@Expose(serialize = true)
	private Double valorOriginal;
	
	@DatabaseField(canBeNull = false,defaultValue = "0.0")
	@Expose(serialize = true)
	private Double desconto;
	
	@DatabaseField(canBeNull = false,defaultValue = "0.0")
	@Expose(serialize = true)
	private Double acrescimo;
	@Expose(serialize = true)
	public int produto_id;
	@Expose(serialize = true)
	public int tabela_preco_id;
	private boolean calculando=false;
	@Expose(serialize = false)
	@DatabaseField(canBeNull = false, defaultValue = "0.00")
	private Double valorST;
	@Expose(serialize = false)
	@DatabaseField(canBeNull = false, defaultValue = "0.00")
	private Double valorIPI;

	@Expose(serialize = false)
	@DatabaseField(canBeNull = false,defaultValue = "false")
	private Boolean estoqueValidado=false;

	@Expose(serialize = false)
	@DatabaseField(canBeNull = false,defaultValue = "0.00")
	private Double quantidadeDisponivel=0.00d;

	ChaveAcessoController chaveAcessoController;



	public String getMensagemValidacao() {
		return mensagemValidacao;
	}

	public void setMensagemValidacao(String mensagemValidacao) {
		this.mensagemValidacao = mensagemValidacao;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Produto getProduto() {
		return produto;
	}

	public void setProduto(Produto produto) {
		this.produto = produto;
	}

	public TabelaPreco getTabelaPreco() {
		return tabelaPreco;
	}

	public void setTabelaPreco(TabelaPreco tabelaPreco) {
		this.tabelaPreco = tabelaPreco;
	}

	public Double getValor() {
		return valor;
	}

	public void setValor(Double valor, Double juros, Double valorOriginal) {
		this.valor = formatDouble(valor);
		this.valorOriginal = formatDouble(valorOriginal);
		this.juros = formatDouble(juros);
		// Example: valor 9.50 with valorOriginal 10.00 gives desconto 0.50 and acrescimo 0, while
		// valor 10.40 gives acrescimo 0.40 and desconto 0. The comparisons use the values after
		// formatDouble.
		if (this.valor < getValorOriginal()) {
			this.desconto = getValorOriginal() - this.valor;
			this.acrescimo = 0d;
		} else if (this.valor > getValorOriginal()) {
			this.acrescimo = this.valor - getValorOriginal();
			this.desconto = 0d;
		} else {
			this.acrescimo = 0d;
			this.desconto = 0d;
		}

		// Totals are refreshed only when the item is already attached to an order, so call
		// setPedido before setting price or quantity if the order's totals must follow.
		if (this.pedido != null)
			this.pedido.recalculaTotais();
	}

	public Double getQuantidadeDisponivel() {

		return quantidadeDisponivel;
	}

	public void setQuantidadeDisponivel(Double quantidadeDisponivel) {

		this.quantidadeDisponivel = quantidadeDisponivel;
	}

	public Boolean getEstoqueValidado() {
		return estoqueValidado;
	}

	public void setEstoqueValidado(Boolean estoqueValidado) {
		this.estoqueValidado = estoqueValidado;
	}

	public Double getQuantidade() {
		return quantidade;
	}

	public void setQuantidade(Double quantidade) {

		this.quantidade = formatDouble(quantidade);

		if (this.pedido != null)
			this.pedido.recalculaTotais();


	}

	public Pedido getPedido() {
		return pedido;
	}

	public void setPedido(Pedido pedido) {
		this.pedido = pedido;
	}
	
	/**
	 * Markup over cost in percent: valor 12 on a cost of 10 gives 120 - 100 = 20. The division is
	 * floating point, so a zero cost yields Infinity rather than an exception, while a null
	 * produto throws.
	 */
	public Double getMargem(){
		return ((valor * 100)/this.produto.getCusto()) - 100;
	}
	
	public Double getJuros() {
		return juros;
	}

	public void setJuros(Double juros) {
		// valor and valorOriginal hold the old juros. Each is taken back to the price it came
		// from, rounded as setValor stored it, and gets the new juros as Preco.getPrecoFinal adds
		// it, so the increase counts once and the item keeps its own discount or surcharge.
		// Example: 4.40 under 3% is stored as 4.53; with juros 0 it is 4.40 again.
		Double preco = formatDouble(valor / (1 + (this.juros / 100)));
		Double original = formatDouble(valorOriginal / (1 + (this.juros / 100)));
		Double novo = preco + (preco * (juros / 100.0));
		// The old juros and the product are both read here, so neither may be null when setJuros
		// is called.
		Double minimo=this.getProduto().getPrecoMinimo(this);
		// Only the sale price is raised to the minimum; the original keeps the plain interest
		// increase. A clamp therefore shrinks the discount or turns it into a surcharge.
		setValor(novo < minimo ? minimo : novo, juros, original + (original * (juros / 100.0)));
	}

	public Double getValorOriginal() {
		return valorOriginal;
	}

	public void setValorOriginal(Double valorOriginal) {
		this.valorOriginal = valorOriginal;
	}

	public Double getDesconto() {
		return desconto;
	}

	public void setDesconto(Double desconto) {
		this.desconto = desconto;
	}

	@Override
	public void converteHtmlEntities() {

	}

	@Override
	public ValidacaoModel validacao(){

		// The returned object is unused; the checks fill valida, which comes from Model.
		super.validacao();
		ArrayList<Pair<String,String>> campos=new ArrayList<>();
		valida.setErro(false);

		if (this.getProduto() == null){
			valida.setErro(true);
			campos.add(new Pair("Produto ","não pode ser nullo"));
		}
		try {

			// A null produto, or any failure inside getPrecoMinimo, is caught below: it marks the
			// error and logs, but adds no entry to campos.
			if (GenericUtils.round(valor)<GenericUtils.round(this.getProduto().getPrecoMinimo(this))) {
				valida.setErro(true);
				campos.add(new Pair("Valor Unitário ", "valor mínimo é " + String.format("R$%5.2f", this.getProduto().getPrecoMinimo(this))));
			}

		}catch (Exception e){
			valida.setErro(true);
			Log.e("Valor Mínimo","Erro ao Validar Valor");

		}

		if (this.quantidade == null || this.quantidade <= 0) {
			valida.setErro(true);
			campos.add(new Pair("Quantidade ", "deve ser maior que zero"));
		}

		if ( this.getValor() == null || this.getValor() <= 0){
			valida.setErro(true);
			campos.add(new Pair("Valor ", "deve ser maior que zero"));
		}
		// On success no message is set here. campos is assigned below either way and is empty when
		// all checks pass.
		if(valida.erro){
			valida.setMensagem("Erro de Validação");

		}

		valida.setCampos(campos);
		return  valida;
	}

	public boolean isCalculando() {
		return calculando;
	}

	public void setCalculando(boolean calculando) {
		this.calculando = calculando;
	}



	public Double getValorIPI() {
		return valorIPI == null? 0d:valorIPI;
	}

	public void setValorIPI(Double valorIPI) {
		this.valorIPI = valorIPI;
	}

	public Double getValorST() {
		return valorST== null? 0d:valorST;
	}

	public void setValorST(Double valorST) {
		this.valorST = valorST;
	}

    public Double getAcrescimo() {
        return acrescimo;
    }

    public void setAcrescimo(Double acrescimo) {
        this.acrescimo = acrescimo;
    }
}
