/*
 * Starts a server with a new self-signed key store and checks that the client trusts it only after
 * its certificate is added. The client's trust store first holds an unrelated self-signed
 * certificate from a second key store, so the first login must fail. testConnection then reports a
 * trust exception together with the chain. Once the first certificate of that chain is added, the
 * check passes and the login succeeds.
 */
package bd.nexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.Test;

import bd.dataaccess.http.SharedConfig;
import bd.domainentities.core.NexusUser;
import bd.testsupport.StandIn;
import nexusstub.NexusServer;

/**
 * SSL trust: a self-signed server certificate is refused until the user trusts it
 * (NexusMainFrame.checkSsl). The client has trusted an earlier certificate of the server (see the
 * report: with an empty trust store testConnection throws instead of reporting the certificate).
 */
public class SslCertificateManagerTest {

    /**
     * Runs the JDK's keytool to make a PKCS12 store holding one RSA key pair under the alias
     * server, for CN=localhost and valid for two days. The test fails if keytool exits with a
     * nonzero status.
     */
    private static File keyStore(Path dir, String name) throws Exception {
        File ks = dir.resolve(name + ".p12").toFile();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", ks.getPath(),
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        return ks;
    }

    @Test
    public void newSelfSignedCertificateIsTrustedOnlyAfterAcceptance() throws Exception {
        Path dir = Files.createTempDirectory("nexus-ssl");
        KeyStore old = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore(dir, "old"))) {
            old.load(in, "changeit".toCharArray());
        }
        File ks = keyStore(dir, "server");
        SharedConfig config = new SharedConfig(dir.resolve("client"));
        SslCertificateManager manager = new SslCertificateManager(config);
        // Adding the old certificate keeps the trust store non-empty. The class comment gives this
        // as the condition for testConnection to report the certificate instead of throwing.
        manager.addTrustedCertificate((X509Certificate) old.getCertificate("server"), "nxclinical");
        int port = StandIn.freePort();
        NexusServer.main(new String[]{"--data", dir.resolve("data").toString(), "--port", Integer.toString(port),
                "--admin-password", "pw", "--keystore", ks.getPath(), "--keystore-password", "changeit"});
        try {
            NexusUser.login(config, "https", "localhost", port, "admin", "pw");
            fail("logged in over an untrusted certificate");
        } catch (RuntimeException | java.io.IOException expected) {
            // the handshake fails
        }

        SslCertificateManager.SslCertificateResult first = manager.testConnection("https://localhost:" + port);
        assertNotNull("untrusted at first", first.getTrustException());
        // Index 0 of the chain is the server's own certificate, the one keytool generated for this
        // server's key store.
        manager.addTrustedCertificate((X509Certificate) first.getCertChain()[0], "nxclinical");
        assertNull("trusted once added", manager.testConnection("https://localhost:" + port).getTrustException());

        NexusUser.login(config, "https", "localhost", port, "admin", "pw");
        assertEquals("admin", NexusUser.user().name());
        NexusUser.logout();
    }
}
