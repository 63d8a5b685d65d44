/*
 * Stores a client portfolio owned by a seller. validacao() builds on the base result and marks it
 * failed when the id is 0 or no seller is set.
 */
package com.jalrolia.model;

import android.util.Pair;

import com.jalrolia.utils.ValidacaoModel;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;

/**
 * Client portfolio owned by a seller. Received with the seller as a nested object, which the sync
 * stores first.
 */
public class CarteiraClientes extends Model {

    /**
     * The server's id is the primary key (id = true), so it is never generated locally. Left
     * unset, it is 0, which validacao() rejects.
     */
    @DatabaseField(id = true)
    private int id;
    /**
     * The column holds only the seller's id. Without foreignAutoRefresh, a loaded portfolio gets a
     * Vendedor that has just that id set.
     */
    @DatabaseField(foreign = true)
    private Vendedor vendedor;
    @DatabaseField(canBeNull = false, defaultValue = "false")
    private Boolean isAtivo;

    @Override
    public ValidacaoModel validacao() {
        // This call has to come first, because it creates the valida object that the checks below
        // fill in and return.
        super.validacao();
        ArrayList<Pair<String, String>> campos = new ArrayList<Pair<String, String>>();

        if (id == 0) {
            campos.add(new Pair<String, String>("id", "não pode ser nulo"));
        }

        if (vendedor == null) {
            campos.add(new Pair<String, String>("vendedor", "deve ser preenchido"));
        }

        // Both problems are collected before deciding, so one result can report a missing id and a
        // missing seller together.
        if (campos.size() == 0) {
            valida.setErro(false);
            valida.setMensagem("ok");
        } else {
            valida.setErro(true);
            valida.setMensagem("Erro de validação");
            valida.setCampos(campos);
        }
        return valida;
    }

    @Override
    public void converteHtmlEntities() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Vendedor getVendedor() {
        return vendedor;
    }
}
