/*
 * Holds a client, an optional VisitaAgendamento, a date, a justificativa text, an id from the web
 * service and a sended flag that defaults to false. Only the justification and the date are
 * written to JSON; the links, the web service id and the flag stay local. The id is generated by
 * ORMLite on create, so the class offers no setter for it. validacao makes no checks and always
 * reports success.
 */
package com.jalrolia.model;

import android.util.Pair;

import com.google.gson.annotations.Expose;
import com.jalrolia.utils.ValidacaoModel;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;
import java.util.Date;

public class NaoVisita extends Model {
    @DatabaseField(generatedId = true)
    @Expose(serialize = false)
    private int id;

    @DatabaseField(canBeNull = false,foreign = true,foreignAutoRefresh = true)
    @Expose(serialize = false)
    private Cliente cliente;

    /**
     * Nullable, so a row can be stored before it has this value.
     */
    @DatabaseField(canBeNull = true)
    @Expose(serialize = false)
    private Integer idWebService;

    @DatabaseField(canBeNull = true)
    @Expose(serialize = true)
    private String justificativa;

    @DatabaseField(canBeNull = true,foreign = true,foreignAutoRefresh = true)
    @Expose(serialize = false)
    private VisitaAgendamento agendamento;

    @DatabaseField(canBeNull = false)
    @Expose(serialize = true)
    private Date data;

    @DatabaseField(canBeNull = false,defaultValue = "false")
    @Expose(serialize = false)
    private Boolean sended;

    public int getId() {
        return id;
    }

    public Integer getIdWebService() {
        return idWebService;
   }

    public void setIdWebService(Integer idWebService) {
        this.idWebService = idWebService;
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

    public VisitaAgendamento getAgendamento() {
        return agendamento;
    }

    public void setAgendamento(VisitaAgendamento agendamento) {
        this.agendamento = agendamento;
    }

    public String getJustificativa() {
        return justificativa;
    }

    public void setJustificativa(String justificativa) {
        this.justificativa = justificativa;
    }

    /**
     * Boxed, so it is null on a new object until it is set or loaded.
     */
    public Boolean isSended() {
        return sended;
    }

    public void setSended(Boolean sended) {
        this.sended = sended;
    }

    @Override
    public void converteHtmlEntities() {

    }

    @Override
    public ValidacaoModel validacao() {

        super.validacao();
        ArrayList<Pair<String, String>> campos = new ArrayList<>();

        // campos is never filled above, so this branch is always taken and the result is always
        // erro false with the message ok.
        if (campos.size() == 0) {
            valida.setCampos(false,"ok", campos);
        } else {
            valida.setCampos(true,"Erro de Validação\n", campos);
        }

        return valida;

    }
}
