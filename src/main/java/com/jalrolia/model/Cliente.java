/*
 * Holds a client record that is stored through ORMLite and exchanged with the server through Gson.
 * The local generated id and the server's idWebService are kept apart, so received data never
 * overwrites local keys. validacao(Boolean) requires a name and a document number. When asked, it
 * also checks the CPF or CNPJ check digits with the shared modulo-11 routine, then asks
 * ClienteController for clients holding the same number. Related rows are loaded in two ways:
 * state, city and payment term are refreshed automatically, while the price table and portfolio
 * carry only their ids.
 */
package com.jalrolia.model;

import android.util.Pair;

import com.google.gson.annotations.SerializedName;
import com.jalrolia.controllers.ClienteController;
import com.jalrolia.utils.ValidacaoModel;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Client stored locally. Received clients are matched by idWebService; clients registered on the
 * device have none until enviarCliente returns it.
 */
public class Cliente extends Model {

    /**
     * Local id. Transient so Gson neither reads the server "id" into it (which would overwrite
     * another local client on createOrUpdate) nor sends it; ORMLite still stores it.
     */
    @DatabaseField(generatedId = true)
    private transient int id;
    @DatabaseField
    private Integer idWebService;
    @DatabaseField
    private Integer idErp;
    @DatabaseField(canBeNull = false)
    private String nome;
    @DatabaseField
    private String nomeFantasia;
    /**
     * Digits only: 14 for a CNPJ, 11 for a CPF.
     */
    @DatabaseField(canBeNull = false)
    private String cnpjCpf;
    @DatabaseField
    private String inscricaoEstadual;
    @DatabaseField
    private String logradouro;
    /**
     * A primitive int, so an address without a number is stored as 0.
     */
    @DatabaseField
    private int numero;
    @DatabaseField
    private String bairro;
    @DatabaseField
    private String complemento;
    @DatabaseField
    private String cep;
    /**
     * One or more addresses separated by ';' or ','.
     */
    @DatabaseField
    private String email;
    @DatabaseField
    private String telefone;
    @DatabaseField
    private String celular;
    @DatabaseField
    private String observacao;
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date dataNascimento;
    /**
     * A new client left without a value is stored active.
     */
    @DatabaseField(canBeNull = false, defaultValue = "true")
    private Boolean isAtivo;
    /**
     * 1 while the client has changes not yet sent to the server.
     */
    @DatabaseField
    private int alterado;
    /**
     * Both the JSON key and the column are named vendedor_id, while the Java field is vendedorId.
     */
    @SerializedName("vendedor_id")
    @DatabaseField(columnName = "vendedor_id")
    private Integer vendedorId;
    /**
     * With foreignAutoRefresh, reading a client also queries these rows, so their names and other
     * fields can be used without a refresh.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Municipio municipio;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Estado estado;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private CondPag condPag;
    /**
     * Only the id is loaded; it is all the price lookups read.
     */
    @DatabaseField(foreign = true)
    private TabelaPreco tabelaPreco;
    /**
     * Only the id is loaded. Call refresh on the DAO before reading anything else from this
     * portfolio.
     */
    @DatabaseField(foreign = true)
    private CarteiraClientes carteiraClientes;
    @DatabaseField
    private Integer regiao;
    /**
     * Customer-group id, compared with RegraDescontoGrupoCliente.grupoClienteId.
     */
    @DatabaseField
    private Integer grupo;
    @DatabaseField
    private Integer tipoCadastro;
    @DatabaseField
    private Integer tipoConsumo;
    /**
     * Transient so Gson does not follow the vencimentos back to this client.
     */
    @ForeignCollectionField(eager = false)
    private transient Collection<Vencimento> vencimentos;

    public Cliente() {
    }

    @Override
    public ValidacaoModel validacao() {
        // The plain validacao() always includes the CPF/CNPJ digit and duplicate checks.
        return validacao(true);
    }

