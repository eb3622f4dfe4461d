/*
 * Delegates certificate checks to the platform's default X509 trust manager, taken from the
 * default TrustManagerFactory at construction. When none can be obtained, client and server checks
 * throw CertificateException and no issuers are reported.
 */
package com.bridabex.subway.service;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class TrustAllManager implements X509TrustManager {

    // The platform's default trust manager, which does the actual checks
    private final X509TrustManager defaultTrustManager;

    public TrustAllManager() {
        X509TrustManager found = null;
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the system's default set of trusted
            // certificates.
            factory.init((KeyStore) null);
            // The first X509TrustManager the factory returns is kept, and other manager types are
            // ignored.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    found = (X509TrustManager) manager;
                    break;
                }
            }
        } catch (GeneralSecurityException e) {
            // A lookup failure leaves the delegate null, so later checks reject every chain
            // instead of passing it on.
            found = null;
        }
        defaultTrustManager = found;
    }

    public final void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
        if (defaultTrustManager == null) {
            throw new CertificateException("No default trust manager available");
        }
        defaultTrustManager.checkClientTrusted(arg0, arg1);
    }

    public final void checkServerTrusted (X509Certificate[] arg0, String arg1) throws CertificateException {
        if (defaultTrustManager == null) {
            throw new CertificateException("No default trust manager available");
        }
        defaultTrustManager.checkServerTrusted(arg0, arg1);
    }

    public final X509Certificate[] getAcceptedIssuers() {
        if (defaultTrustManager == null) {
            // Returning an empty array rather than null keeps callers that iterate the result
            // working.
            return new X509Certificate[0];
        }
        return defaultTrustManager.getAcceptedIssuers();
    }
}
