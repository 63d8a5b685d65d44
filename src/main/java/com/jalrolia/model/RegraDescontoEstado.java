/*
 * Row linking one discount rule to one state; both links are foreign columns that store only the
 * linked row's id, and ativo marks whether that pairing is active.
 */
package com.jalrolia.model;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Links a discount rule to a client's state.
 */
@DatabaseTable
public class RegraDescontoEstado extends Model {

	/**
	 * Set by the caller, because ORMLite generates no value for a column declared with id=true.
	 */
	@Expose(serialize = true)
	@DatabaseField(id=true)
	private int id;

	@DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = false )
	private RegraDesconto regraDesconto;

	/**
	 * Only the id is stored and loaded.
	 */
	@DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = false )
	private Estado estado;

	@DatabaseField(canBeNull = false,defaultValue="0")
	private Integer ativo;

	public void setRegraDesconto(RegraDesconto regraDesconto) {
		this.regraDesconto = regraDesconto;
	}

	public void setEstado(Estado estado) {
		this.estado = estado;
	}

	@Override
	public void converteHtmlEntities() {
	}
}
