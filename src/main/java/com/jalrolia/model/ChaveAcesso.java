/*
 * Configuration record for the device, persisted by ORMLite and kept under the fixed id 1. It
 * holds server addresses, e-mail settings, the logged-in Vendedor, and a set of boolean switches
 * and numeric policy codes. Both constructors set the same starting values, and the second one
 * differs only by taking url. Several getters replace null with a default, so callers get a value
 * even for fields that were never set. validacao never reports an error, and converteHtmlEntities
 * does nothing.
 */
package com.jalrolia.model;

import com.jalrolia.utils.ValidacaoModel;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.util.Calendar;
import java.util.Date;

/**
 * Classe model referente a configuração inicial do pda
 */
public class ChaveAcesso extends Model {

    /**
     * getPoliticaPreco falls back to 1, which is the same value as POLITICA_PRECO_PERSONALIZADO.
     */
    public static final int POLITICA_PRECO_PERSONALIZADO = 1;
    public static final int POLITICA_PRECO_APLICACAO_DESCONTO = 2;
    public static final int POLITICA_PRECO_TABELA_FIXA = 3;
    /**
     * This group reuses the numbers 1 to 3 from the group above, so a stored number only has
     * meaning next to the group it was chosen from; comparing across groups would match unrelated
     * constants.
     */
    public static final int POLITICA_DESCONTO_PRECO_CUSTO = 1;
    public static final int POLITICA_DESCONTO_MENOR_TABELA_PRECO = 2;
    public static final int POLITICA_DESCONTO_MARGEM_MINIMA = 3;
    public static final int POLITICA_DESCONTO_LIVRE = 4;
    public static final int POLITICA_DESCONTO_DESCONTO_MAXIMO = 5;
    public static final int POLITICA_DESCONTO_REGRAS_DE_DESCONTO = 6;

    /**
     * serial may be null in the table, but both constructors start it as ""; setSerial and
     * setSerialKey both write this same field.
     */
    @DatabaseField(canBeNull = true, unique = false)
    private String serial;
    @DatabaseField(canBeNull = false, unique = false)
    private String url;

    //Vendedor que fez logon no sistema
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Vendedor vendedor;
    /**
     * An assigned key, not a generated one; both constructors set it to 1, and there is no setter.
     */
    @DatabaseField(id = true)
    private long id;

    @DatabaseField
    private String tipoSeguranca;

    @DatabaseField
    private String email;

    @DatabaseField
    private String smtp;

    @DatabaseField
    private String name;

    @DatabaseField
    private String ipServerExternal;

    @DatabaseField
    private String ipServerInternal;

    @DatabaseField
    private String passwordEmail;

    /**
     * The column default is 1, but the constructors leave this null; getPoliticaPreco covers that
     * case by returning 1 for null.
     */
    @DatabaseField(canBeNull = false, defaultValue = "1")
    private Integer politicaPreco;

    /**
     * The column default is 1, but both constructors start it at 2.
     */
    @DatabaseField(canBeNull = false, defaultValue = "1")
    private Integer politicaPrecoMinimo;

    /**
     * Both constructors start this at true, although the column default is false; getAdministrador
     * and setAdministrador read and write this same field.
     */
    @DatabaseField(canBeNull = false, unique = false, defaultValue = "false")
    private Boolean apenasClientesVendedor;
    @DatabaseField(canBeNull = false, unique = false, defaultValue = "false")
    private Boolean sincronizacaoSequencial;

    @DatabaseField
    private Integer cadastroCliente;

    /**
     * The constructors do not set it, so it is null on a new object despite canBeNull = false and
     * the column default of 0.
     */
    @DatabaseField(canBeNull = false, defaultValue = "0")
    private Integer bloqueiaAcrescimo;

    @DatabaseField(canBeNull = false, unique = false, defaultValue = "false")
    private Boolean usaQuatroCasasDecimais;
    /**
     * getIsTestEnv turns a null here into false.
     */
    @DatabaseField(canBeNull = false, unique = false, defaultValue = "false")
    private Boolean isTestEnv;

    /**
     * The constructors do not set it, so getLayoutPda returns null until the field is set or
     * loaded.
     */
    @DatabaseField(canBeNull = false, defaultValue = "1")
    private Integer layoutPda;
    /**
     * getServerIp turns null into an empty string, which matches the constructors' starting value.
     */
    @DatabaseField(canBeNull = false, unique = false)
    private String serverIp;

    @DatabaseField(canBeNull = false, unique = false, defaultValue = "false")
    private Boolean isPrivateServer;

    @DatabaseField(canBeNull = false, unique = false, defaultValue = "false")
    private Boolean historicoApenasVendas;

    /**
     * The constructors start this at true, while the column default is false.
     */
    @DatabaseField(canBeNull = false, defaultValue = "false", unique = false)
    private Boolean bloquearDescontoPromocao;
    /*Indica qual foi o último dia de sincronização do vencimento*/
    @DatabaseField(canBeNull = true, dataType = DataType.DATE_LONG)
    private Date dataUltimaSyncVenc;

