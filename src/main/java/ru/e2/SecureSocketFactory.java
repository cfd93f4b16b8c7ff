package ru.e2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import org.apache.http.conn.ssl.SSLSocketFactory;

import ru.e2.db.PrefManager;

/**
 * SSL socket factory that presents the client certificate issued at registration
 * and trusts what the system trusts
 */
public class SecureSocketFactory extends SSLSocketFactory {

    private static final String PASSWORD = "client";

    public SecureSocketFactory() throws GeneralSecurityException, IOException {
        super(clientKeyStore(), PASSWORD, null);
    }

    /**
     * @return key store with the stored certificate (PEM X.509) and private key (PEM PKCS#8 RSA), empty before registration
     */
    private static KeyStore clientKeyStore() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        String cert = PrefManager.getSSLCertificate();
        String key = PrefManager.getSSLPrivateKey();
        if (cert != null && !cert.trim().isEmpty() && key != null && !key.trim().isEmpty()) {
            Certificate certificate = CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(cert.trim().getBytes("US-ASCII")));
            byte[] der = Base64.getMimeDecoder().decode(key.replaceAll("-----[A-Z ]+-----", ""));
            keyStore.setKeyEntry("client", KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der)),
                    PASSWORD.toCharArray(), new Certificate[]{certificate});
        }
        return keyStore;
    }
}
