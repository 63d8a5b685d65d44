package com.jalrolia.model;

import android.util.Pair;

import com.google.gson.annotations.Expose;
import com.jalrolia.utils.ValidacaoModel;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;
import java.util.Date;

/**
 * A recorded device position, optionally tied to a client and an order, sent to the server in
 * one array.
 */
public class Localizacao extends Model {

    @DatabaseField(generatedId = true)
    private int id;
    @Expose(serialize = true)
    @DatabaseField(canBeNull = false, dataType = DataType.DATE_LONG)
    private Date data;
    @Expose(serialize = true)
    @DatabaseField(canBeNull = false)
    private Double latitude;
    @Expose(serialize = true)
    @DatabaseField(canBeNull = false)
    private Double longitude;
    @Expose(serialize = false)
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Cliente cliente;
    @Expose(serialize = false)
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Pedido pedido;
    /**
     * Not serialized; the column default of false applies when the field is left null.
     */
    @Expose(serialize = false)
    @DatabaseField(canBeNull = false, defaultValue = "false")
    private Boolean sended;
    /**
     * Not columns (the cliente_id and pedido_id columns hold the local ids of the foreign
     * fields). The sender copies the server ids of client and order here before serializing.
     */
    @Expose(serialize = true)
    private Integer cliente_id;
    @Expose(serialize = true)
    private Integer pedido_id;

    @Override
    public ValidacaoModel validacao() {
        super.validacao();
        ArrayList<Pair<String, String>> campos = new ArrayList<Pair<String, String>>();

        if (data == null) {
            campos.add(new Pair<String, String>("data", "não pode ser nula"));
        }

        if (latitude == null || longitude == null) {
            campos.add(new Pair<String, String>("latitude/longitude", "devem ser preenchidas"));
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

    public void setData(Date data) {
        this.data = data;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Cliente getCliente() {
        return cliente;
    }

    public void setCliente(Cliente cliente) {
        this.cliente = cliente;
    }

    public Pedido getPedido() {
        return pedido;
    }

    public void setPedido(Pedido pedido) {
        this.pedido = pedido;
    }

    public void setSended(Boolean sended) {
        this.sended = sended;
    }

    public void setCliente_id(Integer cliente_id) {
        this.cliente_id = cliente_id;
    }

    public void setPedido_id(Integer pedido_id) {
        this.pedido_id = pedido_id;
    }
}
