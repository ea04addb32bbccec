/*
 * Serves a game host's pairing and query protocol on loopback, over plain HTTP and HTTPS listeners
 * that share one cached thread pool and start as soon as the constructor returns, so stop is
 * needed to free the ports and threads. A pairing parses the client's hex certificate, waits
 * confirmMillis, and then stores that certificate under the client's id. Later HTTPS requests pass
 * only if the peer's first certificate equals the stored one. An atomic flag lets one pairing run
 * at a time, is cleared in a finally block even when parsing throws, and is what serverinfo
 * reports as its state.
 */
package com.quarario.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Hex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A plain stand-in of a game host (the cloud PC an order hands out), for tests and local runs; it
 * is no real host and streams nothing. On 127.0.0.1 it answers, in XML under <root status_code>:
 * HTTP  GET /serverinfo?uniqueid=ID  hostname, uniqueid, PairStatus (1 when it has paired ID),
 *                                    currentgame (always 0), state (free or pairing);
 * HTTP  GET /pair?uniqueid=ID&pin=PIN&clientcert=HEX  waits for its owner to confirm the PIN, which
 *        it does by itself (or declines, see setConfirmPairing), then <paired>1</paired> with its
 *        own certificate as <plaincert>HEX</plaincert>, or <paired>0</paired>; status_code 409
 *        while another pairing runs;
 * HTTPS GET /serverinfo, /applist?uniqueid=ID  only for a client presenting the certificate paired
 *        for that id (401 otherwise); the app list is <App><AppTitle/><ID/></App> per app given at
 *        its start.
 * Its certificate is made at start, its pairings are kept in memory for its lifetime.
 */
public class CloudPcServer {
    private final HttpServer http;
    private final HttpsServer https;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String hostname;
    private final String uniqueId;
    private final List<String> apps;
    private final X509Certificate cert;
    private final Map<String, X509Certificate> paired = new ConcurrentHashMap<>();
    private final AtomicBoolean pairing = new AtomicBoolean();
    private volatile long confirmMillis = 500;
    private volatile boolean confirmPairing = true;

    public CloudPcServer(int httpsPort, int httpPort, String hostname, List<String> apps) throws Exception {
        this.hostname = hostname;
        this.apps = new ArrayList<>(apps);
        // The same host keeps its id across starts.
        uniqueId = UUID.nameUUIDFromBytes((hostname + ":" + httpsPort).getBytes(StandardCharsets.UTF_8)).toString();

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=" + hostname);
        long now = System.currentTimeMillis();
        cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 365 * 86400000L), name,
                keyPair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        char[] password = "host".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("host", keyPair.getPrivate(), password, new Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        // Any client certificate gets through the handshake; the handlers check it is a paired one.
        context.init(kmf.getKeyManagers(), new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters sslParams = getSSLContext().getDefaultSSLParameters();
                sslParams.setNeedClientAuth(true);
                params.setSSLParameters(sslParams);
            }
        });
        http.createContext("/serverinfo", handler(new Answer() {
            public String answer(Map<String, String> q) {
                return serverInfo(q.get("uniqueid"));
            }
        }));
        http.createContext("/pair", handler(new Answer() {
            public String answer(Map<String, String> q) throws Exception {
                return pair(q.get("uniqueid"), q.get("pin"), q.get("clientcert"));
            }
        }));
        https.createContext("/serverinfo", handler(new Answer() {
            public String answer(Map<String, String> q) {
                return serverInfo(q.get("uniqueid"));
            }
        }));
        https.createContext("/applist", handler(new Answer() {
            public String answer(Map<String, String> q) {
                StringBuilder sb = new StringBuilder("<root status_code=\"200\">");
                for (int i = 0; i < CloudPcServer.this.apps.size(); i++) {
                    sb.append("<App><AppTitle>").append(escape(CloudPcServer.this.apps.get(i)))
                            .append("</AppTitle><ID>").append(i + 1).append("</ID></App>");
                }
                return sb.append("</root>").toString();
            }
        }));
        http.setExecutor(executor);
        https.setExecutor(executor);
        http.start();
        https.start();
    }

    /**
     * How long the host's owner takes to confirm a PIN (default 500 ms); a pairing runs that long.
     */
    public void setConfirmMillis(long millis) {
        confirmMillis = millis;
    }

    /**
     * Whether the host's owner confirms pairings (default true) or declines them.
     */
    public void setConfirmPairing(boolean confirm) {
        confirmPairing = confirm;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        executor.shutdownNow();
    }

    private String serverInfo(String clientId) {
        return "<root status_code=\"200\"><hostname>" + escape(hostname) + "</hostname><uniqueid>" + uniqueId
                + "</uniqueid><PairStatus>" + (clientId != null && paired.containsKey(clientId) ? 1 : 0)
                + "</PairStatus><currentgame>0</currentgame><state>" + (pairing.get() ? "pairing" : "free")
                + "</state></root>";
    }

    private String pair(String clientId, String pin, String clientCertHex) throws Exception {
        if (!pairing.compareAndSet(false, true)) {
            return "<root status_code=\"409\" status_message=\"pairing already in progress\"/>";
        }
        try {
            X509Certificate clientCert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Hex.decode(clientCertHex)));
            Thread.sleep(confirmMillis);
            if (!confirmPairing || clientId == null || pin == null || !pin.matches("\\d{4}")) {
                return "<root status_code=\"200\"><paired>0</paired></root>";
            }
            paired.put(clientId, clientCert);
            return "<root status_code=\"200\"><paired>1</paired><plaincert>" + Hex.toHexString(cert.getEncoded())
                    + "</plaincert></root>";
        } finally {
            pairing.set(false);
        }
    }

    private interface Answer {
        String answer(Map<String, String> query) throws Exception;
    }

    private HttpHandler handler(final Answer answer) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int status = 200;
                String body;
                try {
                    Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
                    if (exchange instanceof HttpsExchange && !isPaired(query.get("uniqueid"),
                            ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0])) {
                        status = 401;
                        body = "<root status_code=\"401\" status_message=\"client not paired\"/>";
                    } else {
                        body = answer.answer(query);
                    }
                } catch (Exception e) {
                    status = 500;
                    body = "<root status_code=\"500\" status_message=\"" + escape(String.valueOf(e)) + "\"/>";
                }
                byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + body).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        };
    }

    private boolean isPaired(String clientId, Certificate presented) {
        X509Certificate pairedCert = clientId == null ? null : paired.get(clientId);
        return pairedCert != null && pairedCert.equals(presented);
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Args: [httpsPort] [httpPort] [hostname] [app ...]; defaults 47984 47989 cloud-pc and two apps.
     * Runs until killed.
     */
    public static void main(String[] args) throws Exception {
        int httpsPort = args.length > 0 ? Integer.parseInt(args[0]) : 47984;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 47989;
        String hostname = args.length > 2 ? args[2] : "cloud-pc";
        List<String> apps = args.length > 3 ? Arrays.asList(args).subList(3, args.length)
                : Arrays.asList("Desktop", "Game One");
        new CloudPcServer(httpsPort, httpPort, hostname, apps);
        System.out.println("CloudPcServer (a stand-in game host) on 127.0.0.1: https " + httpsPort + ", http " + httpPort);
    }
}
