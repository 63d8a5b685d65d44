/*
 * Stores one product-supplier link keyed by the server's id. validacao() requires both the product
 * and the supplier id, and getFornecedorId() exposes the supplier for matching against the
 * supplier discount rules.
 */
package com.jalrolia.model;

import android.util.Pair;

import com.jalrolia.utils.ValidacaoModel;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;

/**
 * Links a product to one of its suppliers, for the supplier discount rules.
 */
public class ProdutoFornecedor extends Model {

    /**
     * The server's id, not generated locally, so syncing the same link again targets the same row.
     */
    @DatabaseField(id = true)
    private int id;
    /**
     * Only the id is stored; the product is not looked up locally.
     */
    @DatabaseField(canBeNull = false, foreign = true)
    private Produto produto;
    /**
     * The supplier is kept as a plain number, with no foreign object, so it is compared by value.
     */
    @DatabaseField(canBeNull = false)
    private Integer fornecedorId;

    @Override
    public ValidacaoModel validacao() {
        super.validacao();
        ArrayList<Pair<String, String>> campos = new ArrayList<Pair<String, String>>();

        // Only a null product fails here. A Produto set with any id passes, since it is not looked
        // up.
        if (produto == null) {
            campos.add(new Pair<String, String>("produto", "deve ser preenchido"));
        }

        if (fornecedorId == null) {
            campos.add(new Pair<String, String>("fornecedor", "deve ser preenchido"));
        }

        // A failed result carries both field errors when the product and supplier are both
        // missing.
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

    public void setProduto(Produto produto) {
        this.produto = produto;
    }

    public Integer getFornecedorId() {
        return fornecedorId;
    }
}
