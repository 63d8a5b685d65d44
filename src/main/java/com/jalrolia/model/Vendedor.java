package com.jalrolia.model;

import android.util.Pair;

import com.jalrolia.utils.ValidacaoModel;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;

/**
 * Seller. The id is the server's, so the access key, the orders and the portfolios all refer to
 * the same number.
 */
public class Vendedor extends Model {

    @DatabaseField(id = true)
    private int id;
    @DatabaseField(canBeNull = false)
    private String nome;

    /**
     * Both id and nome are required, so a record carrying only the id cannot blank the stored
     * name on createOrUpdate.
     */
    @Override
    public ValidacaoModel validacao() {
        super.validacao();
        ArrayList<Pair<String, String>> campos = new ArrayList<Pair<String, String>>();

        if (id == 0) {
            campos.add(new Pair<String, String>("id", "não pode ser nulo"));
        }

        if (nome == null || nome.equals("")) {
            campos.add(new Pair<String, String>("nome", "não pode estar vazio"));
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

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNome() {
        return nome;
    }
}
