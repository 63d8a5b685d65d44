/*
 * Scheduled visit to a customer, with a caller-supplied id, a date, the customer and
 * visited/canceled flags, persisted by ORMLite and serialized by Gson. validacao only requires a
 * non-zero id and records the outcome in the inherited valida field through setCampos.
 * converteHtmlEntities does nothing.
 */
package com.jalrolia.model;

import android.util.Pair;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.jalrolia.utils.ValidacaoModel;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;
import java.util.Date;

@SuppressWarnings("serial")
public class VisitaAgendamento extends Model {

    /**
     * Caller-assigned id; validacao rejects 0.
     */
    @Expose(serialize = true)
    @DatabaseField(id = true)
    private int id;

    /**
     * DATE_STRING stores the date as a formatted string column instead of ORMLite's default date
     * type.
     */
    @Expose(serialize = true)
    @DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING)
    private Date data;

    /**
     * Required. Auto-refreshed, so the customer row is loaded with the schedule.
     */
    @Expose(serialize = true)
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true)
    private Cliente cliente;

    /**
     * Gson reads and writes this field under the JSON key "isConcluido". It is NOT NULL with a
     * default of false.
     */
    @Expose(serialize = true)
    @SerializedName("isConcluido")
    @DatabaseField(canBeNull = false, defaultValue = "false")
    private Boolean isVisited;

    /**
     * Serialized as "isCanceled". canBeNull is not set, so the column is nullable with a default
     * of false.
     */
    @Expose(serialize = true)
    @SerializedName("isCanceled")
    @DatabaseField(defaultValue = "false")
    private Boolean isCanceled;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getData() {
        return data;
    }

    public void setData(Date data) {
        this.data = data;
    }

    public Cliente getCliente() {
        return cliente;
    }

    public void setCliente(Cliente cliente) {
        this.cliente = cliente;
    }

    public Boolean getIsVisited() {
        return isVisited;
    }

    public void setIsVisited(Boolean isVisited) {
        this.isVisited = isVisited;
    }

    /**
     * The getter and setter are named isCanceled/setCanceled, unlike getIsVisited/setIsVisited
     * above.
     */
    public Boolean isCanceled() {
        return isCanceled;
    }

    public void setCanceled(Boolean canceled) {
        isCanceled = canceled;
    }

    @Override
    public void converteHtmlEntities() {

    }

    @Override
    public ValidacaoModel validacao() {
        // The return value is not used; the result goes into the inherited valida field.
        super.validacao();

        ArrayList<Pair<String, String>> campos = new ArrayList<>();

        // Example: id 0 adds one pair, so setCampos(true, "Erro de Validação\n", campos) is
        // called.
        if (id == 0) {
            campos.add(new Pair<>("id", "deve ser maior que 0"));
        }

        if (campos.size() == 0) {
            valida.setCampos(false, "ok", campos);
        } else {
            valida.setCampos(true, "Erro de Validação\n", campos);
        }

        return valida;
    }
}
