package com.jalrolia.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

/**
 * The order being edited, kept as JSON in a single row with id 1 so it survives a restart.
 */
public class PedidoAtual extends Model {

    @DatabaseField(id = true)
    private int id = 1;
    @DatabaseField(dataType = DataType.LONG_STRING)
    private String json;

    @Override
    public void converteHtmlEntities() {
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }
}
