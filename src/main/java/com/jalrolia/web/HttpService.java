/*
 * Posts form-encoded requests to one url and returns the raw response, as text through call or as
 * a file through downloadUpdate. Callers set the function and params first; both paths go through
 * enviar, which builds the body with montarCorpo, posts it with a fixed length and 30-second
 * timeouts, and reads the whole response into memory through ler. Because params survive between
 * calls, a caller reusing an instance for another function carries over every earlier param it did
 * not replace or clear.
 */
package com.jalrolia.web;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Client of the sync back-end. Each call POSTs the form "function=<name>&<param>=<value>..."
 * (UTF-8, form-urlencoded) to the url. Params stay set across calls: addParam replaces a value
 * under the same name, and only paramClear removes them.
 */
public class HttpService {

    /**
     * In milliseconds; used for both the connect and the read timeout.
     */
    private static final int TIMEOUT = 30000;
    private static final String CHARSET = "UTF-8";

    private String url;
    private String function;
    /**
     * LinkedHashMap keeps params in the body in the order first added; replacing a value keeps its
     * original position.
     */
    private LinkedHashMap<String, String> params;

    public HttpService(String url) {
        this.url = url;
        this.params = new LinkedHashMap<String, String>();
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    /**
     * A null value is sent as an empty string.
     */
    public void addParam(String name, String value) {
        params.put(name, value);
    }

    public void paramClear() {
        params.clear();
    }

    /**
     * Returns the response body as UTF-8 text. A status outside 2xx throws an IOException.
     */
    public String call() throws KeyManagementException, NoSuchAlgorithmException, IOException {
        // The body is decoded as UTF-8 whatever charset the response declares.
        return new String(enviar(), CHARSET);
    }

    /**
     * Saves the response body as jalrolia.apk at the root of external storage, where
     * SincronizaActivity.installUpdates opens it.
     */
    public boolean downloadUpdate() throws KeyManagementException, NoSuchAlgorithmException, IOException {
        // The whole APK is held in memory before it is written; failures surface as exceptions, so
        // the method returns true whenever it returns.
        byte[] apk = enviar();
        File arquivo = new File(Environment.getExternalStorageDirectory(), "jalrolia.apk");
        // FileOutputStream replaces any earlier download of the same name.
        OutputStream out = new FileOutputStream(arquivo);
        try {
            out.write(apk);
        } finally {
            out.close();
        }
        return true;
    }

    private byte[] enviar() throws KeyManagementException, NoSuchAlgorithmException, IOException {
        HttpURLConnection conexao = (HttpURLConnection) new URL(url).openConnection();
        if (conexao instanceof HttpsURLConnection) {
            // The platform's default trust store decides which certificates are accepted.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers, trust managers and random source make the context use the
            // platform defaults for each.
            sslContext.init(null, null, null);
            ((HttpsURLConnection) conexao).setSSLSocketFactory(sslContext.getSocketFactory());
        }
        try {
            // The byte count, not the string length, is needed for the fixed length, since UTF-8
            // characters can take several bytes.
            byte[] corpo = montarCorpo().getBytes(CHARSET);
            conexao.setConnectTimeout(TIMEOUT);
            conexao.setReadTimeout(TIMEOUT);
            conexao.setRequestMethod("POST");
            conexao.setDoOutput(true);
            conexao.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The declared length must equal the bytes written below, or the write fails.
            conexao.setFixedLengthStreamingMode(corpo.length);
            OutputStream out = conexao.getOutputStream();
            try {
                out.write(corpo);
            } finally {
                out.close();
            }

            int status = conexao.getResponseCode();
            // Example: a 500 with the body "erro" throws "HTTP 500 em <function>: erro"; any
            // status outside 200 to 299 ends here.
            if (status < 200 || status > 299) {
                InputStream erro = conexao.getErrorStream();
                // The error stream is null when the server sent no body, which gives an empty
                // detail.
                String detalhe = erro == null ? "" : new String(ler(erro), CHARSET);
                throw new IOException("HTTP " + status + " em " + function + ": " + detalhe);
            }
            return ler(conexao.getInputStream());
        } finally {
            // Runs on success and on failure, so no connection is left open.
            conexao.disconnect();
        }
    }

    private String montarCorpo() throws IOException {
        StringBuilder corpo = new StringBuilder();
        // function always comes first; a null function sends "function=" with no value.
        corpo.append("function=").append(URLEncoder.encode(function == null ? "" : function, CHARSET));
        for (Map.Entry<String, String> param : params.entrySet()) {
            // URLEncoder uses form encoding: "a b&c" becomes "a+b%26c", so values cannot break the
            // pairs apart.
            corpo.append('&').append(URLEncoder.encode(param.getKey(), CHARSET)).append('=');
            // A null value leaves "name=" with nothing after the sign.
            if (param.getValue() != null) {
                corpo.append(URLEncoder.encode(param.getValue(), CHARSET));
            }
        }
        return corpo.toString();
    }

    private byte[] ler(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int lidos;
            // read returns -1 only at the end of the stream, so the loop gathers the complete
            // response.
            while ((lidos = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, lidos);
            }
        } finally {
            // The stream is closed even when a read fails.
            in.close();
        }
        return bytes.toByteArray();
    }
}
