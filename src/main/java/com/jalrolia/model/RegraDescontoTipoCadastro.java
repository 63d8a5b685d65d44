/*
 * Persists, through ORMLite, the link between one discount rule and an integer registration-type
 * code, with an integer activity flag. The class only stores and returns values, and its HTML
 * conversion does nothing.
 */
package com.jalrolia.model;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class RegraDescontoTipoCadastro extends Model {

    @Expose(serialize = true)
    @DatabaseField(id = true)
    private int id;

    /**
     * A bare integer code with no foreign relation, so nothing else is loaded with it.
     */
    @DatabaseField(canBeNull = false)
    private Integer tipoCadastro;

    /**
     * Not auto-refreshed: only the rule's id is present after a query until it is refreshed
     * through its DAO.
     */
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = false)
    private RegraDesconto regraDesconto;

    /**
     * NOT NULL column with a default of 0.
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

    public Integer getTipoCadastro() {
        return tipoCadastro;
    }

    public void setTipoCadastro(Integer tipoCadastro) {
        this.tipoCadastro = tipoCadastro;
    }

    @Override
    public void converteHtmlEntities() {

    }
}
