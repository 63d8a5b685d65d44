/*
 * Stores an extra portfolio grant as a pair of plain ids, a seller and a portfolio. validacao()
 * fails when either id is null, and isAtivo is not checked.
 */
package com.jalrolia.model;

import android.util.Pair;

import com.jalrolia.utils.ValidacaoModel;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;

/**
 * Gives a seller access to a client portfolio besides the ones the seller owns. Received with
 * flat ids; the table is rebuilt on every sync.
 */
public class CarteiraClientesVendedor extends Model {

    /**
     * This is a locally generated key, unlike the server-keyed models. Rows carry no server id,
     * which fits a table that is refilled in full.
     */
    @DatabaseField(generatedId = true)
    private int id;
    /**
     * These are plain Integer columns, not foreign fields, so no Vendedor or CarteiraClientes
     * object is ever loaded. Lookups compare these numbers directly.
     */
    @DatabaseField(canBeNull = false)
    private Integer vendedor_id;
    @DatabaseField(canBeNull = false)
    private Integer carteiraClientes_id;
    @DatabaseField(canBeNull = false, defaultValue = "false")
    private Boolean isAtivo;

    @Override
    public ValidacaoModel validacao() {
        super.validacao();
        ArrayList<Pair<String, String>> campos = new ArrayList<Pair<String, String>>();

        // A null check works here because the fields are boxed. An id of 0 would still pass.
        if (vendedor_id == null) {
            campos.add(new Pair<String, String>("vendedor", "deve ser preenchido"));
        }

        if (carteiraClientes_id == null) {
            campos.add(new Pair<String, String>("carteira de clientes", "deve ser preenchida"));
        }

        // The errors are attached only on failure. On success the result keeps the base "ok"
        // state, now set again explicitly.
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
}
