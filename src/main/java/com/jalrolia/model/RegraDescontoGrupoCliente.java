/*
 * Persists, through ORMLite, the link between one discount rule and one customer-group id, with an
 * integer activity flag. The class only stores and returns values, and its HTML conversion does
 * nothing.
 */
package com.jalrolia.model;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class RegraDescontoGrupoCliente extends Model {

    @Expose(serialize = true)
    @DatabaseField(id = true)
    private int id;

    /**
     * Kept as a bare integer id, not a foreign object, so no group row is loaded with this entity.
     */
    @DatabaseField(canBeNull = false)
    private Integer grupoClienteId;

    /**
     * With foreignAutoRefresh off, a query fills in only the rule's id. Refresh it through its DAO
     * to load the other columns.
     */
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = false)
    private RegraDesconto regraDesconto;

    /**
     * Stored as NOT NULL, with a column default of 0.
     */
    @DatabaseField(canBeNull = false, defaultValue = "0")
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

    public Integer getGrupoClienteId() {
        return grupoClienteId;
    }

    public void setGrupoClienteId(Integer grupoClienteId) {
        this.grupoClienteId = grupoClienteId;
    }

    @Override
    public void converteHtmlEntities() {

    }
}
