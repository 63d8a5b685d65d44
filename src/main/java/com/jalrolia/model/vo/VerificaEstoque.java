package com.jalrolia.model.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson DTO for the stock part of a tax-service item: the product (by its referencia) and the
 * quantity available.
 */
public class VerificaEstoque {

    @Expose
    @SerializedName("produtoId")
    private Long produtoId;

    @Expose
    @SerializedName("quantidadeDisponivel")
    private Double amountAvailable;

    public Long getProdutoId() {
        return produtoId;
    }

    public Double getAmountAvailable() {
        return amountAvailable;
    }
}
