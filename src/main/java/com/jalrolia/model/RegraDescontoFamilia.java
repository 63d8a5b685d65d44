/*
 * Links a discount rule to a product family, identified by a required integer id rather than a
 * foreign object. It also carries an integer active flag that defaults to 0.
 */
package com.jalrolia.model;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class RegraDescontoFamilia extends Model {

	@Expose(serialize = true)
	@DatabaseField(id=true)
	private int id;
	
	/**
	 * Not auto-refreshed, so only the rule's id is filled in after a load.
	 */
	@DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = false )
	private RegraDesconto regraDesconto;

    /**
     * A plain number of the same Integer kind as Produto.familiaId, and no family object is loaded
     * from it.
     */
    @DatabaseField(canBeNull = false)
    private Integer familiaId;
	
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

	public RegraDesconto getRegraDesconto() {
		return regraDesconto;
	}

	public void setRegraDesconto(RegraDesconto regraDesconto) {
		this.regraDesconto = regraDesconto;
	}

    public Integer getFamiliaId() {
        return familiaId;
    }

    public void setFamiliaId(Integer familiaId) {
        this.familiaId = familiaId;
    }

    @Override
	public void converteHtmlEntities() {
	}
}
