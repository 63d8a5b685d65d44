/*
 * Persists, through ORMLite, the link between one discount rule and one price table, with an
 * integer activity flag. Both sides are foreign objects that are not auto-refreshed, and the HTML
 * conversion does nothing.
 */
package com.jalrolia.model;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class RegraDescontoTabelaPreco extends Model {

    @Expose(serialize = true)
    @DatabaseField(id = true)
    private int id;

    /**
     * foreignAutoRefresh is false, so a loaded row holds a TabelaPreco with only its id set.
     * Refresh it through its DAO to get the description and rate.
     */
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = false)
    private TabelaPreco tabelaPreco;

    /**
     * Likewise, only the rule's id is populated on load.
     */
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = false)
    private RegraDesconto regraDesconto;

    /**
     * NOT NULL, with a column default of 0.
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

    public TabelaPreco getTabelaPreco() {
        return tabelaPreco;
    }

    public void setTabelaPreco(TabelaPreco tabelaPreco) {
        this.tabelaPreco = tabelaPreco;
    }

    @Override
    public void converteHtmlEntities() {

    }
}
