/*
 * Row linking one discount rule to one supplier; the rule is a foreign column holding its id, the
 * supplier a plain integer, and ativo marks whether the link is active.
 */
package com.jalrolia.model;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Links a discount rule to a supplier by plain id, compared with ProdutoFornecedor.fornecedorId.
 */
@DatabaseTable
public class RegraDescontoFornecedor extends Model {

	/**
	 * Assigned by the caller, as ORMLite generates no value for an id=true column.
	 */
	@Expose(serialize = true)
	@DatabaseField(id=true)
	private int id;

	@DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = false )
	private RegraDesconto regraDesconto;

	@DatabaseField(canBeNull = false)
	private Integer fornecedorId;

	@DatabaseField(canBeNull = false,defaultValue="0")
	private Integer ativo;

	public void setRegraDesconto(RegraDesconto regraDesconto) {
		this.regraDesconto = regraDesconto;
	}

	public void setFornecedorId(Integer fornecedorId) {
		this.fornecedorId = fornecedorId;
	}

	@Override
	public void converteHtmlEntities() {
	}
}
