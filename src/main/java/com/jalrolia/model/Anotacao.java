/*
 * Persisted note tied to a Cliente, stored through ORMLite and exchanged as JSON, with Gson
 * @Expose flags choosing which fields are written out. validacao checks only conteudo, and
 * converteHtmlEntities leaves the text as stored.
 */
package com.jalrolia.model;

import android.util.Pair;

import com.google.gson.annotations.Expose;
import com.jalrolia.utils.ValidacaoModel;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;
import java.util.Date;

public class Anotacao extends Model {

    @Expose(serialize = true)
    @DatabaseField(generatedId = true)
    private Integer id;
    /**
     * Nullable, so a row can exist without it; marked not to be serialized by Gson, although
     * deserialization still reads it.
     */
    @Expose(serialize = false)
    @DatabaseField(canBeNull = true)
    private Integer idWebService;
    @Expose(serialize = true)
    @DatabaseField(canBeNull = false)
    private String conteudo;
    /**
     * DATE_LONG stores the date as epoch milliseconds in a numeric column.
     */
    @Expose(serialize = true)
    @DatabaseField(canBeNull = false, dataType = DataType.DATE_LONG)
    private Date data;
    /**
     * The column defaults to false, and the field is left out of serialized JSON.
     */
    @Expose(serialize = false)
    @DatabaseField(canBeNull = false, defaultValue = "false")
    private Boolean isEnviado;
    /**
     * foreignAutoRefresh makes ORMLite load the full Cliente when the note is read, not just its
     * id; canBeNull = false means a note cannot be stored without one.
     */
    @Expose(serialize = false)
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true)
    private Cliente cliente;

    @Override
    public ValidacaoModel validacao() {

        // The base validation runs first, and the outcome is then written into the inherited
        // valida field.
        super.validacao();
        ArrayList<Pair<String, String>> campos = new ArrayList<Pair<String, String>>();

        // Null and empty both fail, but a string of spaces passes. Example: conteudo "" adds one
        // pair, so erro becomes true with "Erro de validação" and that single field.
        if (conteudo == null || conteudo.equals("")) {
            campos.add(new Pair("conteúdo ", "não pode esta vazio!"));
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

    public Integer getIdWebService() {
        return idWebService;
    }

    public void setIdWebService(Integer idWebService) {
        this.idWebService = idWebService;
    }

    public String getConteudo() {
        return conteudo;
    }

    public void setConteudo(String conteudo) {
        this.conteudo = conteudo;
    }

    public Date getData() {
        return data;
    }

    public void setData(Date data) {
        this.data = data;
    }

    public Boolean getIsEnviado() {
        return isEnviado;
    }

    public void setIsEnviado(Boolean isEnviado) {
        this.isEnviado = isEnviado;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public Cliente getCliente() {
        return cliente;
    }

    public void setCliente(Cliente cliente) {
        this.cliente = cliente;
    }
}
