/*
 * Links a discount rule to one client, identified by an integer ERP client id rather than a
 * foreign client object. It also carries its own integer active flag.
 */
package com.jalrolia.model;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class RegraDescontoCliente extends Model {

	@Expose(serialize = true)
	@DatabaseField(id=true)
	private int id;

	/**
	 * Not auto-refreshed, so only the rule's id is present after a load.
	 */
	@DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = false )
	private RegraDesconto regraDesconto;

	/**
	 * Stored as a plain required number, so no client row is loaded through this link.
	 */
	@DatabaseField(canBeNull = false)
	private Integer clienteIdErp;
	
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

    public Integer getClienteIdErp() {
        return clienteIdErp;
    }

    public void setClienteIdErp(Integer clienteIdErp) {
        this.clienteIdErp = clienteIdErp;
    }

    @Override
	public void converteHtmlEntities() {
	}
}
