/*
 * Persists, through ORMLite, the link between one discount rule and one region id, with an integer
 * activity flag. The class only stores and returns values, and its HTML conversion does nothing.
 */
package com.jalrolia.model;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class RegraDescontoRegiao extends Model {

    @Expose(serialize = true)
    @DatabaseField(id = true)
    private int id;

    /**
     * A plain integer id, so loading this row never queries a region table.
     */
    @DatabaseField(canBeNull = false)
    private Integer regiaoId;

    /**
     * Without auto-refresh, only the rule's id is filled on load. Refresh it through its DAO
     * before reading its other fields.
     */
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = false)
    private RegraDesconto regraDesconto;

    /**
     * NOT NULL column whose schema default is 0.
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

    public Integer getRegiaoId() {
        return regiaoId;
    }

    public void setRegiaoId(Integer regiaoId) {
        this.regiaoId = regiaoId;
    }

    @Override
    public void converteHtmlEntities() {

    }
}
