/*
 * Joins one price table to one seller as a local row with its own generated id. validacao collects
 * a field-message pair for each missing reference and marks the inherited result valida as failed
 * with them, or as ok when both are set. It only checks that the references are present, not that
 * the referenced rows exist.
 */
package com.jalrolia.model;

import android.util.Pair;

import com.jalrolia.utils.ValidacaoModel;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;

/**
 * A price table the seller may use, rebuilt from the seller's tabelaPreco_ids on activation.
 */
public class TabelaPrecoVendedor extends Model {

    @DatabaseField(generatedId = true)
    private int id;
    /**
     * Only the id is loaded; it is all Produto.getPrecos compares.
     */
    @DatabaseField(canBeNull = false, foreign = true)
    private TabelaPreco tabelaPreco;
    @DatabaseField(canBeNull = false, foreign = true)
    private Vendedor vendedor;

    @Override
    public ValidacaoModel validacao() {
        // The base check runs first; erro and mensagem on valida are overwritten below in both
        // branches.
        super.validacao();
        ArrayList<Pair<String, String>> campos = new ArrayList<Pair<String, String>>();

        if (tabelaPreco == null) {
            campos.add(new Pair<String, String>("tabela de preço", "deve ser preenchida"));
        }

        if (vendedor == null) {
            campos.add(new Pair<String, String>("vendedor", "deve ser preenchido"));
        }

        // Example: with tabelaPreco set and vendedor null, campos has one pair, and the result's
        // getMensagem reads "Erro de validação" followed by the line "vendedor deve ser
        // preenchido".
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

    public TabelaPreco getTabelaPreco() {
        return tabelaPreco;
    }

    public void setTabelaPreco(TabelaPreco tabelaPreco) {
        this.tabelaPreco = tabelaPreco;
    }

    public void setVendedor(Vendedor vendedor) {
        this.vendedor = vendedor;
    }
}
