/*
 * Both getters call loadOrCreate first and then return its cached fields. loadOrCreate works under
 * a class-wide lock. It creates and writes a new key and certificate when either file is missing,
 * then reads both back from disk, so the cached pair always matches the files. Any failure leaves
 * the cache empty and surfaces as IllegalStateException, so the next call tries again.
 */
package com.quarario.binding.crypto;

import android.content.Context;

import com.quarario.nvstream.http.LimelightCryptoProvider;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;

/**
 * The client's RSA key and self-signed certificate, made once and kept in the app's files
 * (client.key as PKCS#8, client.crt as DER); later calls and later starts load them.
 */
public class AndroidCryptoProvider implements LimelightCryptoProvider {
    private final File keyFile;
    private final File certFile;
    /**
     * cert also serves as the loaded flag; loadOrCreate sets key before cert, so a non-null cert
     * means key is set too.
     */
    private X509Certificate cert;
    private PrivateKey key;

    public AndroidCryptoProvider(Context context) {
        keyFile = new File(context.getFilesDir(), "client.key");
        certFile = new File(context.getFilesDir(), "client.crt");
    }

    @Override
    public X509Certificate getClientCertificate() {
        loadOrCreate();
        return cert;
    }

    @Override
    public PrivateKey getClientPrivateKey() {
        loadOrCreate();
        return key;
    }

    // One lock for every provider, so two threads never make two different keys.
    private void loadOrCreate() {
        synchronized (AndroidCryptoProvider.class) {
            // Checked inside the lock, so a thread that waited while another one loaded finds cert
            // set and returns at once.
            if (cert != null) {
                return;
            }
            try {
                // If only one file exists, both are regenerated and overwritten, so the key and
                // the certificate always belong to the same pair.
                if (!keyFile.exists() || !certFile.exists()) {
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                    generator.initialize(2048);
                    KeyPair pair = generator.generateKeyPair();
                    // The same name serves as issuer and subject, which makes the certificate
                    // self-signed with its own private key.
                    X500Name name = new X500Name("CN=Client");
                    // now serves as the serial number and as the validity anchor. The certificate
                    // is valid from 86400000 ms (one day) before now to 20 × 365 × 86400000 =
                    // 630720000000 ms (7300 days) after it; the L suffix keeps that product in
                    // long arithmetic.
                    long now = System.currentTimeMillis();
                    X509Certificate newCert = new JcaX509CertificateConverter().getCertificate(
                            new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86400000L),
                                    new Date(now + 20 * 365 * 86400000L), name, pair.getPublic())
                                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
                    // The key is written before the certificate; if the certificate write fails,
                    // certFile is missing on the next call and both are regenerated.
                    write(keyFile, pair.getPrivate().getEncoded());
                    write(certFile, newCert.getEncoded());
                }
                // The private key's encoding is PKCS#8, so PKCS8EncodedKeySpec reads it back; the
                // certificate file holds its DER encoding.
                key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(read(keyFile)));
                cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(read(certFile)));
            } catch (Exception e) {
                // cert is still null here, so the next getter call repeats the whole attempt.
                throw new IllegalStateException("无法生成客户端证书", e);
            }
        }
    }

    private static void write(File file, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    private static byte[] read(File file) throws IOException {
        // The buffer is sized once from the file length at this moment.
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int off = 0;
            // A single read may return fewer bytes than asked, so reading repeats until the buffer
            // is full; at end of stream (n < 0) it stops and the remaining bytes stay zero.
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                if (n < 0) {
                    break;
                }
                off += n;
            }
        } finally {
            in.close();
        }
        return data;
    }
}
