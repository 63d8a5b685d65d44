/*
 * Robolectric tests exercise the data layer through the real DatabaseHelper: saving and searching
 * clients, products with per-table prices and a promotion book, the current order kept as JSON and
 * reloaded, discount rules, seller scopes and validation messages. setUp resets static state,
 * activates a key for seller 1, saves two towns with their states and then builds the catalogue.
 * That catalogue includes coffee and sugar in a retail and a wholesale table, and a cash payment
 * condition. The tests share that fixture through fields and change the key's policies and the
 * static MUNICIPIO_ATUAL where they need to. The helpers at the end build entities from JSON or
 * setters and check Validacao results by flag and message substring.
 */
package com.jalrolia;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalrolia.controllers.CadernosPromocoesController;
import com.jalrolia.controllers.CarteirasClientesController;
import com.jalrolia.controllers.CarteirasClientesVendedorController;
import com.jalrolia.controllers.ChaveAcessoController;
import com.jalrolia.controllers.ClienteController;
import com.jalrolia.controllers.CondPagController;
import com.jalrolia.controllers.EstadoController;
import com.jalrolia.controllers.MunicipioController;
import com.jalrolia.controllers.PedidoController;
import com.jalrolia.controllers.PrecoController;
import com.jalrolia.controllers.ProdutoController;
import com.jalrolia.controllers.RegrasDescontoClienteController;
import com.jalrolia.controllers.RegrasDescontoController;
import com.jalrolia.controllers.RegrasDescontoProdutoController;
import com.jalrolia.controllers.TabelaPrecoController;
import com.jalrolia.controllers.TabelaPrecoVendedorController;
import com.jalrolia.controllers.UnidadeMedidaController;
import com.jalrolia.controllers.VendedorController;
import com.jalrolia.database.DatabaseHelper;
import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.CadernoPromocao;
import com.jalrolia.model.CadernoPromocaoProduto;
import com.jalrolia.model.CarteiraClientes;
import com.jalrolia.model.CarteiraClientesVendedor;
import com.jalrolia.model.ChaveAcesso;
import com.jalrolia.model.Cliente;
import com.jalrolia.model.CondPag;
import com.jalrolia.model.Estado;
import com.jalrolia.model.ItemPedido;
import com.jalrolia.model.Municipio;
import com.jalrolia.model.Pedido;
import com.jalrolia.model.Preco;
import com.jalrolia.model.Produto;
import com.jalrolia.model.RegraDesconto;
import com.jalrolia.model.RegraDescontoCliente;
import com.jalrolia.model.RegraDescontoProduto;
import com.jalrolia.model.TabelaPreco;
import com.jalrolia.model.TabelaPrecoVendedor;
import com.jalrolia.model.Vendedor;
import com.jalrolia.utils.DateSerializer;
import com.jalrolia.utils.Validacao;
import com.j256.ormlite.dao.Dao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The data layer on the real DatabaseHelper: clients, products with prices and promotion, orders
 * and the kept current order, discount rules, and the database itself.
 */
@RunWith(RobolectricTestRunner.class)
public class DadosTest {

    /**
     * Date fields in the JSON fixtures, such as the promotion book's start and end, are read
     * through DateSerializer; the JSON also fills fields like nested ids without setter calls.
     */
    private static final Gson GSON = new GsonBuilder().registerTypeAdapter(Date.class, new DateSerializer()).create();

    /**
     * The key returned by chaveAtiva(1); its seller owns the price tables, and tests change its
     * policies and save it again.
     */
    private ChaveAcesso chave;
    private Municipio saoPaulo;
    private Municipio curitiba;
    private TabelaPreco varejo;
    private Produto cafe;
    private Produto acucar;
    private CondPag aVista;

    @Before
    public void setUp() throws Exception {
        // The order matters: the key must exist before catalogo links the tables to its seller,
        // and varejo must be set by catalogo before cliente() is used.
        TestSupport.reiniciar();
        chave = TestSupport.chaveAtiva(1);
        saoPaulo = municipio(3550308, "São Paulo", 35, "SP");
        curitiba = municipio(4106902, "Curitiba", 41, "PR");
        catalogo();
    }

