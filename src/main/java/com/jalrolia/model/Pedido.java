/*
 * Represents a sales order that is stored through ORMLite and serialized with Gson according to
 * its Expose flags. Its totals are derived from the item collection. getValorTotal, getCustoTotal,
 * getTotalProdutos and getValorImpostos each recompute a sum over itens and write it back into
 * their field, and recalculaTotais calls all four. addItem, removeItem and recalcularJuros trigger
 * a refresh after changing items. getMargem and getLucro read the stored fields directly, so they
 * only match the current items after such a refresh. validacao checks the order's required data,
 * and getTemplateHtml renders the order as an HTML summary.
 */
package com.jalrolia.model;

import android.content.Context;
import android.util.Pair;

import com.google.gson.annotations.Expose;
import com.jalrolia.controllers.ChaveAcessoController;
import com.jalrolia.controllers.PedidoController;
import com.jalrolia.utils.GenericUtils;
import com.jalrolia.utils.Validacao;
import com.jalrolia.utils.ValidacaoModel;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class Pedido extends Model {
    /**
     * Order type codes. getTemplateHtml maps each one to a label, and any other value is labelled
     * the same as TIPO_ORCAMENTO.
     */
    public static final int TIPO_ORCAMENTO = 0;
    public static final int TIPO_PRE_VENDA = 1;
    public static final int TIPO_VENDA = 2;
    @Expose(serialize = false)
    @DatabaseField(foreign = true)
    private CarteiraCobranca carteiraCobranca;
    @Expose(serialize = false)
    @DatabaseField
    private Integer idErp;
    @Expose(serialize = true)
    @DatabaseField
    private Integer idWebService;
    @Expose(serialize = true)
    @DatabaseField(generatedId = true)
    private int id;
    @Expose(serialize = false)
    @DatabaseField
    private String mensagem;
    @Expose(serialize = true)
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date data = null;
    /**
     * cliente, vendedor and condPag are non-null columns, so they must be set before the order is
     * stored; foreignAutoRefresh loads them together with the order.
     */
    @Expose(serialize = false)
    @DatabaseField(foreign = true, foreignAutoRefresh = true, canBeNull = false)
    private transient Cliente cliente;
    @Expose(serialize = true)
    @DatabaseField
    private String observacao;
    @Expose(serialize = true)
    @DatabaseField
    private String observacaoCredito;
    @Expose(serialize = true)
    @DatabaseField
    private String observacaoNota;
    @Expose(serialize = true)
    @DatabaseField
    private String observacaoOrcamento;
    /**
     * valorTotal and custoTotal are overwritten by their getters on every call, so a value given
     * to setValorTotal lasts only until the next getter call or recalculaTotais.
     */
    @Expose(serialize = true)
    @DatabaseField(canBeNull = false)
    private Double valorTotal;
    @Expose(serialize = true)
    @DatabaseField(canBeNull = false, defaultValue = "0.00")
    private Double totalProdutos;
    @Expose(serialize = false)
    @DatabaseField(canBeNull = false, defaultValue = "0.00")
    private Double valorImpostos;
    @Expose(serialize = true)
    @DatabaseField(canBeNull = false)
    private Double custoTotal;
    @Expose(serialize = true)
    @DatabaseField(canBeNull = false, defaultValue = "0.00")
    private Double desconto;

    /**
     * The column default of 2 equals TIPO_VENDA, but the constructor sets the type from the access
     * key's default, and getTipo turns a null type into TIPO_ORCAMENTO.
     */
    @Expose(serialize = true)
    @DatabaseField(canBeNull = false, defaultValue = "2")
    private Integer tipo;

    @Expose(serialize = true)
    @DatabaseField(canBeNull = false, defaultValue = "1")
    private int tipoFrete;

    @Expose(serialize = true)
    @DatabaseField
    private Integer indicadorPresencaVenda;

    @Expose(serialize = true)
    @DatabaseField
    private Integer tipoConsumo;

    @Expose(serialize = false)
    @DatabaseField(canBeNull = false, defaultValue = "false")
    private transient Boolean enviado;

    /**
     * email and email2 carry no DatabaseField annotation, so they are not table columns and exist
     * only on the in-memory object.
     */
    private String email;

    private String email2;

    @Expose(serialize = true)
    @DatabaseField(canBeNull = false, defaultValue = "false")
    private Boolean isCancelado;

    @Expose(serialize = false)
    @DatabaseField(foreign = true, foreignAutoRefresh = true, canBeNull = false)
    private transient Vendedor vendedor;

    @Expose(serialize = false)
    @DatabaseField(foreign = true)
    private Transportadora transportadora;
    /**
     * transportadora_id and the other public *_id ints are serialized but are not columns, and no
     * method here assigns them, so they hold only what callers set.
     */
    @Expose(serialize = true)
    public int transportadora_id;

    @Expose(serialize = false)
    @DatabaseField(foreign = true, foreignAutoRefresh = true, canBeNull = false)
    private transient CondPag condPag;
    @Expose(serialize = true)
    public int cliente_id;
    @Expose(serialize = true)
    public int carteiraCobranca_id;
    @Expose(serialize = true)
    public int condicao_pagamento_id;
    /**
     * Loaded eagerly with the order; a new order starts with an empty ArrayList.
     */
    @Expose(serialize = true)
    @ForeignCollectionField(eager = true)
    private Collection<ItemPedido> itens = new ArrayList<>();

    @Expose(serialize = true)
    public int vendedor_id;

    /**
     * Every construction reads the access key through a new ChaveAcessoController to pick the
     * default type, including instances the ORM creates through this no-arg constructor before it
     * fills them from a row.
     */
    public Pedido() {
        ChaveAcessoController chaveAcessoController = new ChaveAcessoController();
        this.setTipo(chaveAcessoController.getChaveAcesso().getTipoPedidoPadao());
    }

    public Boolean getIsCancelado() {
        return isCancelado;
    }

    public void setIsCancelado(Boolean isCancelado) {
        this.isCancelado = isCancelado;
    }

    public Date getData() {
        return data;
    }

    public void setData(Date data) {
        this.data = data;
    }

    /**
     * The ERP id wins over the web-service id, and 0 means neither is set; e.g. with idErp null
     * and idWebService 57 the result is 57.
     */
    public int getNumero() {
        if (idErp != null) return idErp;
        else if (idWebService != null) return idWebService;
        else return 0;
    }

    public String getMensagem() {
        return mensagem;
    }

    public void setMensagem(String mensagem) {
        this.mensagem = mensagem;
    }

    public CarteiraCobranca getCarteiraCobranca() {
        return carteiraCobranca;
    }

    public void setCarteiraCobranca(CarteiraCobranca carteiraCobranca) {
        this.carteiraCobranca = carteiraCobranca;
    }

    public Integer getIdErp() {
        return idErp;
    }

    public void setIdErp(Integer idErp) {
        this.idErp = idErp;
    }

    public Integer getIdWebService() {
        return idWebService;
    }

    public void setIdWebService(Integer idWebService) {
        this.idWebService = idWebService;
    }

    public int getId() {
        return id;
    }

    public int getTipoFrete() {
        return tipoFrete;
    }

    public void setTipoFrete(int tipoFrete) {
        this.tipoFrete = tipoFrete;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Cliente getCliente() {
        return cliente;
    }

    public void setCliente(Cliente cliente) {
        this.cliente = cliente;
    }

    public CondPag getCondPag() {
        return condPag;
    }

    /**
     * A null type is replaced by TIPO_ORCAMENTO and stored, so this getter can modify the order.
     */
    public Integer getTipo() {
        if (tipo == null) tipo = TIPO_ORCAMENTO;
        return tipo;
    }

    public void setTipo(Integer tipo) {
        this.tipo = tipo;
    }

    public void setCondPag(CondPag condPag) {
        this.condPag = condPag;
    }

    /**
     * Uses the payment condition of the global PedidoController.pedidoAtual, not this order's
     * condPag, copies its final surcharge into every item and then refreshes the totals; nothing
     * changes when that condition is null. getItens returns the same item objects even when it
     * copies the collection, so the new interest reaches the stored items.
     */
    public void recalcularJuros() {
        if (PedidoController.pedidoAtual.getCondPag() != null) {
            for (ItemPedido item : getItens()) {
                item.setJuros(PedidoController.pedidoAtual.getCondPag().getAcrescimoFinal());
            }
            recalculaTotais();
        }
    }

    /**
     * Sums quantity times unit value and subtracts the discount, without taxes, and stores the
     * result: items 3 × 10.0 and 1 × 5.0 with a 5.0 discount give 35.0 − 5.0 = 30.0. An empty
     * order gives the negated discount.
     */
    public Double getValorTotal() {
        Object[] arrayCompras = itens.toArray();
        valorTotal = 0.0;
        for (int i = 0; i < itens.size(); i++) {
            ItemPedido itemPedido = (ItemPedido) arrayCompras[i];
            valorTotal += itemPedido.getQuantidade() * itemPedido.getValor();
        }
        valorTotal = valorTotal - getDesconto();
        return valorTotal;
    }

    /**
     * Uses each item's product cost, so every item needs a product; e.g. 3 × 6.0 + 1 × 2.0 = 20.0.
     * No discount is applied here.
     */
    public Double getCustoTotal() {
        Object[] arrayCompras = itens.toArray();
        custoTotal = 0.0;
        for (int i = 0; i < itens.size(); i++) {
            ItemPedido itemPedido = (ItemPedido) arrayCompras[i];
            custoTotal += itemPedido.getQuantidade() * itemPedido.getProduto().getCusto();
        }
        return custoTotal;
    }

    /**
     * Returns the live collection only while it is an ArrayList. For any other collection type,
     * such as the one the ORM sets on a loaded order, it returns a new copy, so adding or removing
     * through the result leaves the order unchanged.
     */
    public Collection<ItemPedido> getItens() {
        if (itens instanceof ArrayList<?>) {
            return itens;
        } else {
            return new ArrayList<>(itens);
        }
    }

    public void setValorTotal(Double valorTotal) {
        this.valorTotal = valorTotal;
    }

    public Boolean getEnviado() {
        return enviado;
    }

    public void setEnviado(Boolean enviado) {
        this.enviado = enviado;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    /**
     * Método que adiciona um item. O item só é adicionado se passar na validação.
     */
    public Validacao addItem(ItemPedido item) {
        // The item's validation result is returned as is, and an invalid item is not added. Only
        // valorTotal and custoTotal are refreshed here; totalProdutos and valorImpostos wait for
        // recalculaTotais or their own getters.
        Validacao valida = item.validacao();
        if (!valida.erro) {
            itens.add(item);
            valorTotal = getValorTotal();
            custoTotal = getCustoTotal();
        }
        return valida;
    }

    /**
     * Este método pode remover um item da lista
     *
     * @param item o item que será removido
     */
    public void removeItem(ItemPedido item) {
        // Matching relies on ItemPedido equality. Totals are recomputed even when no element
        // matched.
        itens.remove(item);
        recalculaTotais();
    }

    /**
     * Margin over cost from the stored fields: valorTotal 150.0 and custoTotal 100.0 give 150 ×
     * 100 / 100 − 100 = 50.0. Call recalculaTotais first to get current values; a zero cost yields
     * Infinity or NaN rather than an exception.
     */
    public Double getMargem() {
        return (valorTotal * 100 / custoTotal) - 100;
    }

    /**
     * Reads the stored fields as well, e.g. 150.0 − 100.0 = 50.0.
     */
    public Double getLucro() {
        return valorTotal - custoTotal;
    }

    /**
     * Called only for its side effects: each getter rewrites its own field, so all four derived
     * totals are refreshed together.
     */
    public void recalculaTotais() {
        getValorTotal();
        getCustoTotal();
        getTotalProdutos();
        getValorImpostos();
    }

    @Override
    @SuppressWarnings("unchecked")
    public ValidacaoModel validacao() {
        // The result goes into the inherited valida object. Each failed rule adds a (label,
        // message) pair, and an empty list means the order passes. The total check calls
        // getValorTotal, which also refreshes valorTotal, so products worth 20.0 with a 20.0
        // discount give 0.0 and fail.
        super.validacao();
        ArrayList<Pair<String, String>> campos = new ArrayList<>();
        if (cliente == null) {
            campos.add(new Pair("Cliente", "deve ser preenchido"));
        }
        if (itens.size() == 0) campos.add(new Pair("Itens.", "deve haver no mínimo 1 item no pedido"));
        if (condPag == null) campos.add(new Pair("Condição de Pagamento", "deve ser preenchida"));
        if (getValorTotal() < 0.01)
            campos.add(new Pair("Valor total", "deve ser maior que R$0.00"));
        if (campos.size() == 0) {
            valida.setErro(false);
            valida.setMensagem("ok");
        } else {
            valida.setErro(true);
            valida.setMensagem("Erro de Validação");
            valida.setCampos(campos);
        }
        return valida;
    }

    /**
     * Applies the same rules as validacao(). When validarItens is true, it also adds one pair per
     * item whose own validation fails, labelled with the product reference. validarItens is
     * unboxed, so passing null throws NullPointerException.
     */
    public ValidacaoModel validacao(Boolean validarItens) {
        super.validacao();
        ArrayList<Pair<String, String>> campos = new ArrayList<>();
        if (cliente == null)
            campos.add(new Pair("Cliente", "deve ser preenchido"));
        if (itens.size() == 0)
            campos.add(new Pair("Itens.", "deve haver no mínimo 1 item no pedido"));
        if (condPag == null) campos.add(new Pair("Condição de Pagamento", "deve ser preenchida"));
        if (getValorTotal() < 0.01)
            campos.add(new Pair("Valor total", "deve ser maior que R$0.00"));

        if (validarItens) {
            for (ItemPedido i : itens) {
                if (i.validacao().getErro())
                    campos.add(new Pair("Produto " + i.getProduto().getReferencia(), " está inválido no carrinho de compras"));
            }
        }

        if (campos.size() == 0) {
            valida.setErro(false);
            valida.setMensagem("ok");
        } else {
            valida.setErro(true);
            valida.setMensagem("Erro de Validação");
            valida.setCampos(campos);
        }
        return valida;
    }

    @Override
    public void converteHtmlEntities() {
    }

    public String getTemplateHtml(Context context) throws IOException {
        ChaveAcessoController cac = new ChaveAcessoController();
        String tipoPedido;
        // A missing date is set to now on the order itself, so rendering also stamps the order.
        if (this.data == null) this.data = new Date();
        switch (this.getTipo()) {
            case TIPO_ORCAMENTO:
                tipoPedido = "Orçamento";
                break;
            case TIPO_PRE_VENDA:
                tipoPedido = "Pré-venda";
                break;
            case TIPO_VENDA:
                tipoPedido = "Venda";
                break;
            default:
                tipoPedido = "Orçamento";
                break;
        }

        StringBuilder template = new StringBuilder();
        template.append("<!DOCTYPE html>")
                .append("<html lang='pt'>")
                .append("<head>")
                .append("<meta charset='utf-8'>")
                .append("<style type='text/css'>");

        // The stylesheet is inlined so the HTML needs no external file; readLine drops line
        // breaks, so lines are joined end to end. A missing asset surfaces as IOException to the
        // caller.
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("css/bootstrap.min.css")));
        String mLine = reader.readLine();
        while (mLine != null) {
            template.append(mLine);
            mLine = reader.readLine();
        }
        reader.close();

        // The seller name comes from the access key's seller, not from this order's vendedor. The
        // observation line holds the literal marker @obs, not the observation text.
        template.append("</style>")
                .append("</head>")
                .append("<body>")
                .append("<h4>Dados do Pedido</h4>")
                .append("<hr />")
                .append("<strong>Tipo do Pedido: </strong>").append(tipoPedido).append("<br />")
                .append("<strong>Data: </strong>").append(GenericUtils.formatLongDate(this.getData())).append("<br />")
                .append("<strong>Vendedor: </strong>").append(cac.getChaveAcesso().getVendedor().getNome()).append("<br />")
                .append("<strong>Pagamento: </strong>").append(this.getCondPag().getDescricao()).append("<br />")
                .append("<strong>Cliente: </strong>").append(this.getCliente().getNome()).append("<br/>")
                .append("<strong>Observação: </strong>").append("@obs <br />")
                .append("<br />")
                .append("<div class='panel panel-default'>")
                .append("<div class='panel-heading'>")
                .append("<h3 class='panel-title'>Itens do Pedido</h3>")
                .append("</div>")
                .append("<table border='1' class='table table-bordered'>")
                .append("<tr>")
                .append("<th>Produto</th>")
                .append("<th>Quantidade</th>")
                .append("<th>UND</th>")
                .append("<th>Valor</th>")
                .append("<th>Valor IPI</th>")
                .append("<th>Valor ST</th>")
                .append("<th>Total do Item</th>")
                .append("</tr>");

        double totalPedido = 0;
        double totalItem;
        // Product descriptions longer than 50 characters are cut to their first 50.
        for (ItemPedido item : this.getItens()) {
            // The line total includes taxes: 2 × 10.0 + IPI 1.5 + ST 0.5 = 22.0.
            totalItem = (item.getQuantidade() * item.getValor()) + item.getValorIPI() + item.getValorST();
            totalPedido += totalItem;
            template.append("<tr>")
                    .append("<td>")
                    .append(item.getProduto().getDescricao().length() <= 50 ?
                            item.getProduto().getDescricao() :
                            item.getProduto().getDescricao().substring(0, 50))
                    .append("</td>")
                    .append("<td>").append(GenericUtils.formatNumber(item.getQuantidade())).append("</td>")
                    .append("<td>").append(item.getProduto().getUnidadeMedida().getSigla()).append("</td>")
                    .append("<td>").append(GenericUtils.formatCurrency(item.getValor(), 4)).append("</td>")
                    .append("<td>").append(GenericUtils.formatCurrency(item.getValorIPI(), 4)).append("</td>")
                    .append("<td>").append(GenericUtils.formatCurrency(item.getValorST(), 4)).append("</td>")
                    .append("<td>").append(GenericUtils.formatCurrency(totalItem, 4)).append("</td>")
                    .append("</tr>");
        }

        // The two totals differ. Total is getValorTotal, with the discount subtracted and no
        // taxes. Total + impostos is the sum of line totals, with taxes added and no discount.
        // With the line above and a 2.0 discount they show 18.0 and 22.0.
        template.append("<tr>")
                .append("<td colspan='6'>").append("<strong>Total</strong>").append("</td>")
                .append("<td>").append("<strong>").append(GenericUtils.formatCurrency(this.getValorTotal(), 4)).append("</strong>").append("</td>")
                .append("</tr>")
                .append("<tr>")
                .append("<td colspan='6'>").append("<strong>Total + impostos</strong>").append("</td>")
                .append("<td>").append("<strong>").append(GenericUtils.formatCurrency(totalPedido, 4)).append("</strong>").append("</td>")
                .append("</tr>")
                .append("</table>")
                .append("</div>")
                .append("<br />")
                .append("<p style='color: #a94442;'>* Este email foi enviado através do aplicativo de vendas da Empresa Exemplo</p>")
                .append("</body>")
                .append("</html>");

        return String.valueOf(template);
    }

    /**
     * A null discount counts as zero.
     */
    public Double getDesconto() {
        if (desconto == null) return 0.0;
        else return desconto;
    }

    public void setDesconto(Double desconto) {
        this.desconto = desconto;
    }

    /**
     * Discount as a percentage of the product total: 5.0 over 50.0 gives 10.0. With no items the
     * product total is 0.0, and the result is NaN or Infinity.
     */
    public Double getTaxaDesconto() {
        return (getDesconto() * 100) / getTotalProdutos();
    }

    /**
     * Inverse of getTaxaDesconto: 10 percent of a 50.0 product total stores 5.0. The amount is
     * fixed at that moment and does not follow later item changes.
     */
    public void setTaxaDesconto(Double desconto) {
        this.desconto = (desconto * getTotalProdutos()) / 100;
    }

    public Vendedor getVendedor() {
        return vendedor;
    }

    public void setVendedor(Vendedor vendedor) {
        this.vendedor = vendedor;
    }

    /**
     * Same sum as getValorTotal but without the discount subtraction, and stored in totalProdutos.
     */
    public Double getTotalProdutos() {

        Object[] arrayCompras = itens.toArray();
        totalProdutos = 0.0;
        for (int i = 0; i < itens.size(); i++) {
            ItemPedido itemPedido = (ItemPedido) arrayCompras[i];
            totalProdutos += itemPedido.getQuantidade() * itemPedido.getValor();
        }
        return totalProdutos;
    }

    /**
     * Adds each item's IPI and ST values and stores the sum.
     */
    public Double getValorImpostos() {
        Object[] arrayCompras = itens.toArray();
        valorImpostos = 0.0;
        for (int i = 0; i < itens.size(); i++) {
            ItemPedido itemPedido = (ItemPedido) arrayCompras[i];
            valorImpostos += itemPedido.getValorIPI() + itemPedido.getValorST();
        }
        return valorImpostos;
    }

    public void setValorImpostos(Double valorImpostos) {
        this.valorImpostos = valorImpostos;
    }

    public void setTotalPrdutos(Double totalPrdutos) {
        this.totalProdutos = totalPrdutos;
    }

    public String getObservacaoNota() {
        return observacaoNota;
    }

    public void setObservacaoNota(String observacaoNota) {
        this.observacaoNota = observacaoNota;
    }

    public String getObservacaoCredito() {
        return observacaoCredito;
    }

    public void setObservacaoCredito(String observacaoCredito) {
        this.observacaoCredito = observacaoCredito;
    }

    public String getObservacaoOrcamento() {
        return observacaoOrcamento;
    }

    public void setObservacaoOrcamento(String observacaoOrcamento) {
        this.observacaoOrcamento = observacaoOrcamento;
    }

    public Transportadora getTransportadora() {
        return transportadora;
    }

    public void setTransportadora(Transportadora transportadora) {
        this.transportadora = transportadora;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail2() {
        return email2;
    }

    public void setEmail2(String email2) {
        this.email2 = email2;
    }

    public Integer getIndicadorPresencaVenda() {
        return indicadorPresencaVenda;
    }

    public void setIndicadorPresencaVenda(Integer indicadorPresencaVenda) {
        this.indicadorPresencaVenda = indicadorPresencaVenda;
    }

    public Integer getTipoConsumo() {
        return tipoConsumo;
    }

    public void setTipoConsumo(Integer tipoConsumo) {
        this.tipoConsumo = tipoConsumo;
    }
}
