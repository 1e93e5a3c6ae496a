package bd.nexus;

import bd.dataaccess.http.SharedConfig;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import legacy.bd.util.CompletionException;

import lombok.Value;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;

import scala.Option;

/**
 * Manage the SSL certificates utilized by the connection
 * to NxClinical.
 */
public class SslCertificateManager {
    private final SSLContext permissiveSslContext;
    private final SharedConfig clientConfig;

    SslCertificateManager(SharedConfig clientConfig) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        this.clientConfig = clientConfig;
        // Trust every chain during the handshake so it completes and the chain can be captured;
        // the real trust decision is made afterwards in checkTrusted.
        permissiveSslContext = new SSLContextBuilder()
                // This is needed because apache trust manager will throw an
                // exception if it detects a self-signed certificate. In normal
                // operation of the nexus client, the nexus server and the
                // nexus client may have a self-signed certificate in use,
                // but we still want to trust them if the user has added
                // the self-signed certificate to the trust store, so we
                // need to turn off the trust manager provided by apache
                // and direct it to trust all certificates, and then manually
                // validate the trust status later.
                .loadTrustMaterial(new TrustAllStrategy())
                .build();
    }

    @Value
    static class SslCertificateResult {
        /**
         * Non-null if the server presents a single certificate
         * which the self-signed certificate trust store rejects,
         * or a certificate chain which the default trust store rejects.
         */
        CertificateException trustException;

        /**
         * The certificate chain presented by the remote server.
         */
        Certificate[] certChain;
    }

    /**
     * Given a URI, determine whether or not the current client
     * can see and use that certificate. If not, return the reason
     * that the certificate was deemed untrustworthy.
     */
    public SslCertificateResult testConnection(String uri) throws IOException {
        // Hostname checks are also switched off here, so a name mismatch never stops the chain
        // being captured.
        CertificateCaptureSocketFactory sslsf = new CertificateCaptureSocketFactory(permissiveSslContext, NoopHostnameVerifier.INSTANCE);

        try (CloseableHttpClient httpclient = HttpClients.custom().setSSLSocketFactory(sslsf).build()) {
            HttpGet httpget = new HttpGet(uri);

            // The response itself is not inspected; the request exists only to drive a TLS
            // handshake that fills in the captured certificates and cipher suite.
            try(CloseableHttpResponse response = httpclient.execute(httpget)) {
                HttpEntity entity = response.getEntity();
                // ensure the response body is fully consumed
                EntityUtils.consume(entity);
            }
        }

        Option<X509TrustManager> tmOpt = SharedConfig.getSelfSignedTrustManager(
                clientConfig.trustStoreFilename(),
                clientConfig.trustStorePassword()
        );

        // Without the self-signed trust manager no verdict can be given, so this fails rather than
        // reporting the server as trusted.
        if (!tmOpt.isDefined())
            throw new CompletionException("Error loading self-signed certificate trust manager for HTTPS connections.");

        X509TrustManager selfSignedTm = tmOpt.get();

        // The captured fields are set by the socket factory after the handshake; if the peer
        // certificates could not be read, certificates is null here.
        CertificateException trustExc = checkTrusted(selfSignedTm, sslsf.certificates, authTypeOf(sslsf.cipherSuite));

        return new SslCertificateResult(trustExc, sslsf.certificates);
    }

    /**
     * The key exchange part of a cipher suite name, as expected for the authType of
     * checkServerTrusted; suites that do not name one give "UNKNOWN".
     */
    private static String authTypeOf(String cipherSuite) {
        int start = cipherSuite.indexOf('_') + 1;
        int end = cipherSuite.indexOf("_WITH_");
        return end > start ? cipherSuite.substring(start, end) : "UNKNOWN";
    }

    private CertificateException checkTrusted(X509TrustManager selfSignedTm, X509Certificate[] certChain, String authType) {
        // A one-element chain is treated as self-signed and judged only against the user's own
        // trust store, never the platform one.
        if (certChain.length == 1) {
            CertificateException trustException;

            try {
                selfSignedTm.checkServerTrusted(certChain, authType);

                trustException = null;
            } catch (CertificateException ce) {
                trustException = ce;
            }

            return trustException;
        } else {
            // If there is more than one certificate in the chain,
            // then this is not a self-signed certificate, so it is
            // checked against the platform's default trust store.
            try {
                defaultTrustManager().checkServerTrusted(certChain, authType);
                return null;
            } catch (CertificateException ce) {
                return ce;
            }
        }
    }

    /**
     * Passing a null KeyStore makes the factory use the platform's default trust store.
     */
    private static X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            throw new CertificateException(e);
        }
        // Reached only when the factory returns no X.509 trust manager at all.
        throw new CertificateException("No default X.509 trust manager available.");
    }

    /**
     * If the certificate is an X.509-format self-signed
     * certificate, then this method will save the certificate
     * for future trial of connections to an NxClinical server,
     * so that the plugin will trust future connections which
     * use the given certificate.
     */
    public void addTrustedCertificate(X509Certificate selfSignedCert, String alias) throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException {
        KeyStore keystore = SharedConfig.getSelfSignedTrustStore(
                clientConfig.trustStoreFilename(),
                clientConfig.trustStorePassword()
        );

        // An existing entry with the same alias is replaced rather than duplicated.
        keystore.setCertificateEntry(alias, selfSignedCert);

        // The whole store is rewritten in place, so the file holds exactly what the loaded
        // keystore plus this entry contain.
        try (FileOutputStream out = new FileOutputStream(clientConfig.trustStoreFilename()))
        {
            keystore.store(out, clientConfig.trustStorePassword());
        }
    }

    /**
     * A type of socket factory which can capture information about the
     * certificate chain which the remote server uses, so that the client
     * can determine if it trusts the remote server.
     */
    static class CertificateCaptureSocketFactory extends SSLConnectionSocketFactory {
        X509Certificate[] certificates;
        String cipherSuite;

        CertificateCaptureSocketFactory(SSLContext sslContext, HostnameVerifier hostnameVerifier) {
            super(sslContext, hostnameVerifier);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            Socket layered = super.createLayeredSocket(socket, target, port, context);

            // The fields are written on the connecting thread once the handshake has completed;
            // testConnection reads them only after the request has returned.
            SSLSession session = ((SSLSocket) layered).getSession();
            cipherSuite = session.getCipherSuite();

            try {
                certificates = (X509Certificate[])session.getPeerCertificates();
            } catch(SSLPeerUnverifiedException spue) {
                // This should not be possible, to be unable to trust the peer
                // certificate the library will throw an error and you would
                // be unable to perform the handshake, in which case none of
                // this code would be called anyway.
                //
                // However this exception is checked, so we must handle the
                // case anyway, or the code does not compile.
                spue.printStackTrace();
                certificates = null;
            }
            return layered;
        }
    }

    /**
     * This trust strategy trusts all certificates.
     * Do NOT use this outside of a one-time use case
     * (e.g. capturing information about the certificate
     * chain in use by a remote server).
     */
    public static class TrustAllStrategy implements TrustStrategy {
        @Override
        public boolean isTrusted(X509Certificate[] chain, String authType) {
            return true;
        }
    }
}
