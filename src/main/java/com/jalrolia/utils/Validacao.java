package com.jalrolia.utils;

/**
 * Result of a save, check or server call. erro false means success; mensagem is shown to the
 * user, exception and detalhes go into the usage report.
 */
public class Validacao {

    public boolean erro;
    public String mensagem;
    public Exception exception;
    /**
     * Class where the exception was thrown, taken from its first stack frame; null when there is
     * no exception.
     */
    public String classeValidacao;
    private String detalhes;

    public Validacao() {
    }

    public Validacao(boolean erro, String mensagem, Exception e) {
        this.erro = erro;
        this.mensagem = mensagem;
        setException(e);
    }

    public boolean getErro() {
        return erro;
    }

    public void setErro(boolean erro) {
        this.erro = erro;
    }

    public String getMensagem() {
        return mensagem;
    }

    public void setMensagem(String mensagem) {
        this.mensagem = mensagem;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
        if (exception != null && exception.getStackTrace().length > 0)
            this.classeValidacao = exception.getStackTrace()[0].getClassName();
    }

    public String getDetalhes() {
        return detalhes;
    }

    public void setDetalhes(String detalhes) {
        this.detalhes = detalhes;
    }
}
