/*
 * Supplies the TLS settings ApiClient gives every OkHttp client: an SSLContext built on one shared
 * trust manager, and a hostname verifier. The trust manager accepts a server chain only if it is
 * non-empty, the auth type is ECDHE_RSA, and the platform's default trust manager also accepts it.
 * The verifier rejects empty or listed host names and otherwise defers to the platform default.
 */
package app.callback;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslUtils {

    public static TrustManager trustManager = new X509TrustManager() {
        @SuppressLint("TrustAllX509TrustManager")
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @SuppressLint("TrustAllX509TrustManager")
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // A null or empty chain raises IllegalArgumentException rather than
            // CertificateException; any other auth type fails with CertificateException before
            // platform validation runs.
            if (chain == null) {
                throw new IllegalArgumentException("checkServerTrusted：X509Certificate array is null");
            } else if (chain.length <= 0) {
                throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
            } else if (authType==null || !authType.equalsIgnoreCase("ECDHE_RSA")){
                throw new CertificateException("checkServerTrusted: AuthType is not RSA");
            }
            // the chain must also pass the platform's certificate validation
            platformTrustManager().checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    /**
     * A null KeyStore makes the factory load the system's default CA certificates; the first
     * X509TrustManager found is used, and lookup failures are rethrown as CertificateException. A
     * new factory is built on every server check.
     */
    private static X509TrustManager platformTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No platform X509TrustManager");
    }

    public static SSLContext createSslContext() {
        SSLContext sSLContext = null;
        try {
            sSLContext = SSLContext.getInstance("TLS");
            // No key managers are passed, so no client certificate is offered.
            sSLContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sSLContext;
    }


    private static String[] ignoredHosts = {
    };

    public static final HostnameVerifier createHostnameVerifier() {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                if (TextUtils.isEmpty(hostname)) return false;
                // Names in ignoredHosts are refused before the default verifier is consulted.
                return !Arrays.asList(ignoredHosts).contains(hostname)
                        && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        };
    }
}
