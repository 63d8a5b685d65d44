package com.jalrolia.model;

import com.google.gson.annotations.Expose;

import java.util.Date;

/**
 * Server reply to enviarPedido: the order number on the server and the order date it recorded.
 */
public class ConfimacaoPedido {

    @Expose
    private int numero;
    @Expose
    private Date data;

    public int getNumero() {
        return numero;
    }

    public Date getData() {
        return data;
    }
}