    // ---- jobs ----

    @Test
    public void clienteGravadoEhAchadoPorNomeEPorMunicipio_inativoNaoAparece() {
        ClienteController cc = new ClienteController();
        Cliente bomPreco = cliente("Mercado Bom Preço", "11222333000181", saoPaulo, 1, 0, true);
        bomPreco.setIdErp(501);
        assertOk(cc.gravaCliente(bomPreco));
        assertOk(cc.gravaCliente(cliente("Padaria Curitibana", "52998224725", curitiba, 1, 0, true)));
        // An inactive client is saved but never shows up in the searches below.
        assertOk(cc.gravaCliente(cliente("Mercado Fechado", "11444777000161", saoPaulo, 1, 0, false)));

        assertEquals(Collections.singletonList("Mercado Bom Preço"), nomes(cc.getClientesByNames("mercado")));
        assertEquals(Collections.singletonList("Padaria Curitibana"), nomes(cc.getClientesByNames("Curitibana")));
        // A search with the ERP code's digits finds the client.
        assertEquals(Collections.singletonList("Mercado Bom Preço"), nomes(cc.getClientesByNames("501")));

        // The municipality drawer lists the towns that have clients; a tap lists that town's clients.
        List<Municipio> municipios = new MunicipioController().getAllInList(cc.getMunicipiosId());
        // Only towns that have clients are listed; this list is not sorted by the helper, so the
        // controller's order is checked.
        assertEquals(Arrays.asList("Curitiba", "São Paulo"), nomesMunicipios(municipios));
        // MUNICIPIO_ATUAL is static; a town id limits getAllClientes to that town, and 0 lists all
        // active clients.
        MunicipioController.MUNICIPIO_ATUAL = saoPaulo.getId();
        assertEquals(Collections.singletonList("Mercado Bom Preço"), nomes(cc.getAllClientes()));
        MunicipioController.MUNICIPIO_ATUAL = 0L;
        assertEquals(Arrays.asList("Mercado Bom Preço", "Padaria Curitibana"), nomes(cc.getAllClientes()));
    }

    @Test
    public void produtoComPrecosEmDuasTabelasEPromocaoEhAchadoPorReferenciaEDescricao() {
        PedidoController.pedidoAtual = PedidoController.novoPedido();
        ProdutoController pc = new ProdutoController();

        // The reference, its text and a lower-case part of the description must all resolve to the
        // same single product.
        Produto porRef = unico(pc.getProdutosByRef(1001L));
        Produto porTextoRef = unico(pc.getProdutosByDesc("1001"));
        Produto porDescricao = unico(pc.getProdutosByDesc("café torrado"));
        for (Produto p : Arrays.asList(porRef, porTextoRef, porDescricao)) {
            assertEquals(cafe.getId(), p.getId());
        }
        // Only the sugar product matches; unico and this list check that there are no duplicates.
        assertEquals(Collections.singletonList("Açúcar cristal 5kg"), descricoes(pc.getProdutosByDesc("açúcar")));

        List<Preco> precos = porDescricao.getPrecos();
        // The coffee has one price per table, and each is picked by table id.
        assertEquals(2, precos.size());
        Preco precoVarejo = precoDaTabela(precos, 1);
        Preco precoAtacado = precoDaTabela(precos, 2);
        assertEquals(15.9, precoVarejo.getPreco(), 0.001);
        assertEquals(14.3, precoAtacado.getPreco(), 0.001);

        // The retail table carries the promotion book: 14.90 from 10 to 49 units.
        ItemPedido item = new ItemPedido();
        item.setProduto(porDescricao);
        item.setQuantidade(10d);
        // 10 units fall within 10–49, so the retail price becomes 14.90; the wholesale table has
        // no book.
        assertTrue(precoVarejo.isPromocao(item));
        assertEquals(14.9, precoVarejo.getPrecoByItem(item), 0.001);
        assertFalse(precoAtacado.isPromocao(item));
        // 5 units are below the book's starting quantity of 10, so the table price of 15.90
        // applies.
        item.setQuantidade(5d);
        assertFalse(precoVarejo.isPromocao(item));
        assertEquals(15.9, precoVarejo.getPrecoByItem(item), 0.001);
    }

