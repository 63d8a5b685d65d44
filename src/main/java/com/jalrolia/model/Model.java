package com.jalrolia.model;

import android.text.Html;

import com.jalrolia.interfaces.ModelInterface;
import com.jalrolia.utils.GenericUtils;
import com.jalrolia.utils.ValidacaoModel;

import java.io.Serializable;

/**
 * Base of the stored models. Holds no column of its own, so nothing here lands in the tables.
 */
@SuppressWarnings("serial")
public abstract class Model implements ModelInterface, Serializable {

    /**
     * Result of the last validacao(). Transient so Gson never writes it.
     */
    protected transient ValidacaoModel valida;

    /**
     * Starts a fresh result without error, keeps it in valida and returns it; subclasses add
     * their own checks to that same object.
     */
    @Override
    public ValidacaoModel validacao() {
        valida = new ValidacaoModel();
        valida.setErro(false);
        valida.setMensagem("ok");
        return valida;
    }

    /**
     * Rounds to GenericUtils.NUMERO_CASAS_DECIMAIS places, as GenericUtils.round does; null stays
     * null.
     */
    protected Double formatDouble(Double valor) {
        if (valor == null)
            return null;
        return GenericUtils.round(valor);
    }

    /**
     * Decodes HTML entities; null stays null.
     */
    protected String htmlToStr(String texto) {
        if (texto == null)
            return null;
        return Html.fromHtml(texto).toString();
    }
}
