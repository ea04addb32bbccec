package com.quarario.nvstream.http;

import org.xmlpull.v1.XmlPullParserException;
import org.bouncycastle.util.encoders.Hex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Pairs this client with a host: GET /pair with the client's id, its certificate (hex of DER) and
 * the PIN; the host's owner confirms the PIN and the host answers with its own certificate
 * (<paired>1</paired><plaincert>hex</plaincert>), <paired>0</paired> when it declines, or
 * status_code 409 while another pairing runs.
 */
public class PairingManager {
    public enum PairState {
        NOT_PAIRED, PAIRED, PIN_WRONG, FAILED, ALREADY_IN_PROGRESS
    }

    private final NvHTTP http;
    private final LimelightCryptoProvider cryptoProvider;
    private X509Certificate pairedCert;

    PairingManager(NvHTTP http, LimelightCryptoProvider cryptoProvider) {
        this.http = http;
        this.cryptoProvider = cryptoProvider;
    }

    public static String generatePinString() {
        SecureRandom random = new SecureRandom();
        StringBuilder pin = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            pin.append(random.nextInt(10));
        }
        return pin.toString();
    }

    public X509Certificate getPairedCert() {
        return pairedCert;
    }

    /**
     * serverInfo is the host's answer the caller decided to pair on; this protocol needs nothing
     * more from it.
     */
    public PairState pair(String serverInfo, String pin) throws IOException, XmlPullParserException {
        try {
            String answer = http.pair(pin, Hex.toHexString(cryptoProvider.getClientCertificate().getEncoded()));
            if ("409".equals(NvHTTP.getStatusCode(answer))) {
                return PairState.ALREADY_IN_PROGRESS;
            }
            if (!"1".equals(NvHTTP.getXmlString(answer, "paired"))) {
                return PairState.FAILED;
            }
            pairedCert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(Hex.decode(NvHTTP.getXmlString(answer, "plaincert"))));
            return PairState.PAIRED;
        } catch (CertificateException e) {
            return PairState.FAILED;
        }
    }
}