    @Test
    public void pedidoAtualVoltaAposReinicioEGravadoVoltaComItensETotais() throws Exception {
        Cliente cliente = clienteGravado("Mercado Bom Preço", "11222333000181");
        PedidoController.pedidoAtual = PedidoController.novoPedido();
        PedidoController.pedidoAtual.setCliente(cliente);
        // 2 × 15.90 + 3 × 24.50 = 31.80 + 73.50 = 105.30, the total expected after the reload.
        assertOk(PedidoController.pedidoAtual.addItem(item(cafe, 2, 15.9)));
        assertOk(PedidoController.pedidoAtual.addItem(item(acucar, 3, 24.5)));
        // The current order is stored so that carregaPedidoAtual can bring it back after the
        // reset.
        assertOk(PedidoController.gravaEstadoAtual());

        // As after a restart: static state gone, a new helper on the same file.
        TestSupport.reiniciar();
        new PedidoController();
        PedidoController.carregaPedidoAtual();
        Pedido atual = PedidoController.pedidoAtual;
        assertNotNull(atual);
        assertEquals(2, atual.getItens().size());
        assertEquals(105.3, atual.getValorTotal(), 0.001);

        // The client and the payment condition are not part of the kept JSON (transient fields).
        atual.setCliente(new ClienteController().getClienteById(cliente.getId()));
        atual.setCondPag(aVista);
        atual.recalculaTotais();
        PedidoController pedidoController = new PedidoController();
        assertOk(pedidoController.gravaPedido(atual));

        Pedido lido = new PedidoController().getPedidoById(atual.getId());
        assertEquals("Mercado Bom Preço", lido.getCliente().getNome());
        assertEquals(1, lido.getCondPag().getId());
        // The test never sets a seller, but the saved order comes back with seller 1, the key's
        // seller.
        assertEquals(1, lido.getVendedor().getId());
        List<ItemPedido> itens = new ArrayList<>(lido.getItens());
        assertEquals(2, itens.size());
        double soma = 0;
        for (ItemPedido i : itens) {
            soma += i.getQuantidade() * i.getValor();
            // Every item has table 1, the retail table of the client.
            assertEquals(1, i.getTabelaPreco().getId());
        }
        assertEquals(105.3, soma, 0.001);
        // Raw SQL reads the stored columns directly, so the persisted totals are checked and not
        // values computed by the model.
        String[] totais = DatabaseManager.getHelper().getPedidoDao().queryRaw(
                "select valorTotal, totalProdutos, custoTotal from pedido where id = ?",
                String.valueOf(atual.getId())).getFirstResult();
        assertEquals(105.3, Double.parseDouble(totais[0]), 0.001);
        assertEquals(105.3, Double.parseDouble(totais[1]), 0.001);
        // Cost: 2 × 9.50 + 3 × 14.00 = 19.00 + 42.00 = 61.00.
        assertEquals(61.0, Double.parseDouble(totais[2]), 0.001);
    }