    @DatabaseField(canBeNull = false, defaultValue = "false", unique = false)
    private Boolean isLocalizadorObrigatorio;

    /**
     * The constructors and the column default both give 1.
     */
    @DatabaseField(canBeNull = false, defaultValue = "1")
    private Integer tipoSincronizacao;

    /**
     * Nullable and not set by the constructors, so callers of getTipoPedidoPadao must handle null.
     */
    @DatabaseField(canBeNull = true)
    private Integer tipoPedidoPadao;

    @DatabaseField(canBeNull = false, unique = false, defaultValue = "false")
    private Boolean usaCalculoImpostos;

    @DatabaseField(canBeNull = false, unique = false, defaultValue = "false")
    private Boolean usaCarteiraDeClientes;

    /**
     * The constructors and the column default both start this as false.
     */
    @DatabaseField(canBeNull = false, defaultValue = "false", unique = false)
    private Boolean ativo;

    /**
     * Starting state: url, serial and serverIp are "", every boolean switch is false except
     * apenasClientesVendedor and bloquearDescontoPromocao, politicaPrecoMinimo is 2 and
     * tipoSincronizacao is 1. politicaPreco, layoutPda, bloqueiaAcrescimo, cadastroCliente,
     * tipoPedidoPadao, dataUltimaSyncVenc, vendedor and the e-mail and IP fields stay null.
     * ORMLite uses this constructor when building objects from rows and then overwrites the values
     * with the stored columns.
     */
    public ChaveAcesso() {
        this.id = 1;
        this.url = "";
        this.serial = "";
        this.apenasClientesVendedor = true;
        this.sincronizacaoSequencial = false;
        this.historicoApenasVendas = false;
        this.bloquearDescontoPromocao = true;
        this.isLocalizadorObrigatorio = false;
        this.isPrivateServer = false;
        this.isTestEnv = false;
        this.politicaPrecoMinimo = 2;
        this.tipoSincronizacao = 1;
        this.usaCalculoImpostos = false;
        this.usaCarteiraDeClientes = false;
        this.usaQuatroCasasDecimais = false;
        this.serverIp = "";
        this.ativo = false;
    }

    /**
     * Sets the same starting state as the no-argument constructor, except that url comes from the
     * argument; if a default changes, both constructors must be changed together.
     */
    public ChaveAcesso(String url) {
        this.id = 1;
        this.url = url;
        this.serial = "";
        this.apenasClientesVendedor = true;
        this.sincronizacaoSequencial = false;
        this.historicoApenasVendas = false;
        this.bloquearDescontoPromocao = true;
        this.isLocalizadorObrigatorio = false;
        this.isPrivateServer = false;
        this.isTestEnv = false;
        this.politicaPrecoMinimo = 2;
        this.tipoSincronizacao = 1;
        this.usaCalculoImpostos = false;
        this.usaCarteiraDeClientes = false;
        this.usaQuatroCasasDecimais = false;
        this.serverIp = "";
        this.ativo = false;
    }

    public Boolean getIsLocalizadorObrigatorio() {
        return isLocalizadorObrigatorio;
    }

    public void setIsLocalizadorObrigatorio(Boolean isLocalizadorObrigatorio) {
        this.isLocalizadorObrigatorio = isLocalizadorObrigatorio;
    }

    public Integer getTipoSincronizacao() {
        return tipoSincronizacao;
    }

    public void setTipoSincronizacao(Integer tipoSincronizacao) {
        this.tipoSincronizacao = tipoSincronizacao;
    }

    public Boolean getApenasClientesVendedor() {
        return apenasClientesVendedor;
    }

    public void setApenasClientesVendedor(Boolean apenasClientesVendedor) {
        this.apenasClientesVendedor = apenasClientesVendedor;
    }

    public Boolean getAtivo() {
        return ativo;
    }

