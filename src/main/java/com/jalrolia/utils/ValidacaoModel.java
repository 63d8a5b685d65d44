package com.jalrolia.utils;

import android.util.Pair;

import java.util.ArrayList;

/**
 * Result of a model's own check. campos holds the failing fields as pairs of field name and
 * message.
 */
public class ValidacaoModel extends Validacao {

    private ArrayList<Pair<String, String>> campos = new ArrayList<Pair<String, String>>();

    public ValidacaoModel() {
    }

    public ValidacaoModel(boolean erro, String mensagem, ArrayList<Pair<String, String>> campos) {
        super(erro, mensagem, null);
        setCampos(campos);
    }

    public void setCampos(ArrayList<Pair<String, String>> campos) {
        this.campos = campos != null ? campos : new ArrayList<Pair<String, String>>();
    }

    public void setCampos(boolean erro, String mensagem, ArrayList<Pair<String, String>> campos) {
        setErro(erro);
        setMensagem(mensagem);
        setCampos(campos);
    }

    /**
     * The message followed by one line per failing field ("name message"), so the screens that
     * show only the message also show what failed.
     */
    @Override
    public String getMensagem() {
        if (mensagem == null || campos.size() == 0)
            return mensagem;
        StringBuilder sb = new StringBuilder(mensagem);
        for (Pair<String, String> campo : campos) {
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n')
                sb.append("\n");
            sb.append(campo.first.trim()).append(" ").append(campo.second);
        }
        return sb.toString();
    }
}
