package com.quarario.nvstream.http;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Talks to a host: GET http://host:HTTP_PORT/serverinfo and /pair before pairing, and
 * https://host:HTTPS_PORT/serverinfo and /applist after it, presenting this client's certificate
 * and trusting only the host certificate taken when pairing. Every answer is XML under a root
 * element.
 */
public class NvHTTP {
    public static int HTTPS_PORT = 47984;
    public static int HTTP_PORT = 47989;

    private static final char[] KEY_PASSWORD = "client".toCharArray();

    private final String address;
    private final String uniqueId;
    private final X509Certificate serverCert;
    private final LimelightCryptoProvider cryptoProvider;

    public NvHTTP(String address, String uniqueId, X509Certificate serverCert, LimelightCryptoProvider cryptoProvider) {
        this.address = address;
        this.uniqueId = uniqueId;
        this.serverCert = serverCert;
        this.cryptoProvider = cryptoProvider;
    }

    /**
     * Over HTTPS when the host's certificate is known and the host still takes this client;
     * otherwise over HTTP, as a client the host has not paired.
     */
    public String getServerInfo() throws IOException {
        if (serverCert != null) {
            try {
                return openHttpsConnectionToString("/serverinfo");
            } catch (IOException e) {
                // The host no longer knows this client (or is another host now): ask as a stranger.
            }
        }
        return openConnectionToString("http://" + address + ":" + HTTP_PORT + "/serverinfo?uniqueid=" + uniqueId, 15000);
    }

    public PairingManager.PairState getPairState() throws IOException, XmlPullParserException {
        return getPairState(getServerInfo());
    }

    /**
     * Paired needs both sides: the host has paired this client and the client holds its certificate.
     */
    public PairingManager.PairState getPairState(String serverInfo) throws IOException, XmlPullParserException {
        if ("1".equals(getXmlString(serverInfo, "PairStatus")) && serverCert != null) {
            return PairingManager.PairState.PAIRED;
        }
        return PairingManager.PairState.NOT_PAIRED;
    }

    public PairingManager getPairingManager() {
        return new PairingManager(this, cryptoProvider);
    }

    /**
     * The titles of the host's apps; the host answers only a client it has paired.
     */
    public List<String> getAppList() throws IOException, XmlPullParserException {
        return getXmlStrings(openHttpsConnectionToString("/applist"), "AppTitle");
    }

    String pair(String pin, String clientCertHex) throws IOException {
        // The host waits for its owner to confirm the PIN, so this may take a while.
        return openConnectionToString("http://" + address + ":" + HTTP_PORT + "/pair?uniqueid=" + uniqueId
                + "&pin=" + URLEncoder.encode(pin, "UTF-8") + "&clientcert=" + clientCertHex, 60000);
    }

    private String openHttpsConnectionToString(String path) throws IOException {
        HttpsURLConnection conn = (HttpsURLConnection) new URL("https://" + address + ":" + HTTPS_PORT + path
                + "?uniqueid=" + uniqueId).openConnection();
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            keyStore.setKeyEntry("client", cryptoProvider.getClientPrivateKey(), KEY_PASSWORD,
                    new Certificate[]{cryptoProvider.getClientCertificate()});
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, KEY_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    throw new CertificateException("不接受客户端");
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    if (serverCert == null || chain.length == 0 || !serverCert.equals(chain[0])) {
                        throw new CertificateException("不是配对时的主机证书");
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            conn.setSSLSocketFactory(context.getSocketFactory());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        // The certificate is pinned, so any host name that presents it is the host.
        conn.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                try {
                    return serverCert.equals(session.getPeerCertificates()[0]);
                } catch (SSLPeerUnverifiedException e) {
                    return false;
                }
            }
        });
        return readToString(conn, 15000);
    }

    private static String openConnectionToString(String url, int readTimeout) throws IOException {
        return readToString((HttpURLConnection) new URL(url).openConnection(), readTimeout);
    }

    private static String readToString(HttpURLConnection conn, int readTimeout) throws IOException {
        conn.setConnectTimeout(3000);
        conn.setReadTimeout(readTimeout);
        try {
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    public static String getXmlString(String xml, String tagName) throws XmlPullParserException, IOException {
        List<String> values = getXmlStrings(xml, tagName);
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * The text of every element with that name.
     */
    public static List<String> getXmlStrings(String xml, String tagName) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        List<String> values = new ArrayList<>();
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && parser.getName().equals(tagName)) {
                values.add(parser.nextText());
            }
        }
        return values;
    }

    /**
     * The root element's status_code attribute.
     */
    static String getStatusCode(String xml) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        parser.nextTag();
        return parser.getAttributeValue(null, "status_code");
    }
}
