/*
 * Row linking a product to a CadernoPromocao, holding a quantity band and a value; it is persisted
 * by ORMLite and exchanged as JSON through Gson's @Expose flags. validacao adds no checks of its
 * own, and converteHtmlEntities does nothing.
 */
package com.jalrolia.model;

import com.google.gson.annotations.Expose;
import com.jalrolia.utils.ValidacaoModel;
import com.j256.ormlite.field.DatabaseField;

public class CadernoPromocaoProduto extends Model {

    /**
     * An assigned primary key, not a generated one, so it must be set before the row is stored.
     */
    @Expose(serialize = true)
    @DatabaseField(id = true)
    private int id;
    @Expose(serialize = true)
    @DatabaseField(canBeNull = false)
    private Double quantidadeInicial;
    @Expose(serialize = true)
    @DatabaseField(canBeNull = false)
    private Double quantidadeFinal;
    /**
     * The Produto is auto-refreshed when a row is read, but maxForeignAutoRefreshLevel = 2 limits
     * chained foreign refreshes to two levels.
     */
    @Expose(serialize = true)
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 2)
    private Produto produto;
    @Expose(serialize = true)
    private Integer produto_id;
    /**
     * Without foreignAutoRefresh, a loaded row holds a CadernoPromocao with only its id filled in;
     * the field is also left out of serialized JSON.
     */
    @Expose(serialize = false)
    @DatabaseField(canBeNull = false, foreign = true)
    private CadernoPromocao cadernoPromocao;
    @Expose(serialize = true)
    @DatabaseField(canBeNull = false)
    private Double valor;

    @Override
    public void converteHtmlEntities() {

    }

    @Override
    public ValidacaoModel validacao() {
        // Returns the base result unchanged, with no field checks here.
        return super.validacao();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Double getQuantidadeInicial() {
        return quantidadeInicial;
    }

    public void setQuantidadeInicial(Double quantidadeInicial) {
        this.quantidadeInicial = quantidadeInicial;
    }

    public Double getQuantidadeFinal() {
        return quantidadeFinal;
    }

    public void setQuantidadeFinal(Double quantidadeFinal) {
        this.quantidadeFinal = quantidadeFinal;
    }

    public Produto getProduto() {
        return produto;
    }

    public void setProduto(Produto produto) {
        this.produto = produto;
    }

    public CadernoPromocao getCadernoPromocao() {
        return cadernoPromocao;
    }

    public void setCadernoPromocao(CadernoPromocao cadernoPromocao) {
        this.cadernoPromocao = cadernoPromocao;
    }

    public Double getValor() {
        return valor;
    }

    public void setValor(Double valor) {
        this.valor = valor;
    }

    public Integer getProduto_id() {
        return produto_id;
    }

    public void setProduto_id(Integer produto_id) {
        this.produto_id = produto_id;
    }
}
