/*
 * Stores one open receivable per row, tied to a local client, with an optional document and note.
 * validacao requires only the client, the due date and the amount, collecting a field-message pair
 * for each one missing and marking the inherited result valida as failed, or as ok when none is
 * missing. The sync fills cliente through setCliente after resolving the server id, so a record is
 * valid only once that lookup succeeded.
 */
package com.jalrolia.model;

import android.util.Pair;

import com.jalrolia.utils.ValidacaoModel;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;
import java.util.Date;

/**
 * An open receivable of a client (document, due date, amount). The whole table is replaced on
 * every sync.
 */
public class Vencimento extends Model {

    /**
     * Local generated key; rows are recreated on each sync, so nothing should keep this id across
     * syncs.
     */
    @DatabaseField(generatedId = true)
    private int id;
    /**
     * Local client. The received "cliente_id" is the client's server id, resolved by the sync.
     */
    @DatabaseField(canBeNull = false, foreign = true)
    private Cliente cliente;
    @DatabaseField
    private String documento;
    /**
     * Stored as epoch milliseconds, so due dates compare and sort as numbers.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.DATE_LONG)
    private Date dataVencimento;
    @DatabaseField(canBeNull = false)
    private Double valor;
    @DatabaseField
    private String observacao;

    @Override
    public ValidacaoModel validacao() {
        // The base check runs first; erro and mensagem are overwritten below in both branches.
        super.validacao();
        ArrayList<Pair<String, String>> campos = new ArrayList<Pair<String, String>>();

        if (cliente == null) {
            campos.add(new Pair<String, String>("cliente", "deve ser preenchido"));
        }

        if (dataVencimento == null) {
            campos.add(new Pair<String, String>("data de vencimento", "não pode ser nula"));
        }

        // Only null fails here; an amount of zero or below passes this check.
        if (valor == null) {
            campos.add(new Pair<String, String>("valor", "não pode ser nulo"));
        }

        // Example: a record with no client and no amount gets two pairs, and getMensagem shows one
        // line for each after "Erro de validação".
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

    public Cliente getCliente() {
        return cliente;
    }

    public void setCliente(Cliente cliente) {
        this.cliente = cliente;
    }

    public String getDocumento() {
        return documento;
    }

    public Date getDataVencimento() {
        return dataVencimento;
    }

    public Double getValor() {
        return valor;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }
}