    @Test
    public void regraDeDescontoEmVigorDoProdutoDaOPrecoMinimoNaPolitica6() {
        // Price policy 6 only takes effect once the key is saved.
        chave.setPoliticaPrecoMinimo(6);
        new ChaveAcessoController().gravarChaveAcesso(chave);
        Cliente cliente = clienteGravado("Mercado Bom Preço", "11222333000181");
        RegrasDescontoController rdc = new RegrasDescontoController();
        // Rules 1 and 2 run from yesterday to tomorrow and are active, so they are in force today.
        RegraDesconto doCafe = regra(1, 8.0, -1, 1, 1);
        RegraDesconto doAcucar = regra(2, 20.0, -1, 1, 1);
        regra(3, 30.0, -1, 1, 0);   // inactive
        regra(4, 25.0, -10, -1, 1); // ended yesterday
        restringir(1, doCafe, cafe);
        restringir(2, doAcucar, acucar);
        // Any product, but only for the client whose ERP code is 502.
        RegraDescontoCliente paraOutro = new RegraDescontoCliente();
        paraOutro.setId(1);
        paraOutro.setAtivo(1);
        paraOutro.setRegraDesconto(regra(5, 15.0, -1, 1, 1));
        paraOutro.setClienteIdErp(502);
        assertOk(new RegrasDescontoClienteController().gravar(paraOutro));
        Cliente outro = cliente("Outro Mercado", "52998224725", saoPaulo, 1, 0, true);
        outro.setIdErp(502);
        assertOk(new ClienteController().gravaCliente(outro));

        // The 30 % inactive rule and the 25 % expired rule are never chosen. For the client with
        // ERP code 502, the 15 % client rule is returned instead of coffee's 8 % product rule.
        assertEquals(1, rdc.getDescontoMaximo(cafe, cliente).getId());
        assertEquals(2, rdc.getDescontoMaximo(acucar, cliente).getId());
        assertEquals(5, rdc.getDescontoMaximo(cafe, outro).getId());

        // The client's table (retail, 15.90) less the rule's 8 %.
        PedidoController.pedidoAtual = PedidoController.novoPedido();
        PedidoController.pedidoAtual.setCliente(cliente);
        Produto produto = new ProdutoController().getProdutoById(cafe.getId());
        // 15.90 × 0.92 = 14.628; the 8 % rate comes from the rule, not from the retail table's 10
        // %.
        assertEquals(15.9 * 0.92, produto.getPrecoMinimo(null), 0.0001);
        assertEquals(8.0, produto.getTaxaDescontoMaximo(null), 0.0001);
    }

    @Test
    public void bancoNovoTemTodasAsTabelasEReabreComAsLinhas() throws Exception {
        // Every no-argument get…Dao method on the helper is called, and countOf is run on each
        // DAO, so every table must exist in a fresh database; more than 50 are expected.
        DatabaseHelper helper = DatabaseManager.getHelper();
        int daos = 0;
        for (Method m : DatabaseHelper.class.getDeclaredMethods()) {
            if (m.getName().startsWith("get") && m.getName().endsWith("Dao") && m.getParameterTypes().length == 0) {
                Dao<?, ?> dao = (Dao<?, ?>) m.invoke(helper);
                assertNotNull(m.getName(), dao);
                dao.countOf();
                daos++;
            }
        }
        assertTrue(daos > 50);
        clienteGravado("Mercado Bom Preço", "11222333000181");

        // A second helper on the same application reads the rows written through the first, and is
        // closed in finally even if an assertion fails.
        DatabaseHelper outro = new DatabaseHelper(RuntimeEnvironment.getApplication());
        try {
            assertEquals("Mercado Bom Preço", outro.getClienteDao().queryForAll().get(0).getNome());
            assertEquals("Café torrado 500g", outro.getProdutoDao().queryForId(cafe.getId()).getDescricao());
            assertEquals(TestSupport.SERIAL, outro.getChaveAcessoDao().queryForId(1).getSerial());
        } finally {
            outro.close();
        }
    }

    // ---- rules ----

