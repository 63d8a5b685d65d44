/*
 * Price table with a caller-supplied id, an optional promotion booklet, a description, a maximum
 * discount rate and an active flag, all marked for Gson serialization. validacao checks the id and
 * the description, then writes the outcome into the valida field inherited from the superclass,
 * which it returns. converteHtmlEntities passes the description through the inherited htmlToStr.
 */
package com.jalrolia.model;

import android.util.Pair;

import com.google.gson.annotations.Expose;
import com.jalrolia.utils.ValidacaoModel;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;

public class TabelaPreco extends Model {

    @Expose(serialize = true)
    @DatabaseField(id = true)
    private int id;

    /**
     * foreignAutoRefresh is true, so loading a price table also queries its booklet. canBeNull is
     * not set, so the column accepts null under ORMLite's default.
     */
    @Expose(serialize = true)
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private CadernoPromocao cadernoPromocao;

    @Expose(serialize = true)
    @DatabaseField(canBeNull = false)
    private String descricao;

    /**
     * NOT NULL, with a schema default of 0.0.
     */
    @Expose(serialize = true)
    @DatabaseField(canBeNull = false, defaultValue = "0.0")
    private Double taxaDescontoMaximo;

    /**
     * NOT NULL Boolean with a schema default of true. It is read through getIsAtivo.
     */
    @Expose(serialize = true)
    @DatabaseField(canBeNull = false, defaultValue = "true")
    private Boolean isAtivo;

    public Boolean getIsAtivo() {
        return isAtivo;
    }

    public void setIsAtivo(Boolean ativo) {
        isAtivo = ativo;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public int getId() {
        return id;
    }

    public Double getTaxaDescontoMaximo() {
        return taxaDescontoMaximo;
    }

    public void setTaxaDescontoMaximo(Double taxaDescontoMaximo) {
        this.taxaDescontoMaximo = taxaDescontoMaximo;
    }

    public void setId(int id) {
        this.id = id;
    }

    public CadernoPromocao getCadernoPromocao() {
        return cadernoPromocao;
    }

    public void setCadernoPromocao(CadernoPromocao cadernoPromocao) {
        this.cadernoPromocao = cadernoPromocao;
    }

    @Override
    public void converteHtmlEntities() {
        this.descricao = htmlToStr(this.descricao);
    }

    @Override
    public ValidacaoModel validacao() {
        // The returned object is not kept; the checks below fill the inherited valida field
        // instead.
        super.validacao();
        ArrayList<Pair<String, String>> campos = new ArrayList<>();

        // An id of 0 is reported under the message "não pode ser nulo".
        if (id == 0) {
            campos.add(new Pair<>("id", "não pode ser nulo"));
        }

        if (descricao == null || descricao.equals("")) {
            campos.add(new Pair<>("descrição", "não pode esta vazio!"));
        }

        // Example: id 5 with description "" gives one pair, so the error is set and campos holds
        // only the description entry.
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

}
