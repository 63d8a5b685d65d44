/*
 * Stand-in for the company's sync back-end, which no registry serves; for tests and local runs.
 * This is its store: the catalogue handed out in lots (loaded from seed.json), delivery per
 * serial, the licence state of each serial, stock and tax rates, and every record the app sends.
 * Tests reach it through StandInServer.store().
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class Store {

    /** Entities served in lots: the X of receberLotes&lt;X&gt;, also the keys of seed.json. */
    public static final String[] ENTIDADES = {"Produtos", "ProdutosFornecedores", "Precos", "Imagens", "Promocoes",
            "CondPag", "TabelasPrecos", "Clientes", "Vencimentos", "VisitasAgendamento", "Transportadoras",
            "CarteirasClientes", "CarteirasClientesVendedor", "CarteirasCobrancas", "Estados", "Municipios", "Historicos",
            "RegrasDesconto", "RegrasDescontoVendedores", "RegrasDescontoCarteirasClientes", "RegrasDescontoClientes",
            "RegrasDescontoEstados", "RegrasDescontoFamilias", "RegrasDescontoFornecedores", "RegrasDescontoGruposClientes",
            "RegrasDescontoGruposProdutos", "RegrasDescontoMarcas", "RegrasDescontoMunicipios", "RegrasDescontoProdutos",
            "RegrasDescontoRegioes", "RegrasDescontoTabelasPrecos", "RegrasDescontoTiposCadastro", "RegrasDescontoTiposConsumo"};

    /** Kinds of records the app sends, for recebidos(). */
    public static final String[] ENVIOS = {"clientes", "pedidos", "validacoesEstoque", "visitas", "naoVisitas",
            "anotacoes", "intencoesCompras", "localizacoes", "sucessos", "ativacoes"};

    /** Placeholder in seed URLs, replaced by http://127.0.0.1:&lt;http port&gt; when served. */
    public static final String HTTP_BASE = "${http}";
    /** Largest number of records in one lot (Vencimentos always go in one lot). */
    private static final int TAMANHO_LOTE = 50;

    private static final Pattern DATA_GSON = Pattern.compile("^[A-Z][a-z]{2} \\d{1,2}, \\d{4},? \\d{1,2}:\\d{2}:\\d{2} [AP]M$");

    private static final class Registro {
        final String chave;
        final long rev;
        final JsonObject json;

        Registro(String chave, long rev, JsonObject json) {
            this.chave = chave;
            this.rev = rev;
            this.json = json;
        }
    }

    private static final class Lote {
        final String serial;
        final String entidade;
        final List<Registro> registros;
        final List<String> hashes;

        Lote(String serial, String entidade, List<Registro> registros, List<String> hashes) {
            this.serial = serial;
            this.entidade = entidade;
            this.registros = registros;
            this.hashes = hashes;
        }
    }

    private static final class Licenca {
        boolean ativo;
        String identificacao = "";
    }

    private final Map<String, LinkedHashMap<String, Registro>> catalogo = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> recebidos = new LinkedHashMap<>();
    /** serial -> entity -> record key -> revision delivered (confirmed by confirmaLote). */
    private final Map<String, Map<String, Map<String, Long>>> entregues = new HashMap<>();
    /** Open lots by hash; a PDA hash maps to a lot holding the hashes of its session. */
    private final Map<String, Lote> lotes = new HashMap<>();
    private final Map<String, Licenca> licencas = new HashMap<>();
    /** Accepted orders by serial + "#" + the app's local order id. */
    private final Map<String, JsonObject> pedidos = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> impostos = new HashMap<>();
    private final List<JsonObject> vendedores = new ArrayList<>();
    private long rev;
    private int proximoNumeroPedido;
    private String versao = "1.0";
    private String baseHttp = "http://127.0.0.1";

    public Store(JsonObject seed) {
        for (String entidade : ENTIDADES) {
            catalogo.put(entidade, new LinkedHashMap<String, Registro>());
            if (seed.has(entidade)) {
                for (JsonElement e : seed.getAsJsonArray(entidade)) {
                    gravarRegistro(entidade, e.getAsJsonObject());
                }
            }
        }
        for (String tipo : ENVIOS) {
            recebidos.put(tipo, new ArrayList<JsonObject>());
        }
        if (seed.has("impostos")) {
            for (JsonElement e : seed.getAsJsonArray("impostos")) {
                impostos.put(e.getAsJsonObject().get("produto_id").getAsInt(), e.getAsJsonObject());
            }
        }
        if (seed.has("vendedores")) {
            for (JsonElement e : seed.getAsJsonArray("vendedores")) {
                vendedores.add(e.getAsJsonObject());
            }
        }
        if (seed.has("versao")) {
            versao = seed.get("versao").getAsString();
        }
        proximoNumeroPedido = Math.max(1001, maiorId("Historicos", "id") + 1);
    }

    // ------------------------------------------------------------------ queries and set-up for tests

    /** Copies of the catalogue records of one entity (e.g. "Produtos"), as served. */
    public synchronized List<JsonObject> registros(String entidade) {
        List<JsonObject> lista = new ArrayList<>();
        for (Registro r : tabela(entidade).values()) {
            lista.add(r.json.deepCopy());
        }
        return lista;
    }

    /** Adds or replaces (by "id") a catalogue record; it becomes pending for every serial. */
    public synchronized void gravar(String entidade, JsonObject registro) {
        gravarRegistro(entidade, registro.deepCopy());
    }

    /** What the app sent, one of ENVIOS (e.g. "pedidos", "clientes", "sucessos"), oldest first. */
    public synchronized List<JsonObject> recebidos(String tipo) {
        List<JsonObject> lista = new ArrayList<>();
        for (JsonObject o : recebidos.get(tipo)) {
            lista.add(o.deepCopy());
        }
        return lista;
    }

    /** Marks a serial bound and active, as the licence server would have; only tests call this. */
    public synchronized void ativarSerial(String serial, String identificacao) {
        Licenca l = licenca(serial);
        l.ativo = true;
        l.identificacao = identificacao == null ? "" : identificacao;
    }

    public synchronized void desativarSerial(String serial) {
        licenca(serial).ativo = false;
    }

    public synchronized boolean isAtivo(String serial) {
        Licenca l = licencas.get(serial);
        return l != null && l.ativo;
    }

    public synchronized void setVersao(String versao) {
        this.versao = versao;
    }

    synchronized void setBaseHttp(String baseHttp) {
        this.baseHttp = baseHttp;
    }

    /** True when an image record names this file under /imagens/. */
    synchronized boolean temImagem(String arquivo) {
        String sufixo = "/imagens/" + arquivo;
        for (Registro r : tabela("Imagens").values()) {
            for (String k : new String[]{"url", "urlMedium", "urlMini"}) {
                if (r.json.has(k) && r.json.get(k).getAsString().endsWith(sufixo)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ the sync functions

    /** Answers one call of the sync endpoint; the body is always sent with status 200. */
    synchronized String atender(String funcao, Map<String, String> p) {
        String serial = p.containsKey("serial") ? p.get("serial") : "";
        if (funcao == null) {
            return envelope(false, "Parâmetro function ausente", null);
        }
        if (funcao.startsWith("receberLotes") && catalogo.containsKey(funcao.substring(12))) {
            return receberLotes(serial, funcao.substring(12));
        }
        switch (funcao) {
            case "receberLote":
                return receberLote(p.get("hash"));
            case "confirmaLote":
                return confirmaLote(p.get("hash"));
            case "confirmaLotePda":
                return confirmaLotePda(p.get("hash"));
            case "receberCondPag":
                return listaCompleta("CondPag");
            case "receberEstados":
                return listaCompleta("Estados");
            case "receberMunicipios":
                return listaCompleta("Municipios");
            case "testaConexao":
                if (isAtivo(serial)) {
                    return "true";
                }
                JsonObject f = new JsonObject();
                f.addProperty("isAtivo", false);
                JsonObject r = new JsonObject();
                r.add("feedback", f);
                return r.toString();
            case "getVersao":
                JsonObject v = new JsonObject();
                v.addProperty("versao", versao);
                return v.toString();
            case "receberChaveAcesso":
                return envelope(false, "Este servidor não ativa licenças: o serial " + serial + " não pode ser ativado aqui.", null);
            case "receberVendedor":
                return envelope(false, "Este servidor não ativa licenças: vendedor não disponível para o serial " + serial + ".", null);
            case "enviarAtivacao":
                return enviarAtivacao(serial, p.get("identificacao"));
            case "setSucesso":
                JsonObject s = new JsonObject();
                s.addProperty("hash", p.get("hash"));
                s.addProperty("sucesso", p.get("sucesso"));
                recebidos.get("sucessos").add(s);
                return "true";
            case "enviarCliente":
                return enviarCliente(serial, objeto(p.get("json")));
            case "validarEstoquePedido":
                return validarEstoquePedido(serial, objeto(p.get("json")));
            case "enviarPedido":
                return enviarPedido(serial, objeto(p.get("json")));
            case "validarEstoqueItem":
                return validarEstoqueItem(objeto(p.get("json")));
            case "enviarVisita":
                return guardar("visitas", serial, objeto(p.get("json")), "id", "Visita recebida");
            case "enviarNaoVisita":
                return guardar("naoVisitas", serial, objeto(p.get("json")), "id", "Não visita recebida");
            case "enviarAnotacao":
                return guardar("anotacoes", serial, objeto(p.get("json")), "id", "Anotação recebida");
            case "enviarIntencoesCompras":
                return guardar("intencoesCompras", serial, objeto(p.get("json")), "idWebService", "Intenção de compra recebida");
            case "enviarLocalizacoes":
                for (JsonElement e : new JsonParser().parse(p.get("json")).getAsJsonArray()) {
                    JsonObject loc = e.getAsJsonObject();
                    loc.addProperty("serial", serial);
                    recebidos.get("localizacoes").add(loc);
                }
                return envelope(true, "Localizações recebidas", null);
            default:
                return envelope(false, "Função desconhecida: " + funcao, null);
        }
    }

    /**
     * Opens a session: the records not yet delivered to this serial, cut into lots. The reply lists
     * the PDA hash first, then the lot hashes. Vencimentos are a full snapshot in one lot.
     */
    private String receberLotes(String serial, String entidade) {
        Map<String, Long> entregue = entregues(serial, entidade);
        List<Registro> pendentes = new ArrayList<>();
        for (Registro r : tabela(entidade).values()) {
            Long v = entregue.get(r.chave);
            if (v == null || v != r.rev) {
                pendentes.add(r);
            }
        }
        JsonArray hashes = new JsonArray();
        if (!pendentes.isEmpty()) {
            if (entidade.equals("Vencimentos")) {
                pendentes = new ArrayList<>(tabela(entidade).values());
            }
            int porLote = entidade.equals("Vencimentos") ? pendentes.size() : TAMANHO_LOTE;
            List<String> daSessao = new ArrayList<>();
            for (int i = 0; i < pendentes.size(); i += porLote) {
                String hash = UUID.randomUUID().toString();
                lotes.put(hash, new Lote(serial, entidade,
                        new ArrayList<>(pendentes.subList(i, Math.min(i + porLote, pendentes.size()))), null));
                daSessao.add(hash);
            }
            String pda = UUID.randomUUID().toString();
            lotes.put(pda, new Lote(serial, entidade, null, daSessao));
            hashes.add(pda);
            for (String h : daSessao) {
                hashes.add(h);
            }
        }
        JsonObject feedback = new JsonObject();
        feedback.addProperty("count", pendentes.size());
        feedback.add("lotes", hashes);
        JsonObject r = new JsonObject();
        r.add("feedback", feedback);
        return r.toString();
    }

    private String receberLote(String hash) {
        Lote lote = lotes.get(hash);
        if (lote == null || lote.registros == null) {
            return envelope(false, "Lote não encontrado: " + hash, null);
        }
        JsonArray registros = new JsonArray();
        for (Registro r : lote.registros) {
            registros.add(r.json);
        }
        return envelope(true, "Lote " + lote.entidade + " com " + registros.size() + " registro(s)", registros)
                .replace(HTTP_BASE, baseHttp);
    }

    private String confirmaLote(String hash) {
        Lote lote = lotes.get(hash);
        if (lote == null || lote.registros == null) {
            return envelope(false, "Lote não encontrado: " + hash, null);
        }
        Map<String, Long> entregue = entregues(lote.serial, lote.entidade);
        for (Registro r : lote.registros) {
            entregue.put(r.chave, r.rev);
        }
        return envelope(true, "Lote confirmado", null);
    }

    /** Closes the session; lots left unconfirmed are offered again by the next receberLotes. */
    private String confirmaLotePda(String hash) {
        Lote pda = lotes.remove(hash);
        if (pda == null || pda.hashes == null) {
            return envelope(false, "Lote não encontrado: " + hash, null);
        }
        for (String h : pda.hashes) {
            lotes.remove(h);
        }
        return envelope(true, "Sincronização de " + pda.entidade + " concluída", null);
    }

    private String listaCompleta(String entidade) {
        JsonArray a = new JsonArray();
        for (Registro r : tabela(entidade).values()) {
            a.add(r.json);
        }
        return a.toString();
    }

    /** Binds the device to an active serial only; it never activates one. */
    private String enviarAtivacao(String serial, String identificacao) {
        JsonObject a = new JsonObject();
        a.addProperty("serial", serial);
        a.addProperty("identificacao", identificacao);
        recebidos.get("ativacoes").add(a);
        if (!isAtivo(serial)) {
            return envelope(false, "Serial não ativado", null);
        }
        licenca(serial).identificacao = identificacao == null ? "" : identificacao;
        return envelope(true, "Dispositivo vinculado", null);
    }

    /**
     * A new client gets the next id and idErp; one sent again (idWebService set) keeps them. The
     * stored copy joins receberLotesClientes for the other serials.
     */
    private String enviarCliente(String serial, JsonObject cliente) {
        recebidos.get("clientes").add(cliente.deepCopy());
        Registro existente = null;
        if (inteiro(cliente, "idWebService") > 0) {
            existente = tabela("Clientes").get(cliente.get("idWebService").getAsString());
        }
        int id = existente != null ? existente.json.get("id").getAsInt() : maiorId("Clientes", "id") + 1;
        int idErp = existente != null ? existente.json.get("idErp").getAsInt() : maiorId("Clientes", "idErp") + 1;

        JsonObject r = (JsonObject) normalizarDatas(cliente.deepCopy());
        r.addProperty("id", id);
        r.addProperty("idWebService", id);
        r.addProperty("idErp", idErp);
        r.addProperty("alterado", 0);
        if (!r.has("isAtivo")) {
            r.addProperty("isAtivo", true);
        }
        if (r.has("condPag") && r.get("condPag").isJsonObject()) {
            r.add("condicaoPagamento_id", r.getAsJsonObject("condPag").get("id"));
        }
        if (r.has("tabelaPreco") && r.get("tabelaPreco").isJsonObject()) {
            r.add("tabelaPreco_id", r.getAsJsonObject("tabelaPreco").get("id"));
        }
        Registro novo = gravarRegistro("Clientes", r);
        entregues(serial, "Clientes").put(novo.chave, novo.rev);

        JsonObject feedback = new JsonObject();
        feedback.addProperty("id", id);
        feedback.addProperty("idErp", idErp);
        return envelope(true, "Cliente recebido", feedback);
    }

    private String validarEstoquePedido(String serial, JsonObject pedido) {
        recebidos.get("validacoesEstoque").add(pedido.deepCopy());
        String chave = serial + "#" + pedido.get("id").getAsString();
        JsonArray invalidos = new JsonArray();
        for (JsonElement e : itens(pedido)) {
            JsonObject item = e.getAsJsonObject();
            int produtoId = inteiro(item, "produto_id");
            double quantidade = numero(item, "quantidade");
            double disponivel = disponivel(produtoId, chave);
            if (quantidade > disponivel) {
                JsonObject inv = new JsonObject();
                inv.add("id", item.get("id"));
                inv.addProperty("disponivel", disponivel);
                inv.addProperty("msg", "Estoque insuficiente: disponível " + disponivel);
                invalidos.add(inv);
            }
        }
        JsonObject feedback = new JsonObject();
        feedback.add("invalidos", invalidos);
        return envelope(true, invalidos.size() == 0 ? "Estoque disponível" : "Há itens sem estoque suficiente", feedback);
    }

    /**
     * Accepts an order of a known client and confirms its number and date (the order's own date,
     * else today). The same local order sent again by the same serial keeps its number. The order becomes history for its client (already delivered to the sender).
     */
    private String enviarPedido(String serial, JsonObject pedido) {
        int clienteId = inteiro(pedido, "cliente_id");
        if (!tabela("Clientes").containsKey(String.valueOf(clienteId))) {
            return envelope(false, "Cliente não encontrado no servidor: " + clienteId, null);
        }
        if (itens(pedido).size() == 0) {
            return envelope(false, "Pedido sem itens", null);
        }
        String chave = serial + "#" + pedido.get("id").getAsString();
        JsonObject anterior = pedidos.get(chave);
        int numero = anterior != null ? anterior.get("numero").getAsInt() : proximoNumeroPedido++;
        String data = pedido.has("data") && !pedido.get("data").isJsonNull() ? pedido.get("data").getAsString()
                : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

        JsonObject registro = pedido.deepCopy();
        registro.addProperty("numero", numero);
        registro.addProperty("serial", serial);
        if (anterior != null) {
            recebidos.get("pedidos").remove(anterior);
        }
        pedidos.put(chave, registro);
        recebidos.get("pedidos").add(registro);

        JsonObject historico = new JsonObject();
        historico.addProperty("id", numero);
        historico.addProperty("data", data);
        for (String k : new String[]{"cliente_id", "condicao_pagamento_id", "vendedor_id", "tipo", "observacao",
                "valorTotal", "totalProdutos", "custoTotal", "desconto", "isCancelado", "tipoFrete", "tipoConsumo"}) {
            if (pedido.has(k)) {
                historico.add(k, pedido.get(k));
            }
        }
        JsonArray itensHistorico = new JsonArray();
        for (JsonElement e : itens(pedido)) {
            JsonObject item = e.getAsJsonObject();
            JsonObject h = new JsonObject();
            for (String k : new String[]{"produto_id", "tabela_preco_id", "quantidade", "valor", "valorOriginal",
                    "desconto", "acrescimo", "juros"}) {
                if (item.has(k)) {
                    h.add(k, item.get(k));
                }
            }
            itensHistorico.add(h);
        }
        historico.add("itens", itensHistorico);
        Registro novo = gravarRegistro("Historicos", historico);
        entregues(serial, "Historicos").put(novo.chave, novo.rev);

        JsonObject feedback = new JsonObject();
        feedback.addProperty("numero", numero);
        feedback.addProperty("data", data);
        return envelope(true, "Pedido " + numero + " recebido", feedback);
    }

    /** json = {"id": product referencia, "quantidade": q}. */
    private String validarEstoqueItem(JsonObject json) {
        JsonObject produto = produtoPorReferencia(json.get("id").getAsLong());
        double quantidade = json.get("quantidade").getAsDouble();
        JsonObject feedback = new JsonObject();
        if (produto == null) {
            feedback.addProperty("disponivel", 0.0);
            return envelope(false, "Produto não encontrado: " + json.get("id").getAsString(), feedback);
        }
        double disponivel = disponivel(produto.get("id").getAsInt(), null);
        feedback.addProperty("disponivel", disponivel);
        if (quantidade > disponivel) {
            return envelope(false, "Estoque insuficiente para " + produto.get("descricao").getAsString()
                    + ": disponível " + disponivel, feedback);
        }
        return envelope(true, "Estoque disponível", feedback);
    }

    /** Keeps a sent record and answers with the id it assigns under the key the client reads. */
    private String guardar(String tipo, String serial, JsonObject registro, String chaveId, String msg) {
        int id = recebidos.get(tipo).size() + 1;
        JsonObject r = registro.deepCopy();
        r.addProperty("idServidor", id);
        r.addProperty("serial", serial);
        recebidos.get(tipo).add(r);
        JsonObject feedback = new JsonObject();
        feedback.addProperty(chaveId, id);
        return envelope(true, msg, feedback);
    }

    // ------------------------------------------------------------------ the tax call (Retrofit)

    /**
     * json = {"lista":[{"p_subpro_id": referencia, "p_qtde": q, "p_valor": unit price, ...}]}. Answers
     * WSResult&lt;List&lt;WSResult&lt;ItemImposto&gt;&gt;&gt;: ST and IPI from the product's own rates on
     * quantity x price, and the available stock; an item succeeds when the stock covers it.
     */
    synchronized String calcularImpostos(String json) {
        JsonArray resultados = new JsonArray();
        for (JsonElement e : objeto(json).getAsJsonArray("lista")) {
            JsonObject item = e.getAsJsonObject();
            long referencia = item.get("p_subpro_id").getAsLong();
            double quantidade = numero(item, "p_qtde");
            double valor = numero(item, "p_valor");
            JsonObject produto = produtoPorReferencia(referencia);
            JsonObject resultado = new JsonObject();
            if (produto == null) {
                resultado.addProperty("success", false);
                resultado.addProperty("message", "Produto não encontrado: " + referencia);
                resultados.add(resultado);
                continue;
            }
            int produtoId = produto.get("id").getAsInt();
            JsonObject aliquotas = impostos.get(produtoId);
            double base = quantidade * valor;
            double ipi = aliquotas == null ? 0 : arredondar(base * aliquotas.get("aliquotaIPI").getAsDouble() / 100);
            double st = aliquotas == null ? 0 : arredondar(base * aliquotas.get("aliquotaST").getAsDouble() / 100);
            double disponivel = disponivel(produtoId, null);

            JsonObject estoque = new JsonObject();
            estoque.addProperty("produtoId", referencia);
            estoque.addProperty("quantidadeDisponivel", disponivel);
            JsonObject itemImposto = new JsonObject();
            itemImposto.addProperty("valorST", st);
            itemImposto.addProperty("valorIPI", ipi);
            itemImposto.add("verificaEstoque", estoque);

            boolean ok = quantidade <= disponivel;
            resultado.addProperty("success", ok);
            resultado.addProperty("message", ok ? "Imposto calculado" : "Estoque insuficiente: disponível " + disponivel);
            resultado.add("object", itemImposto);
            resultados.add(resultado);
        }
        JsonObject r = new JsonObject();
        r.addProperty("success", true);
        r.addProperty("message", "Cálculo concluído");
        r.add("object", resultados);
        return r.toString();
    }

    // ------------------------------------------------------------------ helpers

    private double disponivel(int produtoId, String excetoPedido) {
        Registro produto = tabela("Produtos").get(String.valueOf(produtoId));
        double total = produto != null && produto.json.has("estoque") ? produto.json.get("estoque").getAsDouble() : 0;
        for (Map.Entry<String, JsonObject> e : pedidos.entrySet()) {
            JsonObject p = e.getValue();
            boolean orcamento = inteiro(p, "tipo") == 0;
            boolean cancelado = p.has("isCancelado") && !p.get("isCancelado").isJsonNull() && p.get("isCancelado").getAsBoolean();
            if (e.getKey().equals(excetoPedido) || orcamento || cancelado) {
                continue;
            }
            for (JsonElement i : itens(p)) {
                JsonObject item = i.getAsJsonObject();
                if (inteiro(item, "produto_id") == produtoId) {
                    total -= numero(item, "quantidade");
                }
            }
        }
        return arredondar(total);
    }

    private JsonObject produtoPorReferencia(long referencia) {
        for (Registro r : tabela("Produtos").values()) {
            if (r.json.has("referencia") && r.json.get("referencia").getAsLong() == referencia) {
                return r.json;
            }
        }
        return null;
    }

    private Registro gravarRegistro(String entidade, JsonObject json) {
        LinkedHashMap<String, Registro> t = tabela(entidade);
        String chave = json.has("id") ? json.get("id").getAsString() : "n" + (t.size() + 1);
        Registro r = new Registro(chave, ++rev, json);
        t.put(chave, r);
        return r;
    }

    private LinkedHashMap<String, Registro> tabela(String entidade) {
        LinkedHashMap<String, Registro> t = catalogo.get(entidade);
        if (t == null) {
            throw new IllegalArgumentException("Entidade desconhecida: " + entidade);
        }
        return t;
    }

    private int maiorId(String entidade, String campo) {
        int maior = 0;
        for (Registro r : tabela(entidade).values()) {
            if (r.json.has(campo) && !r.json.get(campo).isJsonNull()) {
                maior = Math.max(maior, r.json.get(campo).getAsInt());
            }
        }
        return maior;
    }

    private Map<String, Long> entregues(String serial, String entidade) {
        Map<String, Map<String, Long>> porEntidade = entregues.get(serial);
        if (porEntidade == null) {
            porEntidade = new HashMap<>();
            entregues.put(serial, porEntidade);
        }
        Map<String, Long> m = porEntidade.get(entidade);
        if (m == null) {
            m = new HashMap<>();
            porEntidade.put(entidade, m);
        }
        return m;
    }

    private Licenca licenca(String serial) {
        Licenca l = licencas.get(serial);
        if (l == null) {
            l = new Licenca();
            licencas.put(serial, l);
        }
        return l;
    }

    /** The number under the key, 0 when it is missing or null. */
    private static int inteiro(JsonObject o, String chave) {
        return o.has(chave) && !o.get(chave).isJsonNull() ? o.get(chave).getAsInt() : 0;
    }

    private static double numero(JsonObject o, String chave) {
        return o.has(chave) && !o.get(chave).isJsonNull() ? o.get(chave).getAsDouble() : 0;
    }

    private static JsonArray itens(JsonObject pedido) {
        return pedido.has("itens") && pedido.get("itens").isJsonArray() ? pedido.getAsJsonArray("itens") : new JsonArray();
    }

    private static JsonObject objeto(String json) {
        return new JsonParser().parse(json).getAsJsonObject();
    }

    private static double arredondar(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    /**
     * Dates the app wrote with Gson's default format ("Mar 5, 2024, 12:00:00 AM") become yyyy-MM-dd,
     * a form the app's own DateSerializer reads back.
     */
    private static JsonElement normalizarDatas(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                m.setValue(normalizarDatas(m.getValue()));
            }
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) {
                a.set(i, normalizarDatas(a.get(i)));
            }
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            String s = e.getAsString().replace('\u202f', ' ').replace('\u00a0', ' ');
            if (DATA_GSON.matcher(s).matches()) {
                for (String formato : new String[]{"MMM d, yyyy, h:mm:ss a", "MMM d, yyyy h:mm:ss a"}) {
                    try {
                        Date d = new SimpleDateFormat(formato, Locale.US).parse(s);
                        return new JsonPrimitive(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d));
                    } catch (ParseException ignorada) {
                        // tries the next form
                    }
                }
            }
        }
        return e;
    }

    static String envelope(boolean success, String msg, JsonElement feedback) {
        JsonObject r = new JsonObject();
        r.addProperty("success", success);
        r.addProperty("msg", msg);
        if (feedback != null) {
            r.add("feedback", feedback);
        }
        return r.toString();
    }
}
