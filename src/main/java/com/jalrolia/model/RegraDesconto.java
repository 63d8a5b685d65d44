/*
 * Holds one discount rule with a required date range, an integer active flag, a percentage and an
 * automatic-launch flag, and Gson exposes every field. Produto's pricing policy 6 reads
 * getDesconto as a percentage, both to lower the minimum price and as the maximum discount rate.
 * The client, client-portfolio and family link tables point back to these rows.
 */
package com.jalrolia.model;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class RegraDesconto extends Model {

	@Expose(serialize = true)
	@DatabaseField(id=true)
	private int id;
	
	@Expose(serialize = true)
	@DatabaseField
	private String descricao;
	/**
	 * Both dates are required columns.
	 */
	@Expose(serialize = true)
	@DatabaseField(canBeNull = false)
	private Date dataInicial;
	@Expose(serialize = true)
	@DatabaseField(canBeNull = false)
	private Date dataFinal;	
	
	/**
	 * Kept as an Integer rather than a boolean, and the database sets 0 when it is left unset.
	 */
	@Expose(serialize = true)
	@DatabaseField(canBeNull = false,defaultValue="0")
	private Integer ativo;
	/**
	 * Read as a percentage by Produto, so 15 multiplies the base price by 0.85. The column may
	 * hold null.
	 */
	@Expose(serialize = true)
	@DatabaseField
	private Double desconto;
	@Expose(serialize = true)
	@DatabaseField
	private Integer lancarAutomaticamente;

	@Override
	public void converteHtmlEntities() {}


    public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getDescricao() {
		return descricao;
	}
	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public Date getDataInicial() {
		return dataInicial;
	}

	public void setDataInicial(Date dataInicial) {
		this.dataInicial = dataInicial;
	}

	public Date getDataFinal() {
		return dataFinal;
	}

	public void setDataFinal(Date dataFinal) {
		this.dataFinal = dataFinal;
	}

	public Integer getAtivo() {
		return ativo;
	}
	public void setAtivo(Integer ativo) {
		this.ativo = ativo;
	}
	public Double getDesconto() {
		return desconto;
	}
	public void setDesconto(Double desconto) {
		this.desconto = desconto;
	}
    public Integer getLancarAutomaticamente() {
        return lancarAutomaticamente;
    }

    public void setLancarAutomaticamente(Integer lancarAutomaticamente) {
        this.lancarAutomaticamente = lancarAutomaticamente;
    }
}
