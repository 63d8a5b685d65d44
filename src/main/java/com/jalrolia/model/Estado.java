/*
 * State record with id, sigla and nome, persisted by ORMLite, with all three fields exposed to
 * Gson. validacao requires sigla and nome to be non-empty, and converteHtmlEntities decodes HTML
 * only in nome.
 */
package com.jalrolia.model;

import android.text.Html;
import android.util.Pair;

import com.google.gson.annotations.Expose;
import com.jalrolia.utils.ValidacaoModel;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;

public class Estado extends Model {

    /**
     * An assigned long key, not a generated one, so it must come from the caller or from JSON.
     */
    @Expose(serialize = true)
    @DatabaseField(id = true)
    private long id;
    @Expose(serialize = true)
    @DatabaseField(canBeNull = false, unique = false)
    private String sigla;
    @Expose(serialize = true)
    @DatabaseField(canBeNull = false)
    private String nome;

    public String getSigla() {
        return sigla;
    }

    public void setSigla(String sigla) {
        this.sigla = sigla;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public ValidacaoModel validacao() {

        // Works on the object returned by super.validacao(), held in a local variable that shadows
        // the inherited valida field inside this method.
        ValidacaoModel valida = super.validacao();
        ArrayList<Pair<String, String>> campos = new ArrayList<Pair<String, String>>();

        // Null and empty both fail. Example: sigla "SP" with nome "" yields one pair, for nome,
        // and erro becomes true.
        if (sigla == null || sigla.equals("")) {
            campos.add(new Pair("sigla", "não pode estar nulla"));
        }

        if (nome == null || nome.equals("")) {
            campos.add(new Pair("nome", "não pode ser nullo"));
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
        // sigla is left as stored; only nome passes through Html.fromHtml.
        this.nome = Html.fromHtml(this.nome).toString();
    }
}