    /**
     * nome and cnpjCpf are always required. With validarCpf the document must also be a valid CPF
     * (11 digits) or CNPJ (14 digits) that no other client has.
     */
    public ValidacaoModel validacao(Boolean validarCpf) {
        super.validacao();
        ArrayList<Pair<String, String>> campos = new ArrayList<Pair<String, String>>();

        // Trimming makes a name of only spaces count as empty.
        if (nome == null || nome.trim().equals("")) {
            campos.add(new Pair<String, String>("nome", "não pode estar vazio"));
        }

        if (cnpjCpf == null || cnpjCpf.trim().equals("")) {
            campos.add(new Pair<String, String>("CPF/CNPJ", "não pode estar vazio"));
        } else if (validarCpf != null && validarCpf) {
            // Punctuation is stripped first, so "111.444.777-35" becomes 11144477735. A length of
            // 14 selects the CNPJ check, and any other length goes to cpfValido, which rejects
            // everything that is not 11 digits.
            String digitos = cnpjCpf.replaceAll("[^0-9]", "");
            if (digitos.length() == 14 ? !cnpjValido(digitos) : !cpfValido(digitos)) {
                campos.add(new Pair<String, String>("CPF/CNPJ", "inválido"));
            } else {
                // The duplicate lookup receives cnpjCpf as typed, not the stripped digits,
                // together with this client's local id. Any non-empty result fails validation.
                List<Cliente> duplicados = new ClienteController().getClientesByCpfCnpjDuplicated(cnpjCpf, id);
                if (duplicados != null && duplicados.size() > 0) {
                    campos.add(new Pair<String, String>("CPF/CNPJ", "já cadastrado para outro cliente"));
                }
            }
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

    private static boolean cpfValido(String cpf) {
        // Numbers made of one repeated digit are turned away here. For example, 00000000000 gets
        // check digits of 0 and would otherwise pass the sum.
        if (cpf.length() != 11 || cpf.matches("(\\d)\\1{10}"))
            return false;
        // Subtracting '0' turns the character into its digit value. Example 11144477735: the first
        // nine digits give 3, matching charAt(9), and the first ten give 5, matching charAt(10).
        return digitoVerificador(cpf.substring(0, 9), 11) == cpf.charAt(9) - '0'
                && digitoVerificador(cpf.substring(0, 10), 11) == cpf.charAt(10) - '0';
    }

    private static boolean cnpjValido(String cnpj) {
        // Only the repeated-digit case is rejected here. The length is not checked, because
        // callers only pass 14 digits.
        if (cnpj.matches("(\\d)\\1{13}"))
            return false;
        // Example 11222333000181: the base 112223330001 sums to 102, and 102 % 11 = 3 gives 8.
        // Then 1122233300018 sums to 120, and 120 % 11 = 10 gives 1, matching the last two digits.
        return digitoVerificador(cnpj.substring(0, 12), 9) == cnpj.charAt(12) - '0'
                && digitoVerificador(cnpj.substring(0, 13), 9) == cnpj.charAt(13) - '0';
    }

    /**
     * Modulo-11 check digit: weights run from 2 at the rightmost digit up to pesoMaximo, then
     * start again at 2 (CPF's weights stay within 11; CNPJ's repeat after 9).
     */
    private static int digitoVerificador(String base, int pesoMaximo) {
        int soma = 0;
        int peso = 2;
        for (int i = base.length() - 1; i >= 0; i--) {
            soma += (base.charAt(i) - '0') * peso;
            // With pesoMaximo 9, the weights run 2..9 and then 2 again. With 11, a CPF base of at
            // most 10 digits never reaches the reset.
            peso = peso == pesoMaximo ? 2 : peso + 1;
        }
        int resto = soma % 11;
        // A remainder of 0 or 1 gives check digit 0. Any other remainder r gives 11 - r, so 162 %
        // 11 = 8 gives 3.
        return resto < 2 ? 0 : 11 - resto;
    }

    @Override
    public void converteHtmlEntities() {
        // Only the free-text fields are decoded. The document, email, phones and CEP are left
        // unchanged.
        this.nome = htmlToStr(this.nome);
        this.nomeFantasia = htmlToStr(this.nomeFantasia);
        this.logradouro = htmlToStr(this.logradouro);
        this.bairro = htmlToStr(this.bairro);
        this.complemento = htmlToStr(this.complemento);
        this.observacao = htmlToStr(this.observacao);
    }

    /**
     * The addresses held in email, split at ';' or ','. Never null.
     */
    public String[] getEmails() {
        if (email == null)
            return new String[0];
        ArrayList<String> lista = new ArrayList<String>();
        for (String e : email.split("[;,]")) {
            if (e.trim().length() > 0)
                lista.add(e.trim());
        }
        return lista.toArray(new String[lista.size()]);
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

    /**
     * 0 when the client has no ERP id yet.
     */
    public int getIdErp() {
        // Unboxing here without a null check would throw for a client that has no ERP id.
        return idErp != null ? idErp : 0;
    }

    public void setIdErp(int idErp) {
        this.idErp = idErp;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getNomeFantasia() {
        return nomeFantasia;
    }

    public void setNomeFantasia(String nomeFantasia) {
        this.nomeFantasia = nomeFantasia;
    }

    public String getCnpjCpf() {
        return cnpjCpf;
    }

    public void setCnpjCpf(String cnpjCpf) {
        this.cnpjCpf = cnpjCpf;
    }

    public String getInscricaoEstadual() {
        return inscricaoEstadual;
    }

    public void setInscricaoEstadual(String inscricaoEstadual) {
        this.inscricaoEstadual = inscricaoEstadual;
    }

    public String getLogradouro() {
        return logradouro;
    }

    public void setLogradouro(String logradouro) {
        this.logradouro = logradouro;
    }

    public int getNumero() {
        return numero;
    }

    public void setNumero(int numero) {
        this.numero = numero;
    }

    public String getBairro() {
        return bairro;
    }

    public void setBairro(String bairro) {
        this.bairro = bairro;
    }

    public String getComplemento() {
        return complemento;
    }

    public void setComplemento(String complemento) {
        this.complemento = complemento;
    }

    public String getCep() {
        return cep;
    }

    public void setCep(String cep) {
        this.cep = cep;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTelefone() {
        return telefone;
    }

    public void setTelefone(String telefone) {
        this.telefone = telefone;
    }

    public String getCelular() {
        return celular;
    }

    public void setCelular(String celular) {
        this.celular = celular;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public Date getDataNascimento() {
        return dataNascimento;
    }

    /**
     * mes starts at 1 (March is 3). The time is midnight.
     */
    public void setDataNascimento(int ano, int mes, int dia) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field, including hour, minute, second and millisecond, so only the
        // date set next remains.
        calendar.clear();
        // Calendar months start at 0, hence mes - 1: (1990, 3, 15) becomes set(1990, 2, 15), which
        // is 15 March. A lenient Calendar rolls an overflowing day into the next month.
        calendar.set(ano, mes - 1, dia);
        this.dataNascimento = calendar.getTime();
    }

    public void setAtivo(Boolean ativo) {
        isAtivo = ativo;
    }

    public void setAlterado(int alterado) {
        this.alterado = alterado;
    }

    public void setVendedorId(int vendedorId) {
        this.vendedorId = vendedorId;
    }

    public Municipio getMunicipio() {
        return municipio;
    }

    public void setMunicipio(Municipio municipio) {
        this.municipio = municipio;
    }

    public Estado getEstado() {
        return estado;
    }

    public void setEstado(Estado estado) {
        this.estado = estado;
    }

    public CondPag getCondPag() {
        return condPag;
    }

    public void setCondPag(CondPag condPag) {
        this.condPag = condPag;
    }

    public TabelaPreco getTabelaPreco() {
        return tabelaPreco;
    }

    public void setTabelaPreco(TabelaPreco tabelaPreco) {
        this.tabelaPreco = tabelaPreco;
    }

    public CarteiraClientes getCarteiraClientes() {
        return carteiraClientes;
    }

    public Integer getRegiao() {
        return regiao;
    }

    public Integer getGrupo() {
        return grupo;
    }

    public Integer getTipoCadastro() {
        return tipoCadastro;
    }

    public Integer getTipoConsumo() {
        return tipoConsumo;
    }

    public void setTipoConsumo(Integer tipoConsumo) {
        this.tipoConsumo = tipoConsumo;
    }

    /**
     * Empty for a client that was not read from the database.
     */
    public Collection<Vencimento> getVencimentos() {
        // The empty fallback is a new list that is not kept, so items added to it are lost.
        return vencimentos != null ? vencimentos : new ArrayList<Vencimento>();
    }
}
