/*
 * Payment condition record persisted by ORMLite; only id is marked for Gson serialization.
 * validacao requires a non-zero id and a non-empty descricao, and converteHtmlEntities decodes
 * HTML in descricao in place.
 */
package com.jalrolia.model;

import android.text.Html;
import android.util.Pair;

import com.google.gson.annotations.Expose;
import com.jalrolia.utils.ValidacaoModel;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;

public class CondPag extends Model {

    /**
     * An assigned key, not a generated one; validacao treats 0 as missing, because an unset int is
     * 0.
     */
    @Expose(serialize = true)
    @DatabaseField(id = true)
    private int id;
    @Expose(serialize = false)
    @DatabaseField(canBeNull = false)
    private String descricao;
    @Expose(serialize = false)
    @DatabaseField(canBeNull = false, defaultValue = "true")
    private Boolean isAtivo;
    /**
     * getAcrescimoFinal returns 0 for null, which matches the column default of 0.0.
     */
    @Expose(serialize = false)
    @DatabaseField(canBeNull = false, defaultValue = "0.0")
    private Double acrescimoFinal;

    @Override
    public ValidacaoModel validacao() {
        super.validacao();
        ArrayList<Pair<String, String>> campos = new ArrayList<Pair<String, String>>();

        // An int cannot be null, so 0 stands for unset. Example: id 0 with descricao "" adds two
        // pairs, and erro becomes true.
        if (id == 0) {
            campos.add(new Pair("id", "não pode ser nulo"));
        }

        if (descricao == null || descricao.equals("")) {
            campos.add(new Pair("descrição", "não pode esta vazio!"));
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
        // Html.fromHtml parses the text as HTML, so entities such as &amp; become & and any tags
        // are dropped. Run it only once, because a second pass would also turn an escaped
        // "&amp;lt;" into "<".
        this.descricao = Html.fromHtml(this.descricao).toString();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public Boolean getIsAtivo() {
        return isAtivo;
    }

    public void setIsAtivo(Boolean isAtivo) {
        this.isAtivo = isAtivo;
    }

    public Double getAcrescimoFinal() {
        return this.acrescimoFinal == null ? 0 : this.acrescimoFinal;
    }

    public void setAcrescimoFinal(Double acrescimoFinal) {
        this.acrescimoFinal = acrescimoFinal;
    }

    @Override
    public String toString() {
        // Any String conversion of the object, such as by an ArrayAdapter, shows the description,
        // or null if it is unset.
        return this.descricao;
    }
}
