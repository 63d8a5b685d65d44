/*
 * ORMLite entity that Gson also fills from received records. Its id comes from the record and is
 * not generated. validacao reports the required fields through the result object inherited from
 * Model.
 */
package com.jalrolia.model;

import android.util.Pair;

import com.google.gson.annotations.Expose;
import com.jalrolia.utils.ValidacaoModel;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * Promotion book: quantity-band prices for products, valid from dataInicio to dataFim.
 */
public class CadernoPromocao extends Model {

    /**
     * id = true makes this the primary key, taken from the record; validacao treats 0 as missing.
     */
    @Expose(serialize = true)
    @DatabaseField(id = true)
    private int id;
    /**
     * DATE_LONG stores the date as milliseconds in a long column.
     */
    @Expose(serialize = true)
    @DatabaseField(canBeNull = false, dataType = DataType.DATE_LONG)
    private Date dataInicio;
    @Expose(serialize = true)
    @DatabaseField(canBeNull = false, dataType = DataType.DATE_LONG)
    private Date dataFim;
    /**
     * Active unless the received record says otherwise.
     */
    @DatabaseField(canBeNull = false, defaultValue = "true")
    private Boolean isAtivo = true;
    /**
     * Filled by Gson from the received record. Not exposed, so the items (which point back at
     * their product and prices) never travel inside a serialized product or order.
     */
    @ForeignCollectionField(eager = false)
    private Collection<CadernoPromocaoProduto> cadernoPromocaoProdutos = new ArrayList<CadernoPromocaoProduto>();

    @Override
    public ValidacaoModel validacao() {
        // The parent's check runs first; the shared valida object is then overwritten below with
        // this class's result.
        super.validacao();
        // Collects each failing field with its message; id 0 and no dataFim give two pairs and an
        // error result.
        ArrayList<Pair<String, String>> campos = new ArrayList<Pair<String, String>>();

        if (id == 0) {
            campos.add(new Pair<String, String>("id", "não pode ser nulo"));
        }

        if (dataInicio == null) {
            campos.add(new Pair<String, String>("data de início", "não pode ser nula"));
        }

        if (dataFim == null) {
            campos.add(new Pair<String, String>("data de fim", "não pode ser nula"));
        }

        // Campos is filled only in the error branch.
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

    /**
     * There are no text fields to convert.
     */
    @Override
    public void converteHtmlEntities() {
    }

    public int getId() {
        return id;
    }

    public Date getDataInicio() {
        return dataInicio;
    }

    public Date getDataFim() {
        return dataFim;
    }

    /**
     * This is the only setter; id and the dates are set only by Gson or the database.
     */
    public void setAtivo(Boolean ativo) {
        isAtivo = ativo;
    }

    /**
     * Returns the held collection itself. With eager = false, a row loaded from the database
     * fetches its items only when they are iterated.
     */
    public Collection<CadernoPromocaoProduto> getCadernoPromocaoProdutos() {
        return cadernoPromocaoProdutos;
    }
}
