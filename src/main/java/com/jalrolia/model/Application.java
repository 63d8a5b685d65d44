package com.jalrolia.model;

import com.jalrolia.utils.ValidacaoModel;
import com.j256.ormlite.field.DatabaseField;

/**
 * Classe responsável por armazenar as configurações/preferência da  aplicação
 * é essa classe que guarda o ultimo filtro utilizado pelo sistema para filtrar
 * os produtos.
 */
public class Application extends Model {

    /**
     * Assigned by the caller, not generated, so every instance must be given its key before
     * saving.
     */
    @DatabaseField(id = true)
    private int id;
    /**
     * Nullable: stays null until a filter is stored, and is loaded with this row.
     */
    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true)
    private ProdutoFiltro ultimoFiltroUtilizado;

    public ProdutoFiltro getUltimoFiltroUtilizado() {
        return ultimoFiltroUtilizado;
    }

    public void setUltimoFiltroUtilizado(ProdutoFiltro ultimoFiltroUtilizado) {
        this.ultimoFiltroUtilizado = ultimoFiltroUtilizado;
    }

    @Override
    public void converteHtmlEntities() {

    }

    /**
     * No checks; always reports success.
     */
    @Override
    public ValidacaoModel validacao() {
        super.validacao();

        valida.setErro(false);

        return valida;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