    public void setAtivo(Boolean ativo) {
        this.ativo = ativo;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setVendedor(Vendedor vendedor) {
        this.vendedor = vendedor;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Vendedor getVendedor() {
        return vendedor;
    }

    /**
     * Assigns the same vendedor field as setVendedor.
     */
    public void setVendedo(Vendedor vendedor) {
        this.vendedor = vendedor;
    }

    public Integer getPoliticaPreco() {
        // Returns 1 when the field is null, as it is on an object from either constructor, because
        // neither one sets it.
        return politicaPreco != null ? politicaPreco : 1;
    }

    public void setPoliticaPreco(Integer politicaPreco) {
        this.politicaPreco = politicaPreco;
    }

    public Integer getPoliticaPrecoMinimo() {
        return politicaPrecoMinimo;
    }

    public void setPoliticaPrecoMinimo(Integer politicaPrecoMinimo) {
        this.politicaPrecoMinimo = politicaPrecoMinimo;
    }

    public Boolean getBloquearDescontoPromocao() {
        return bloquearDescontoPromocao;
    }

    public void setBloquearDescontoPromocao(Boolean bloquearDescontoPromocao) {
        this.bloquearDescontoPromocao = bloquearDescontoPromocao;
    }

    public long getId() {
        return id;
    }

    public String getSerial() {
        return serial;
    }

    /**
     * Writes the same serial field as setSerial.
     */
    public void setSerialKey(String serialKey) {
        this.serial = serialKey;
    }

    public Boolean getAdministrador() {
        // Returns apenasClientesVendedor, so these accessors and get/setApenasClientesVendedor can
        // be used interchangeably.
        return apenasClientesVendedor;
    }

    public void setAdministrador(Boolean administrador) {
        this.apenasClientesVendedor = administrador;
    }

    public Boolean getSincronizacaoSequencial() {
        return sincronizacaoSequencial;
    }

    public void setSincronizacaoSequencial(Boolean sincronizacaoSequencial) {
        this.sincronizacaoSequencial = sincronizacaoSequencial;
    }

    public Integer getLayoutPda() {
        return layoutPda;
    }

    public void setLayoutPda(Integer layoutPda) {
        this.layoutPda = layoutPda;
    }

    public Boolean getUsaQuatroCasasDecimais() {
        return usaQuatroCasasDecimais;
    }

    public void setUsaQuatroCasasDecimais(Boolean usaQuatroCasasDecimais) {
        this.usaQuatroCasasDecimais = usaQuatroCasasDecimais;
    }

    public Boolean getIsTestEnv() {
        // A null field reads as false.
        return isTestEnv == null ? false : isTestEnv;
    }

    public void setIsTestEnv(Boolean isTestEnv) {
        this.isTestEnv = isTestEnv;
    }

    public Date getDataUltimaSyncVenc() {
        return dataUltimaSyncVenc;
    }

    public void setDataUltimaSyncVenc(Date dataUltimaSyncVenc) {
        this.dataUltimaSyncVenc = dataUltimaSyncVenc;
    }

    public Boolean getUsaCarteiraDeClientes() {
        return usaCarteiraDeClientes;
    }

    public void setUsaCarteiraDeClientes(Boolean usaCarteiraDeClientes) {
        this.usaCarteiraDeClientes = usaCarteiraDeClientes;
    }

    public Boolean getUsaCalculoImpostos() {
        return usaCalculoImpostos;
    }

    public void setUsaCalculoImpostos(Boolean usaCalculoImpostos) {
        this.usaCalculoImpostos = usaCalculoImpostos;
    }

    public Boolean getHistoricoApenasVendas() {
        return historicoApenasVendas;
    }

    public void setHistoricoApenasVendas(Boolean historicoApenasVendas) {
        this.historicoApenasVendas = historicoApenasVendas;
    }

    public Boolean getIsPrivateServer() {
        return isPrivateServer;
    }

    public void setIsPrivateServer(Boolean isPrivateServer) {
        this.isPrivateServer = isPrivateServer;
    }

    public String getServerIp() {
        // A null field reads as "".
        return serverIp == null ? "" : serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public Integer getTipoPedidoPadao() {
        return tipoPedidoPadao;
    }

    public void setTipoPedidoPadao(Integer tipoPedidoPadao) {
        this.tipoPedidoPadao = tipoPedidoPadao;
    }

    public String getIpServerInternal() {
        return ipServerInternal;
    }

    public void setIpServerInternal(String ipServerInternal) {
        this.ipServerInternal = ipServerInternal;
    }

    public String getIpServerExternal() {
        return ipServerExternal;
    }

    public void setIpServerExternal(String ipServerExternal) {
        this.ipServerExternal = ipServerExternal;
    }

    public Integer getCadastroCliente() {
        return cadastroCliente;
    }

    public void setCadastroCliente(Integer cadastroCliente) {
        this.cadastroCliente = cadastroCliente;
    }

    public Integer getBloqueiaAcrescimo() {
        return bloqueiaAcrescimo;
    }

    public void setBloqueiaAcrescimo(Integer bloqueiaAcrescimo) {
        this.bloqueiaAcrescimo = bloqueiaAcrescimo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPasswordEmail() {
        return passwordEmail;
    }

    public void setPasswordEmail(String passwordEmail) {
        this.passwordEmail = passwordEmail;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSmtp() {
        return smtp;
    }

    public void setSmtp(String smtp) {
        this.smtp = smtp;
    }

    public String getTipoSeguranca() {
        return tipoSeguranca;
    }

    public void setTipoSeguranca(String tipoSeguranca) {
        this.tipoSeguranca = tipoSeguranca;
    }

    @Override
    public void converteHtmlEntities() {

    }

    @Override
    public ValidacaoModel validacao() {
        // Always reports success: the base validation runs, and then erro is set to false without
        // any field checks.
        super.validacao();
        valida.setErro(false);
        return valida;
    }

}
