package com.quarario.nvstream.http;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * This client's certificate and key: the certificate goes to the host when pairing, and both
 * sign this client in when it talks to a paired host over HTTPS.
 */
public interface LimelightCryptoProvider {
    X509Certificate getClientCertificate();

    PrivateKey getClientPrivateKey();
}
