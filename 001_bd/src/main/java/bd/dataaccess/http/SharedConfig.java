package bd.dataaccess.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import scala.Option;

/**
 * Client-side HTTP configuration shared by the connections of one client: the folder holding the
 * trust store of self-signed server certificates the user accepted, and the SSL context that
 * trusts those certificates as well as the platform's default authorities.
 */
public class SharedConfig {
    private static final String TRUST_STORE_NAME = "selfsigned-truststore.p12";
    // The store holds only public certificates; its password just guards file integrity.
    private static final String TRUST_STORE_PASSWORD = "nexus-truststore";

    private final Path configDir;

    /**
     * @param configDir folder for the client's connection files; null means a folder in the user's home.
     */
    public SharedConfig(Path configDir) {
        // The default folder is .nexus-client in the user's home.
        this.configDir = configDir != null ? configDir : Paths.get(System.getProperty("user.home"), ".nexus-client");
    }

    public String trustStoreFilename() {
        try {
            // Created on demand so the store file has a folder to go in. A failure is rethrown
            // unchecked.
            Files.createDirectories(configDir);
        } catch (IOException exc) {
            throw new java.io.UncheckedIOException(exc);
        }
        return configDir.resolve(TRUST_STORE_NAME).toString();
    }

    public char[] trustStorePassword() {
        // A new array on each call, so a caller may clear it after use.
        return TRUST_STORE_PASSWORD.toCharArray();
    }

    /**
     * The trust store holding the accepted self-signed certificates; a new empty one when the
     * file does not exist yet.
     */
    public static KeyStore getSelfSignedTrustStore(String filename, char[] password)
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        // PKCS12, matching the .p12 file name.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        File file = new File(filename);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                ks.load(in, password);
            }
        } else {
            // load(null) creates an empty store.
            ks.load(null, password);
        }
        return ks;
    }

    /**
     * A trust manager over the self-signed trust store, or None if the store cannot be read.
     */
    public static Option<X509TrustManager> getSelfSignedTrustManager(String filename, char[] password) {
        try {
            return Option.apply(trustManagerFor(getSelfSignedTrustStore(filename, password)));
        } catch (GeneralSecurityException | IOException exc) {
            return Option.empty();
        }
    }

    private static X509TrustManager trustManagerFor(KeyStore ks) throws NoSuchAlgorithmException, KeyStoreException {
        // Only a store with no certificates takes this path. Null falls through to the platform's
        // default trust.
        if (ks != null && ks.size() == 0) {
            // No certificate has been trusted yet: every chain is refused, as not trusted.
            return new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    throw new CertificateException("No certificate is trusted yet");
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    throw new CertificateException("No certificate is trusted yet");
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initialised with null, the factory uses the platform's default trust store.
        tmf.init(ks);
        // The factory may return several managers, and the first X.509 one is used.
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new KeyStoreException("No X.509 trust manager available");
    }

    /**
     * The SSL context for server connections: a single self-signed certificate is accepted when
     * it is in the user's trust store, any other chain is checked against the platform defaults.
     */
    public SSLContext sslContext() throws GeneralSecurityException, IOException {
        // Read afresh on each call, so certificates accepted since the last context apply to the
        // next one.
        final X509TrustManager selfSigned = trustManagerFor(getSelfSignedTrustStore(trustStoreFilename(), trustStorePassword()));
        final X509TrustManager platform = trustManagerFor(null);
        X509TrustManager combined = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                platform.checkClientTrusted(chain, authType);
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // A single certificate is checked only against the user's store. A longer chain is
                // checked only against the platform authorities.
                if (chain.length == 1) {
                    selfSigned.checkServerTrusted(chain, authType);
                } else {
                    platform.checkServerTrusted(chain, authType);
                }
            }

            public X509Certificate[] getAcceptedIssuers() {
                // Client checks and the advertised issuers come from the platform store alone.
                return platform.getAcceptedIssuers();
            }
        };
        SSLContext ctx = SSLContext.getInstance("TLS");
        // With no key managers, the client presents no certificate of its own.
        ctx.init(null, new TrustManager[]{combined}, null);
        return ctx;
    }
}
