/*
 * Stand-in for the company's sync back-end, which no registry serves; for tests and local runs.
 * HTTPS on 127.0.0.1 (self-signed certificate made with the JDK's keytool) for the sync endpoint
 * /api/v1/syncs/http_serve, and plain HTTP for the tax "tunnel" called through Retrofit and for
 * product images. The data lives in Store, loaded from seed.json.
 *
 * In a test: StandInServer s = StandInServer.start(0, 0); point the access key at
 * "127.0.0.1:" + s.httpsPort(); query s.store(); s.stop(). Run alone:
 * java -cp <classes>:<gson.jar> standin.StandInServer [httpsPort] [httpPort]
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    public static final String SYNC_PATH = "/api/v1/syncs/http_serve";
    public static final String IMPOSTO_PATH = "/MakerTunel/rest/tunel/WS-Mobile-Calcula-Imposto-Lista";
    public static final String SENHA_KEYSTORE = "standin";

    private static volatile boolean verbose = Boolean.getBoolean("standin.verbose");

    private final HttpsServer https;
    private final HttpServer http;
    private final ExecutorService executor;
    private final Store store;

    private StandInServer(HttpsServer https, HttpServer http, ExecutorService executor, Store store) {
        this.https = https;
        this.http = http;
        this.executor = executor;
        this.store = store;
    }

    /**
     * Starts both servers on 127.0.0.1 (0 = any free port) with a store loaded from seed.json, and
     * sets javax.net.ssl.trustStore to the certificate's trust store so clients in this JVM trust it.
     */
    public static StandInServer start(int httpsPort, int httpPort) throws IOException {
        Path[] arquivos = prepararCertificado();
        System.setProperty("javax.net.ssl.trustStore", arquivos[1].toString());
        System.setProperty("javax.net.ssl.trustStorePassword", SENHA_KEYSTORE);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        SSLContext ssl;
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(arquivos[0])) {
                ks.load(in, SENHA_KEYSTORE.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, SENHA_KEYSTORE.toCharArray());
            ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);
        } catch (Exception e) {
            throw new IOException("Não foi possível carregar o certificado " + arquivos[0], e);
        }

        Store store = new Store(lerSeed());
        ExecutorService executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "standin");
            t.setDaemon(true);
            return t;
        });
        InetAddress local = InetAddress.getByName("127.0.0.1");

        HttpsServer https = HttpsServer.create(new InetSocketAddress(local, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.setExecutor(executor);
        HttpServer http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
        http.setExecutor(executor);

        StandInServer server = new StandInServer(https, http, executor, store);
        https.createContext(SYNC_PATH, server::atenderSync);
        http.createContext(IMPOSTO_PATH, server::atenderImposto);
        http.createContext("/imagens/", server::atenderImagem);
        store.setBaseHttp("http://127.0.0.1:" + http.getAddress().getPort());
        https.start();
        http.start();
        return server;
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
        executor.shutdownNow();
    }

    public int httpsPort() {
        return https.getAddress().getPort();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public Store store() {
        return store;
    }

    /** Path of the trust store holding the server certificate (password SENHA_KEYSTORE). */
    public static String trustStore() {
        return System.getProperty("javax.net.ssl.trustStore");
    }

    public static void main(String[] args) throws Exception {
        verbose = true;
        int httpsPort = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        StandInServer s = start(httpsPort, httpPort);
        System.out.println("stand-in https: https://127.0.0.1:" + s.httpsPort() + SYNC_PATH);
        System.out.println("stand-in http:  http://127.0.0.1:" + s.httpPort() + " (" + IMPOSTO_PATH + ", /imagens/)");
        System.out.println("trust store:    " + trustStore() + " (password " + SENHA_KEYSTORE
                + "; give a separate JVM -Djavax.net.ssl.trustStore=<path> -Djavax.net.ssl.trustStorePassword="
                + SENHA_KEYSTORE + ")");
        System.out.flush();
        new CountDownLatch(1).await();
    }

    // ------------------------------------------------------------------ handlers

    private void atenderSync(HttpExchange ex) throws IOException {
        try {
            Map<String, String> params = lerParametros(ex);
            String funcao = params.containsKey("function") ? params.get("function") : params.get("funcao");
            if (verbose) {
                System.out.println("sync " + funcao + " serial=" + params.get("serial") + " hash=" + params.get("hash"));
            }
            String corpo = store.atender(funcao, params);
            responder(ex, 200, "application/json; charset=UTF-8", corpo.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            responder(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void atenderImposto(HttpExchange ex) throws IOException {
        try {
            Map<String, String> params = lerParametros(ex);
            if (verbose) {
                System.out.println("imposto sys=" + params.get("sys"));
            }
            String corpo = store.calcularImpostos(params.get("json"));
            responder(ex, 200, "application/json; charset=UTF-8", corpo.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            responder(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A solid-colour JPEG for each file an image record names; 404 for any other. */
    private void atenderImagem(HttpExchange ex) throws IOException {
        String arquivo = ex.getRequestURI().getPath().substring("/imagens/".length());
        if (verbose) {
            System.out.println("imagem " + arquivo);
        }
        if (!store.temImagem(arquivo)) {
            responder(ex, 404, "text/plain; charset=UTF-8", ("Imagem não encontrada: " + arquivo).getBytes(StandardCharsets.UTF_8));
            return;
        }
        int lado = arquivo.contains("mini") ? 64 : arquivo.contains("medium") ? 240 : 600;
        BufferedImage img = new BufferedImage(lado, lado, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((arquivo.replaceAll("-.*", "").hashCode() & 0xff) / 255f, 0.6f, 0.9f)));
        g.fillRect(0, 0, lado, lado);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        responder(ex, 200, "image/jpeg", out.toByteArray());
    }

    private static void responder(HttpExchange ex, int status, String tipo, byte[] corpo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(status, corpo.length == 0 ? -1 : corpo.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(corpo);
        }
    }

    /** Form fields from the query string and from a form-urlencoded body; the body wins. */
    private static Map<String, String> lerParametros(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        decodificar(ex.getRequestURI().getRawQuery(), params);
        ByteArrayOutputStream corpo = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                corpo.write(buffer, 0, n);
            }
        }
        decodificar(new String(corpo.toByteArray(), StandardCharsets.US_ASCII), params);
        return params;
    }

    private static void decodificar(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String par : form.split("&")) {
            int i = par.indexOf('=');
            String nome = URLDecoder.decode(i < 0 ? par : par.substring(0, i), "UTF-8");
            String valor = i < 0 ? "" : URLDecoder.decode(par.substring(i + 1), "UTF-8");
            params.put(nome, valor);
        }
    }

    // ------------------------------------------------------------------ seed and certificate

    /** seed.json from the class path root, else -Dstandin.seed, else stubs/server/seed.json. */
    private static JsonObject lerSeed() throws IOException {
        InputStream in = StandInServer.class.getResourceAsStream("/seed.json");
        if (in == null) {
            String caminho = System.getProperty("standin.seed", "stubs/server/seed.json");
            in = Files.newInputStream(Paths.get(caminho));
        }
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new JsonParser().parse(r).getAsJsonObject();
        }
    }

    /**
     * Key store and trust store in ${java.io.tmpdir}/standin-tls, made once with keytool (a
     * self-signed certificate for IP 127.0.0.1 and localhost) and reused afterwards.
     */
    private static Path[] prepararCertificado() throws IOException {
        Path dir = Paths.get(System.getProperty("java.io.tmpdir"), "standin-tls");
        Files.createDirectories(dir);
        Path keystore = dir.resolve("standin-keystore.p12");
        Path truststore = dir.resolve("standin-truststore.p12");
        try (FileChannel canal = FileChannel.open(dir.resolve("lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock ignorado = canal.lock()) {
            if (!Files.exists(keystore) || !Files.exists(truststore)) {
                Path tmp = Files.createTempDirectory(dir, "gerando");
                Path ks = tmp.resolve("k.p12");
                Path cer = tmp.resolve("standin.cer");
                Path ts = tmp.resolve("t.p12");
                keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=127.0.0.1, OU=stand-in, O=jalrolia", "-ext", "SAN=IP:127.0.0.1,DNS:localhost",
                        "-keystore", ks.toString(), "-storetype", "PKCS12",
                        "-storepass", SENHA_KEYSTORE, "-keypass", SENHA_KEYSTORE);
                keytool("-exportcert", "-alias", "standin", "-keystore", ks.toString(), "-storepass", SENHA_KEYSTORE,
                        "-rfc", "-file", cer.toString());
                keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cer.toString(),
                        "-keystore", ts.toString(), "-storetype", "PKCS12", "-storepass", SENHA_KEYSTORE);
                Files.move(ks, keystore, StandardCopyOption.REPLACE_EXISTING);
                Files.move(ts, truststore, StandardCopyOption.REPLACE_EXISTING);
                Files.delete(cer);
                Files.delete(tmp);
            }
        }
        return new Path[]{keystore, truststore};
    }

    private static void keytool(String... args) throws IOException {
        List<String> comando = new ArrayList<>();
        comando.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        comando.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(comando).redirectErrorStream(true).start();
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                saida.write(buffer, 0, n);
            }
        }
        try {
            if (p.waitFor() != 0) {
                throw new IOException("keytool " + args[0] + " falhou: " + saida.toString("UTF-8"));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