    @Test
    public void validacaoDoClienteConfereCpfCnpjEDocumentoRepetido() {
        ClienteController cc = new ClienteController();
        // These documents differ from accepted ones only in their last digit, or repeat a single
        // digit, and are refused.
        assertErro(cc.gravaCliente(cliente("A", "52998224724", saoPaulo, 1, 0, true)), "CPF/CNPJ inválido");
        assertErro(cc.gravaCliente(cliente("A", "11222333000182", saoPaulo, 1, 0, true)), "CPF/CNPJ inválido");
        assertErro(cc.gravaCliente(cliente("A", "11111111111", saoPaulo, 1, 0, true)), "CPF/CNPJ inválido");
        assertErro(cc.gravaCliente(cliente("", "52998224725", saoPaulo, 1, 0, true)), "nome não pode estar vazio");
        // The received clients are saved without the document check.
        assertOk(cc.gravaCliente(cliente("Recebido", "123", saoPaulo, 1, 0, true), false));

        Cliente primeiro = cliente("Primeiro", "52998224725", saoPaulo, 1, 0, true);
        // The first client saved with this document succeeds; a different client with the same
        // document is refused.
        assertOk(cc.gravaCliente(primeiro));
        assertErro(cc.gravaCliente(cliente("Segundo", "52998224725", saoPaulo, 1, 0, true)),
                "CPF/CNPJ já cadastrado para outro cliente");
        primeiro.setNome("Primeiro Alterado");
        // Saving the same client again is an update, so the duplicate check does not count its own
        // row.
        Validacao alterado = cc.gravaCliente(primeiro);
        assertOk(alterado);
        assertEquals("Cliente atualizado com sucesso", alterado.getMensagem());
        // The refused client was not stored.
        assertEquals(0, cc.getClientesByNames("Segundo").size());
    }

    @Test
    public void listaDeClientesSegueCarteiraEApenasClientesDoVendedor() {
        Vendedor outroVendedor = GSON.fromJson("{\"id\":2,\"nome\":\"Outro\"}", Vendedor.class);
        new VendedorController().gravaVendedor(outroVendedor);
        // Wallet 1 belongs to seller 1; wallets 2 and 3 belong to seller 2.
        carteira(1, 1);
        carteira(2, 2);
        carteira(3, 2);
        // Carteira 2 belongs to the other seller but is shared with this one.
        CarteiraClientesVendedor compartilhada = GSON.fromJson(
                "{\"vendedor_id\":1,\"carteiraClientes_id\":2,\"isAtivo\":true}", CarteiraClientesVendedor.class);
        assertOk(new CarteirasClientesVendedorController().gravaCarteiraClientesVendedor(compartilhada));
        ClienteController cc = new ClienteController();
        // A is seller 1's client in wallet 1, B and C are seller 2's clients in wallets 2 and 3,
        // and D is inactive, so D never appears.
        assertOk(cc.gravaCliente(cliente("Cliente A", "52998224725", saoPaulo, 1, 1, true)));
        assertOk(cc.gravaCliente(cliente("Cliente B", "11144477735", saoPaulo, 2, 2, true)));
        assertOk(cc.gravaCliente(cliente("Cliente C", "11222333000181", saoPaulo, 2, 3, true)));
        assertOk(cc.gravaCliente(cliente("Cliente D", "11444777000161", saoPaulo, 1, 1, false)));

        // Without the wallet, the seller-only flag keeps A alone; with the wallet, B joins through
        // the shared wallet 2, and C stays out because wallet 3 is not shared.
        assertEquals(Arrays.asList("Cliente A", "Cliente B", "Cliente C"), listar(false, false));
        assertEquals(Collections.singletonList("Cliente A"), listar(false, true));
        assertEquals(Arrays.asList("Cliente A", "Cliente B", "Cliente C"), listar(true, false));
        assertEquals(Arrays.asList("Cliente A", "Cliente B"), listar(true, true));
        // The search by name follows the same scope.
        assertEquals(Arrays.asList("Cliente A", "Cliente B"), nomes(new ClienteController().getClientesByNames("Cliente")));
        // Town ids come back as strings, one for each town that has clients.
        assertEquals(Collections.singletonList(String.valueOf(saoPaulo.getId())), new ClienteController().getMunicipiosId());
        MunicipioController.MUNICIPIO_ATUAL = curitiba.getId();
        assertEquals(0, new ClienteController().getAllClientes().size());
    }

