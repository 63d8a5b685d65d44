/*
 * Carries an item's ST and IPI tax values and a stock check, read and written as JSON by Gson
 * through plain getters and setters.
 */
package com.jalrolia.model.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ItemImposto {

    /**
     * Gson maps this field to the JSON key valorST instead of the field name, and a missing key
     * leaves it null.
     */
    @Expose
    @SerializedName("valorST")
    private Double valueSt;

    @Expose
    @SerializedName("valorIPI")
    private Double valueIpi;

    @Expose
    @SerializedName("verificaEstoque")
    private VerificaEstoque checkInventory;

    public Double getValueSt() {
        return valueSt;
    }

    public void setValueSt(Double valueSt) {
        this.valueSt = valueSt;
    }

    public Double getValueIpi() {
        return valueIpi;
    }

    public void setValueIpi(Double valueIpi) {
        this.valueIpi = valueIpi;
    }

    public VerificaEstoque getCheckInventory() {
        return checkInventory;
    }

    public void setCheckInventory(VerificaEstoque checkInventory) {
        this.checkInventory = checkInventory;
    }
}
