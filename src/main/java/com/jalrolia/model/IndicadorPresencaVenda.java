package com.jalrolia.model;

import com.j256.ormlite.field.DatabaseField;

/**
 * Fixed list of sale-presence indicators (codes 1 to 6) seeded by
 * IndicadorPresencaVendaController.
 */
public class IndicadorPresencaVenda extends Model {

    @DatabaseField(id = true)
    private Integer id;
    @DatabaseField(canBeNull = false)
    private String descricao;

    public IndicadorPresencaVenda() {
    }

    public IndicadorPresencaVenda(int id, String descricao) {
        this.id = id;
        this.descricao = descricao;
    }

    @Override
    public void converteHtmlEntities() {
    }

    /**
     * The description, as shown in the spinner.
     */
    @Override
    public String toString() {
        return descricao;
    }

    public Integer getId() {
        return id;
    }
}