    @Test
    public void pedidoEItemRecusamDadosInvalidosETotaisSeguemItensEDesconto() {
        PedidoController.pedidoAtual = PedidoController.novoPedido();
        Pedido pedido = PedidoController.pedidoAtual;
        // An empty order reports all four problems together in one Validacao.
        Validacao vazio = pedido.validacao();
        assertErro(vazio, "Cliente deve ser preenchido");
        assertErro(vazio, "Itens. deve haver no mínimo 1 item no pedido");
        assertErro(vazio, "Condição de Pagamento deve ser preenchida");
        assertErro(vazio, "Valor total deve ser maior que R$0.00");

        // Policy 2: not below the lowest table price of the product (14.30 for the coffee).
        assertTrue(pedido.addItem(item(cafe, 2, 14.0)).getErro());
        assertTrue(pedido.addItem(item(cafe, 0, 15.9)).getErro());
        assertEquals(0, pedido.getItens().size());

        ItemPedido itemCafe = item(cafe, 2, 15.9);
        assertOk(pedido.addItem(itemCafe));
        assertOk(pedido.addItem(item(acucar, 1, 24.5)));
        pedido.setCliente(clienteGravado("Mercado Bom Preço", "11222333000181"));
        pedido.setCondPag(aVista);
        pedido.setDesconto(6.3);
        // 31.80 + 24.50 = 56.30, less 6.30 of discount = 50.00.
        assertEquals(50.0, pedido.getValorTotal(), 0.001);
        assertOk(pedido.validacao());

        pedido.removeItem(itemCafe);
        // Without the coffee: 24.50 − 6.30 = 18.20, and the cost is that of one sugar, 14.00.
        assertEquals(18.2, pedido.getValorTotal(), 0.001);
        assertEquals(14.0, pedido.getCustoTotal(), 0.001);
        // A discount equal to the subtotal leaves 0.00, which fails validation.
        pedido.setDesconto(24.5);
        assertErro(pedido.validacao(), "Valor total deve ser maior que R$0.00");
    }

    // ---- data ----

    private Municipio municipio(long id, String nome, long estadoId, String sigla) {
        // The state is saved before the town that refers to it; its name reuses the abbreviation.
        Estado estado = new Estado();
        estado.setId(estadoId);
        estado.setSigla(sigla);
        estado.setNome(sigla);
        assertOk(new EstadoController().gravarEstado(estado));
        Municipio municipio = new Municipio();
        municipio.setId(id);
        municipio.setNome(nome);
        municipio.setEstado(estado);
        assertOk(new MunicipioController().gravarMunicipio(municipio));
        return municipio;
    }

