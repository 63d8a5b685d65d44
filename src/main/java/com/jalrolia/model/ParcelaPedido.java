package com.jalrolia.model;

import com.j256.ormlite.field.DatabaseField;

/**
 * Table created with the schema; nothing reads or writes it yet.
 */
public class ParcelaPedido {

    @DatabaseField(generatedId = true)
    private int id;

    public ParcelaPedido() {
    }
}
