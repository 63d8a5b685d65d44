/*
 * Links a discount rule to a client portfolio, with its own integer active flag. Only the id is
 * exposed to Gson.
 */
package com.jalrolia.model;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class RegraDescontoCarteiraCliente extends Model {
	
	@Expose(serialize = true)
	@DatabaseField(id=true)
	private int id;

	/**
	 * With foreignAutoRefresh off, a loaded row holds only the ids of the portfolio and the rule,
	 * and their other fields stay empty until they are refreshed.
	 */
	@DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = false )
	private CarteiraClientes carteiraClientes;
	
	@DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = false )
	private RegraDesconto regraDesconto;
	
	/**
	 * Defaults to 0 in the database, and isAtivo returns this Integer as it is, not a boolean.
	 */
	@DatabaseField(canBeNull = false,defaultValue="0")
	private Integer ativo;
	
	public Integer isAtivo() {
		return ativo;
	}

	public void setAtivo(Integer ativo) {
		this.ativo = ativo;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public CarteiraClientes getCarteiraClientes() {
		return carteiraClientes;
	}

	public void setCarteiraClientes(CarteiraClientes carteiraClientes) {
		this.carteiraClientes = carteiraClientes;
	}

	public RegraDesconto getRegraDesconto() {
		return regraDesconto;
	}

	public void setRegraDesconto(RegraDesconto regraDesconto) {
		this.regraDesconto = regraDesconto;
	}

	@Override
	public void converteHtmlEntities() {
	}
}