    /** Coffee and sugar priced in a retail table (with a promotion book) and a wholesale one. */
    private void catalogo() {
        // Unit 1 is saved first because every product below refers to it by id.
        assertOk(new UnidadeMedidaController().gravarUnidadeMedida(
                GSON.fromJson("{\"id\":1,\"descricao\":\"Unidade\",\"sigla\":\"UN\"}",
                        com.jalrolia.model.UnidadeMedida.class)));
        ProdutoController pc = new ProdutoController();
        cafe = GSON.fromJson("{\"id\":1,\"referencia\":1001,\"codigoFabrica\":\"CF-500\",\"descricao\":\"Café torrado 500g\","
                + "\"estoque\":120.0,\"quantidadeEmbalagem\":1.0,\"isAtivo\":true,\"custo\":9.5,\"unidadeMedida\":{\"id\":1}}", Produto.class);
        acucar = GSON.fromJson("{\"id\":2,\"referencia\":1002,\"descricao\":\"Açúcar cristal 5kg\","
                + "\"estoque\":60.0,\"quantidadeEmbalagem\":1.0,\"isAtivo\":true,\"custo\":14.0,\"unidadeMedida\":{\"id\":1}}", Produto.class);
        // An inactive product is saved alongside, so searches can show that it is left out.
        Produto inativo = GSON.fromJson("{\"id\":3,\"referencia\":1003,\"descricao\":\"Café solúvel 200g\","
                + "\"estoque\":0.0,\"quantidadeEmbalagem\":1.0,\"isAtivo\":false,\"custo\":7.0,\"unidadeMedida\":{\"id\":1}}", Produto.class);
        for (Produto p : Arrays.asList(cafe, acucar, inativo)) {
            assertOk(pc.gravaProduto(p));
        }

        CadernoPromocao caderno = GSON.fromJson("{\"id\":1,\"dataInicio\":\"2024-01-01T00:00:00\",\"dataFim\":\"2099-12-31T23:59:59\","
                + "\"cadernoPromocaoProdutos\":[{\"id\":1,\"quantidadeInicial\":10.0,\"quantidadeFinal\":49.0,\"valor\":14.9}]}",
                CadernoPromocao.class);
        // Each book entry is linked to the coffee and back to its book before the book is saved.
        for (CadernoPromocaoProduto cpp : caderno.getCadernoPromocaoProdutos()) {
            cpp.setProduto(cafe);
            cpp.setCadernoPromocao(caderno);
        }
        assertOk(new CadernosPromocoesController().gravaCadernoPromocao(caderno));

        varejo = GSON.fromJson("{\"id\":1,\"descricao\":\"Tabela Varejo\",\"taxaDescontoMaximo\":10.0,\"isAtivo\":true}", TabelaPreco.class);
        varejo.setCadernoPromocao(caderno);
        TabelaPreco atacado = GSON.fromJson("{\"id\":2,\"descricao\":\"Tabela Atacado\",\"taxaDescontoMaximo\":5.0,\"isAtivo\":true}", TabelaPreco.class);
        Vendedor vendedor = chave.getVendedor();
        // Each table is linked to the key's seller, so the seller's prices come from both.
        for (TabelaPreco tabela : Arrays.asList(varejo, atacado)) {
            assertOk(new TabelaPrecoController().gravaTabPreco(tabela));
            TabelaPrecoVendedor tpv = new TabelaPrecoVendedor();
            tpv.setTabelaPreco(tabela);
            tpv.setVendedor(vendedor);
            assertOk(new TabelaPrecoVendedorController().gravaTabelaPrecoVendedor(tpv));
        }
        preco(1, cafe, varejo, 15.9);
        preco(2, acucar, varejo, 24.5);
        preco(3, cafe, atacado, 14.3);
        preco(4, acucar, atacado, 22.0);
        // The products are read back after their prices are saved, so getPrecos on these fields
        // returns both tables.
        cafe = pc.getProdutoById(1);
        acucar = pc.getProdutoById(2);

        // The cash condition, with id 1 and no surcharge, is used by the order tests.
        aVista = new CondPag();
        aVista.setId(1);
        aVista.setDescricao("À vista");
        aVista.setAcrescimoFinal(0.0);
        aVista.setIsAtivo(true);
        assertOk(new CondPagController().gravaCondPag(aVista));
    }

    private void preco(long id, Produto produto, TabelaPreco tabela, double valor) {
        Preco preco = new Preco();
        preco.setId(id);
        preco.setProduto(produto);
        preco.setTabelaPreco(tabela);
        preco.setPreco(valor);
        assertOk(new PrecoController().gravaPreco(preco));
    }

    private Cliente cliente(String nome, String documento, Municipio municipio, int vendedor, int carteira, boolean ativo) {
        // A wallet id of 0 builds a client with no wallet; any other id sets only the nested
        // wallet id. Every client gets the retail table.
        Cliente cliente = GSON.fromJson(carteira == 0 ? "{}" : "{\"carteiraClientes\":{\"id\":" + carteira + "}}", Cliente.class);
        cliente.setNome(nome);
        cliente.setCnpjCpf(documento);
        cliente.setMunicipio(municipio);
        cliente.setEstado(municipio.getEstado());
        cliente.setVendedorId(vendedor);
        cliente.setAtivo(ativo);
        cliente.setTabelaPreco(varejo);
        return cliente;
    }

    private Cliente clienteGravado(String nome, String documento) {
        Cliente cliente = cliente(nome, documento, saoPaulo, 1, 0, true);
        // The fixed ERP code 501 is set, and the client is read back by id so that the caller gets
        // the stored row.
        cliente.setIdErp(501);
        assertOk(new ClienteController().gravaCliente(cliente));
        return new ClienteController().getClienteById(cliente.getId());
    }

