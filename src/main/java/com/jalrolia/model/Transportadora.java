package com.jalrolia.model;

import android.util.Pair;

import com.jalrolia.utils.ValidacaoModel;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;

/**
 * Carrier. The id is the server's, since orders send getId() as transportadora_id.
 */
public class Transportadora extends Model {

    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private Integer idWebService;
    @DatabaseField
    private Integer idErp;
    @DatabaseField(canBeNull = false)
    private String nome;
    /**
     * Transient because the received "isAtivo" is a number (1 = active), which Gson cannot put in a
     * Boolean; the sync sets it by hand. ORMLite still stores it.
     */
    @DatabaseField(canBeNull = false, defaultValue = "true")
    private transient Boolean isAtivo;

    @Override
    public ValidacaoModel validacao() {
        super.validacao();
        ArrayList<Pair<String, String>> campos = new ArrayList<Pair<String, String>>();

        if (id == 0) {
            campos.add(new Pair<String, String>("id", "não pode ser nulo"));
        }

        if (nome == null || nome.equals("")) {
            campos.add(new Pair<String, String>("nome", "não pode estar vazio"));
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

    /**
     * The name, as shown in the carrier spinner.
     */
    @Override
    public String toString() {
        return nome;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Integer getIdWebService() {
        return idWebService;
    }

    public void setIdWebService(Integer idWebService) {
        this.idWebService = idWebService;
    }

    public void setIdErp(Integer idErp) {
        this.idErp = idErp;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public void setAtivo(Boolean ativo) {
        isAtivo = ativo;
    }
}
