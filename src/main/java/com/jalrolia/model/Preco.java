/*
 * Holds one product's price in a price table and derives the price actually charged. The surcharge
 * comes from the payment condition of the global PedidoController.pedidoAtual, so results depend
 * on which order is current, and a personalizado price skips the surcharge. When the table has a
 * promotion notebook, the item-based methods query CadernosPromocoesController with the item's
 * product and quantity and use the first match's value instead of the base price. getFormula
 * builds the matching display text.
 */
package com.jalrolia.model;

import android.util.Pair;

import com.google.gson.annotations.Expose;
import com.jalrolia.controllers.CadernosPromocoesController;
import com.jalrolia.controllers.PedidoController;
import com.jalrolia.utils.GenericUtils;
import com.jalrolia.utils.ValidacaoModel;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"ConstantConditions", "ObjectEqualsNull"})
public class Preco extends Model {
    @Expose(serialize = true)
    @DatabaseField(id = true)
    private long id;

    // produto is excluded from serialization, while produto_id is exposed.
    @Expose(serialize = false)
    @DatabaseField(canBeNull = false, index = true, foreign = true)
    private transient  Produto produto;

    @Expose(serialize = true)
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true)
    private TabelaPreco tabelaPreco;

    @Expose(serialize = true)
    @DatabaseField(canBeNull = false)
    private Double preco;

    // produto_id, referencia and personalizado are serialized but are not columns. personalizado
    // starts as false, so a price read from the database is not personalized unless a caller sets
    // it.
    @Expose(serialize = true)
    private int produto_id;

    @Expose(serialize = true)
    private Long referencia;

    @Expose(serialize = true)
    private Boolean personalizado = false;

    public int getProduto_id() {
        return produto_id;
    }

    public void setProduto_id(int produto_id) {
        this.produto_id = produto_id;
    }

    // Returns the formatted base price followed by the surcharge percent, but only when the
    // current order has a condition with a non-null final surcharge and the price is not
    // personalizado; otherwise it returns an empty string.
    public String getFormula() {
        return PedidoController.pedidoAtual.getCondPag() != null &&
                PedidoController.pedidoAtual.getCondPag().getAcrescimoFinal() != null &&
                !getPersonalizado() ?
                GenericUtils.formatCurrency(preco) + " + " + PedidoController.pedidoAtual.getCondPag().getAcrescimoFinal() + "%" : "";
    }

    // Works like getFormula() but shows the first matching promotion's value, when one matches the
    // item's product, its quantity and the table's notebook.
    public String getFormula(ItemPedido item) {
        Double precoFinal = preco;

        if (getTabelaPreco().getCadernoPromocao() != null) {
            CadernosPromocoesController c = new CadernosPromocoesController();
            List<CadernoPromocaoProduto> promocoes = c.getPromocoesByProduto(item.getProduto(), getTabelaPreco().getCadernoPromocao(), item.getQuantidade());
            if (promocoes.size() > 0) precoFinal = promocoes.get(0).getValor();
        }
        return PedidoController.pedidoAtual.getCondPag() != null &&
                PedidoController.pedidoAtual.getCondPag().getAcrescimoFinal() != null &&
                !getPersonalizado() ?
                GenericUtils.formatCurrency(precoFinal) + " + " + PedidoController.pedidoAtual.getCondPag().getAcrescimoFinal() + "%" : "";
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public TabelaPreco getTabelaPreco() {
        return tabelaPreco;
    }

    public void setTabelaPreco(TabelaPreco tabelaPreco) {
        this.tabelaPreco = tabelaPreco;
    }

    public Produto getProduto() {
        return produto;
    }

    public void setProduto(Produto produto) {
        this.produto = produto;
    }

    public Double getPreco() {
        return preco;
    }

    // Uses the same promotion lookup, then applies the surcharge through getPrecoFinal; e.g. a
    // promotion value of 80.0 with a 5 percent surcharge gives 84.0.
    public Double getPrecoByItem(ItemPedido item) {
        Double precoFinal = preco;

        if (getTabelaPreco().getCadernoPromocao() != null) {
            CadernosPromocoesController c = new CadernosPromocoesController();
            List<CadernoPromocaoProduto> promocoes = c.getPromocoesByProduto(item.getProduto(), getTabelaPreco().getCadernoPromocao(), item.getQuantidade());
            if (promocoes.size() > 0) precoFinal = promocoes.get(0).getValor();
        }
        return getPrecoFinal(precoFinal);
    }

    // Each of these item-based methods runs its own promotion query, so calling several of them
    // for one item repeats the lookup.
    public Boolean isPromocao(ItemPedido item) {
        Boolean isPromocao = false;

        if (getTabelaPreco().getCadernoPromocao() != null) {
            CadernosPromocoesController c = new CadernosPromocoesController();
            List<CadernoPromocaoProduto> promocoes = c.getPromocoesByProduto(item.getProduto(), getTabelaPreco().getCadernoPromocao(), item.getQuantidade());
            if (promocoes.size() > 0) isPromocao = true;
        }
        return isPromocao;
    }

    public Double getPrecoFinal() {
        return getPrecoFinal(preco);
    }

    // Adds the surcharge percent: 100.0 with 5 gives 100 + 100 × 0.05 = 105.0. The input comes
    // back unchanged when there is no condition, no surcharge, or the price is personalizado;
    // personalizado is unboxed, so it must not be null.
    public Double getPrecoFinal(Double doublePreco) {
        return PedidoController.pedidoAtual.getCondPag() != null &&
                PedidoController.pedidoAtual.getCondPag().getAcrescimoFinal() != null &&
                !getPersonalizado() ?
                Double.valueOf(doublePreco + (doublePreco * (PedidoController.pedidoAtual.getCondPag().getAcrescimoFinal() / 100.0))) : doublePreco;
    }

    public void setPreco(Double preco) {
        this.preco = preco;
    }

    public Long getReferencia() {
        return referencia;
    }

    public void setReferencia(Long referencia) {
        this.referencia = referencia;
    }

    public Boolean getPersonalizado() {
        return personalizado;
    }

    public void setPersonalizado(Boolean personalizado) {
        this.personalizado = personalizado;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ValidacaoModel validacao() {
        // The id is assigned rather than generated, so 0 fails, and a missing produto also fails.
        // The outcome is stored in the inherited valida through setCampos.
        super.validacao();
        ArrayList<Pair<String, String>> campos = new ArrayList<>();
        if (id == 0) {
            campos.add(new Pair("id", "deve ser maior que 0"));
        }

        if (produto == null) campos.add(new Pair("Produto", "não pode ser nullo"));

        if (campos.size() == 0) {
            valida.setCampos(false, "ok", campos);
        } else {
            valida.setCampos(true, "Erro de Validação\n", campos);
        }
        return valida;
    }

    @Override
    public void converteHtmlEntities() {

    }


}