    private void carteira(int id, int vendedor) {
        CarteiraClientes carteira = GSON.fromJson(
                "{\"id\":" + id + ",\"vendedor\":{\"id\":" + vendedor + "},\"isAtivo\":true}", CarteiraClientes.class);
        assertOk(new CarteirasClientesController().gravaCarteiraClientes(carteira));
    }

    /**
     * The key's flags are changed and saved, and they stay that way for the rest of the test.
     */
    private List<String> listar(boolean usaCarteira, boolean apenasDoVendedor) {
        chave.setUsaCarteiraDeClientes(usaCarteira);
        chave.setApenasClientesVendedor(apenasDoVendedor);
        new ChaveAcessoController().gravarChaveAcesso(chave);
        return nomes(new ClienteController().getAllClientes());
    }

    private ItemPedido item(Produto produto, double quantidade, double valor) {
        ItemPedido item = new ItemPedido();
        item.setProduto(produto);
        item.setQuantidade(quantidade);
        item.setValor(valor, 0d, valor);
        return item;
    }

    private RegraDesconto regra(int id, double desconto, int inicioDias, int fimDias, int ativo) {
        // The day offsets count from now, so a range of −1 to 1 keeps the rule in force while the
        // test runs.
        RegraDesconto regra = GSON.fromJson("{\"id\":" + id + ",\"descricao\":\"Regra " + id + "\",\"ativo\":" + ativo
                + ",\"desconto\":" + desconto + "}", RegraDesconto.class);
        regra.setDataInicial(dia(inicioDias));
        regra.setDataFinal(dia(fimDias));
        assertOk(new RegrasDescontoController().gravar(regra));
        return regra;
    }

    private void restringir(int id, RegraDesconto regra, Produto produto) {
        // The restriction limits the rule to a single product.
        RegraDescontoProduto restricao = GSON.fromJson("{\"id\":" + id + ",\"ativo\":1}", RegraDescontoProduto.class);
        restricao.setRegraDesconto(regra);
        restricao.setProduto(produto);
        assertOk(new RegrasDescontoProdutoController().gravar(restricao));
    }

    private static Date dia(int dias) {
        Calendar c = Calendar.getInstance();
        // The current time of day is kept; a negative count of days gives a past date.
        c.add(Calendar.DAY_OF_MONTH, dias);
        return c.getTime();
    }

    // ---- checks ----

    private static void assertOk(Validacao v) {
        // On failure, the Validacao message is shown.
        assertFalse(v.getMensagem(), v.getErro());
    }

    private static void assertErro(Validacao v, String trecho) {
        assertTrue(v.getMensagem(), v.getErro());
        // The error message is matched by substring, so one Validacao can hold several messages.
        assertTrue(v.getMensagem(), v.getMensagem().contains(trecho));
    }

    private static <T> T unico(List<T> lista) {
        // On failure, the whole list is printed.
        assertEquals(String.valueOf(lista), 1, lista.size());
        return lista.get(0);
    }

    private static Preco precoDaTabela(List<Preco> precos, int tabela) {
        for (Preco p : precos) {
            if (p.getTabelaPreco().getId() == tabela) {
                return p;
            }
        }
        // An AssertionError is thrown if the product has no price in that table.
        throw new AssertionError("sem preço na tabela " + tabela);
    }

    private static List<String> nomes(List<Cliente> clientes) {
        List<String> nomes = new ArrayList<>();
        for (Cliente c : clientes) {
            nomes.add(c.getNome());
        }
        // The names are sorted, so assertions compare them alphabetically, whatever order the
        // query used.
        Collections.sort(nomes);
        return nomes;
    }

    private static List<String> nomesMunicipios(List<Municipio> municipios) {
        // These names stay in the order the controller returned.
        List<String> nomes = new ArrayList<>();
        for (Municipio m : municipios) {
            nomes.add(m.getNome());
        }
        return nomes;
    }

    private static List<String> descricoes(List<Produto> produtos) {
        // The descriptions stay in the order the search returned.
        List<String> nomes = new ArrayList<>();
        for (Produto p : produtos) {
            nomes.add(p.getDescricao());
        }
        return nomes;
    }
}
