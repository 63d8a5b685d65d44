/*
 * Persists one row of sales figures per client through ORMLite: totals of sales, paid, pending and
 * overdue amounts, a monthly average and an average of delays. Every figure is a non-null Double
 * column whose table default is 0.00. The client link is a unique foreign key, so the table holds
 * at most one row per client. The class only carries data: validation is whatever Model supplies,
 * and there is no text to decode.
 */
package com.jalrolia.model;

import com.jalrolia.utils.ValidacaoModel;
import com.j256.ormlite.field.DatabaseField;

public class Estatistica extends Model {
    /**
     * id = true means the key is not generated, so callers must set it before the row is created.
     */
    @DatabaseField(id=true)
    private int id;

    @DatabaseField(canBeNull = false,unique = false,defaultValue = "0.00")
    private Double totalVendas;

    @DatabaseField(canBeNull = false,unique = false,defaultValue = "0.00")
    private Double mediaMensal;

    @DatabaseField(canBeNull = false,unique = false,defaultValue = "0.00")
    private Double totalPago;

    @DatabaseField(canBeNull = false,unique = false,defaultValue = "0.00")
    private Double totalPendente;

    @DatabaseField(canBeNull = false,unique = false,defaultValue = "0.00")
    private Double totalVencido;

    @DatabaseField(canBeNull = false,unique = false,defaultValue = "0.00")
    private Double mediaAtrasos;

    /**
     * Without auto refresh, a loaded row's cliente carries only its id; refresh it through a DAO
     * before reading other client fields.
     */
    @DatabaseField(canBeNull = false, unique = true, foreign = true, foreignAutoRefresh = false)
    private Cliente cliente;

    @Override
    public void converteHtmlEntities() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Double getTotalVendas() {
        return totalVendas;
    }

    public void setTotalVendas(Double totalVendas) {
        this.totalVendas = totalVendas;
    }

    public Double getMediaMensal() {
        return mediaMensal;
    }

    public void setMediaMensal(Double mediaMensal) {
        this.mediaMensal = mediaMensal;
    }

    public Double getTotalPago() {
        return totalPago;
    }

    public void setTotalPago(Double totalPago) {
        this.totalPago = totalPago;
    }

    public Double getTotalPendente() {
        return totalPendente;
    }

    public void setTotalPendente(Double totalPendente) {
        this.totalPendente = totalPendente;
    }


    public Double getTotalVencido() {
        return totalVencido;
    }

    public void setTotalVencido(Double totalVencido) {
        this.totalVencido = totalVencido;
    }

    public Double getMediaAtrasos() {
        return mediaAtrasos;
    }

    public void setMediaAtrasos(Double mediaAtrasos) {
        this.mediaAtrasos = mediaAtrasos;
    }

    public Cliente getCliente() {
        return cliente;
    }

    public void setCliente(Cliente cliente) {
        this.cliente = cliente;
    }

    @Override
    public ValidacaoModel validacao() {
        return super.validacao();
    }
}
