/*
 * Links one discount rule to an integer consumption-type code, with an integer activity flag, in
 * ORMLite fields. The class only stores and returns values, and its HTML conversion does nothing.
 */
package com.jalrolia.model;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;

public class RegraDescontoTipoConsumo extends Model {

    @Expose(serialize = true)
    @DatabaseField(id = true)
    private int id;

    /**
     * A plain integer code, not a foreign key object.
     */
    @DatabaseField(canBeNull = false)
    private Integer tipoConsumo;

    /**
     * Loaded with only its id set, because foreignAutoRefresh is false.
     */
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = false)
    private RegraDesconto regraDesconto;

    /**
     * Declared NOT NULL with a schema default of 0.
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

    public Integer getTipoConsumo() {
        return tipoConsumo;
    }

    public void setTipoConsumo(Integer tipoConsumo) {
        this.tipoConsumo = tipoConsumo;
    }

    @Override
    public void converteHtmlEntities() {

    }
}
