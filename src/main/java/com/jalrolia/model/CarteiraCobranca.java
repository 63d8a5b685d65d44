/*
 * Stores a billing portfolio keyed by the server's id. validacao() requires a non-zero id and a
 * non-empty description, and toString() feeds the description to the spinner.
 */
package com.jalrolia.model;

import android.util.Pair;

import com.jalrolia.utils.ValidacaoModel;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;

/**
 * Billing portfolio chosen when finishing an order. The id is the server's, since orders send
 * getId() as carteiraCobranca_id.
 */
public class CarteiraCobranca extends Model {

    /**
     * Set from the server, never generated. getId() returns it as is, and orders send it as
     * carteiraCobranca_id.
     */
    @DatabaseField(id = true)
    private int id;
    @DatabaseField(canBeNull = false)
    private String descricao;
    @DatabaseField(canBeNull = false, defaultValue = "false")
    private Boolean isAtivo;

    @Override
    public ValidacaoModel validacao() {
        super.validacao();
        ArrayList<Pair<String, String>> campos = new ArrayList<Pair<String, String>>();

        if (id == 0) {
            campos.add(new Pair<String, String>("id", "não pode ser nulo"));
        }

        // The test compares against "" without trimming, so a description made only of spaces
        // passes.
        if (descricao == null || descricao.equals("")) {
            campos.add(new Pair<String, String>("descrição", "não pode estar vazia"));
        }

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

    /**
     * The description, as shown in the billing spinner.
     */
    @Override
    public String toString() {
        // A row with a null descricao would show as null in the spinner, since the value is
        // returned unchanged.
        return descricao;
    }

    public int getId() {
        return id;
    }
}
