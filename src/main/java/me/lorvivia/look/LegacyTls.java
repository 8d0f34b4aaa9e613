/*
 * On Android versions below N_MR1, builds one socket factory whose trust manager also accepts
 * server chains that the system trust store rejects, provided they chain to a root certificate
 * bundled in the app's assets. apply then installs that factory on HTTPS connections. initialize
 * must succeed before apply has any effect, and on N_MR1 or later both methods do nothing. The
 * factory lives in a single static field guarded by the class lock.
 */
package me.lorvivia.look;

import android.content.Context;
import android.os.Build;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class LegacyTls {
    private static SSLSocketFactory legacyFactory;

    static synchronized void initialize(Context context) throws Exception {
        // Once a factory exists, repeated calls reuse it. A call that throws never reaches the
        // assignment at the end, so the field stays null and a later call can retry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 || legacyFactory != null) {
            return;
        }
        TrustManagerFactory systemFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trust store.
        systemFactory.init((KeyStore) null);
        X509TrustManager platform = manager(systemFactory);

        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream creates an empty store, so the bundled root is its only
        // trusted entry.
        trustStore.load(null, null);
        try (InputStream stream = context.getAssets().open("isrgrootx1.pem")) {
            X509Certificate certificate = (X509Certificate) CertificateFactory
                    .getInstance("X.509")
                    .generateCertificate(stream);
            // checkValidity throws when the certificate is outside its validity period, and verify
            // throws unless it is signed by its own key. Either failure makes initialize fail
            // instead of trusting the file.
            certificate.checkValidity();
            certificate.verify(certificate.getPublicKey());
            trustStore.setCertificateEntry("isrg-root-x1", certificate);
        }
        TrustManagerFactory supplementaryFactory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        supplementaryFactory.init(trustStore);
        X509TrustManager supplementary = manager(supplementaryFactory);

        X509TrustManager trustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                platform.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // The platform check runs first. The bundled root is consulted only after a
                // rejection, and if that check also fails, its exception is the one the caller
                // sees.
                try {
                    platform.checkServerTrusted(chain, authType);
                } catch (CertificateException ignored) {
                    supplementary.checkServerTrusted(chain, authType);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // Only the platform's issuers are reported; the bundled root is not added to the
                // list.
                return platform.getAcceptedIssuers();
            }
        };
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[] {trustManager}, null);
        legacyFactory = sslContext.getSocketFactory();
    }

    static synchronized void apply(HttpsURLConnection connection) {
        // Until initialize succeeds, connections keep whatever socket factory they already have.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1 && legacyFactory != null) {
            connection.setSSLSocketFactory(legacyFactory);
        }
    }

    /**
     * Returns the first X509 trust manager the factory offers, and throws if it offers none.
     */
    private static X509TrustManager manager(TrustManagerFactory factory) throws Exception {
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new Exception("无法初始化系统证书校验");
    }
}
