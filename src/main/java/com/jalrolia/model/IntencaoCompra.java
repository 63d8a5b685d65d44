/*
 * Records a purchase intention, meaning a product quantity a client would take, stored locally and
 * sent to the server. Related rows are held as ORMLite foreign fields that are not serialized.
 * prepareForSend() copies their server ids into the public cliente_id, produto_id and vendedor_id
 * fields that go into the JSON, so it must run before serializing. validacao() requires a product,
 * a client and a positive quantity.
 */
package com.jalrolia.model;

import android.util.Pair;

import com.google.gson.annotations.Expose;
import com.jalrolia.utils.ValidacaoModel;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;

/**
 * Purchase intention: a quantity of a product a client would buy, registered by the seller and
 * sent to the server.
 */
public class IntencaoCompra extends Model {

    /**
     * A locally generated key that is still sent. The server's own id comes back into
     * idWebService.
     */
    @Expose(serialize = true)
    @DatabaseField(generatedId = true)
    private int id;
    @Expose(serialize = false)
    @DatabaseField
    private Integer idWebService;
    /**
     * Not serialized, so the sent flag stays local. The column default keeps new rows unsent.
     */
    @Expose(serialize = false)
    @DatabaseField(canBeNull = false, defaultValue = "false")
    private Boolean isEnviado;
    /**
     * A new intention left without a value is stored active.
     */
    @Expose(serialize = true)
    @DatabaseField(canBeNull = false, defaultValue = "true")
    private Boolean isAtivo;
    @Expose(serialize = true)
    @DatabaseField(canBeNull = false)
    private Double quantidade;
    /**
     * Starts at 0 in the column when left unset. This is the part of the quantity already met.
     */
    @Expose(serialize = true)
    @DatabaseField(canBeNull = false, defaultValue = "0")
    private Double quantidadeAtendida;
    /**
     * Only the id is loaded; the list adapter refreshes the product itself.
     */
    @Expose(serialize = false)
    @DatabaseField(canBeNull = false, foreign = true)
    private Produto produto;
    /**
     * This relation is refreshed automatically, so prepareForSend can read
     * cliente.getIdWebService() without a separate query.
     */
    @Expose(serialize = false)
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true)
    private Cliente cliente;
    /**
     * Only the seller's id is loaded, which is all prepareForSend needs.
     */
    @Expose(serialize = false)
    @DatabaseField(foreign = true)
    private Vendedor vendedor;
    /**
     * Not columns. prepareForSend fills them so the JSON carries plain ids; cliente_id is the
     * client's server id.
     */
    @Expose(serialize = true)
    public Integer cliente_id;
    @Expose(serialize = true)
    public Integer produto_id;
    @Expose(serialize = true)
    public Integer vendedor_id;

    /**
     * Copies the server ids of client, product and seller into the flat fields sent in the JSON.
     */
    public void prepareForSend() {
        // Uses the client's server id, so a client not yet sent leaves cliente_id null in the
        // JSON.
        cliente_id = cliente != null ? cliente.getIdWebService() : null;
        // The product id works even without a refresh, because a foreign field loaded without one
        // still carries its id.
        produto_id = produto != null ? produto.getId() : null;
        vendedor_id = vendedor != null ? vendedor.getId() : null;
    }

    @Override
    public ValidacaoModel validacao() {
        super.validacao();
        ArrayList<Pair<String, String>> campos = new ArrayList<Pair<String, String>>();

        if (produto == null) {
            campos.add(new Pair<String, String>("produto", "deve ser preenchido"));
        }

        if (cliente == null) {
            campos.add(new Pair<String, String>("cliente", "deve ser preenchido"));
        }

        // Null is tested first, so the comparison never unboxes a null. Zero and negative
        // quantities are rejected.
        if (quantidade == null || quantidade <= 0) {
            campos.add(new Pair<String, String>("quantidade", "deve ser maior que 0 (zero)"));
        }

        // All missing items are collected first, so one result can list product, client and
        // quantity together.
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

    public void setIdWebService(Integer idWebService) {
        this.idWebService = idWebService;
    }

    public void setIsEnviado(Boolean isEnviado) {
        this.isEnviado = isEnviado;
    }

    public void setIsAtivo(Boolean isAtivo) {
        this.isAtivo = isAtivo;
    }

    public Double getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(Double quantidade) {
        this.quantidade = quantidade;
    }

    public void setQuantidadeAtendida(Double quantidadeAtendida) {
        this.quantidadeAtendida = quantidadeAtendida;
    }

    public Produto getProduto() {
        return produto;
    }

    public void setProduto(Produto produto) {
        this.produto = produto;
    }

    public void setCliente(Cliente cliente) {
        this.cliente = cliente;
    }

    public void setVendedor(Vendedor vendedor) {
        this.vendedor = vendedor;
    }
}
