package com.jalrolia.model;

import com.j256.ormlite.field.DatabaseField;

/**
 * Fixed list of consumption types (ids 0 to 6) seeded by TipoConsumoController.
 */
public class TipoConsumo extends Model {

    @DatabaseField(id = true)
    private Integer id;
    @DatabaseField(canBeNull = false)
    private String descricao;

    public TipoConsumo() {
    }

    public TipoConsumo(int id, String descricao) {
        this.id = id;
        this.descricao = descricao;
    }

    @Override
    public void converteHtmlEntities() {
    }

    /**
     * The description, as shown in the spinners.
     */
    @Override
    public String toString() {
        return descricao;
    }

    public Integer getId() {
        return id;
    }
}
