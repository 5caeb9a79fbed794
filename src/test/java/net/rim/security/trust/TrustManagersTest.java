/*
 * Checks the trust managers of this package against certificates from a PKCS12 test store:
 * host-aware server checks, client checks, blacklist-only checks and recording of a handshake
 * failure. Each failing case asserts the specific CertificateException subclass thrown, so the
 * kind of failure matters, not just that one occurred. Trust comes from the platform's default
 * trust manager, built over a store holding either the test CA or nothing. One test runs a real
 * TLS handshake on localhost. The last checks CertificateHostnameMatcher's name rules on the same
 * certificates.
 */
package net.rim.security.trust;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.rim.protocol.iplayer.connection.handler.device.https.CertificateHostnameMatcher;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * test.p12 holds CN=ca.test, the key of CN=localhost signed by it, and the self-signed
 * CN=other.test (DNS *.example.org); blacklist.properties lists ca.test GOOD and other.test REVOKED.
 */
public class TrustManagersTest
{
    /**
     * Key-exchange name passed as authType to every server check.
     */
    private static final String AUTH = "ECDHE_ECDSA";

    /**
     * Filled once by loadCertificates before any test runs and shared by all tests.
     */
    private static KeyStore keys;
    private static X509Certificate ca, leaf, other;
    private static X509TrustManager trustingCa, trustingNothing;

    @BeforeClass
    public static void loadCertificates() throws Exception
    {
        keys = KeyStore.getInstance("PKCS12");
        // The store and its keys share the password changeit, which handshake reuses for the key
        // manager.
        try(InputStream in = TrustManagersTest.class.getResourceAsStream("/test.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        ca = (X509Certificate) keys.getCertificate("ca");
        leaf = (X509Certificate) keys.getCertificate("localhost");
        other = (X509Certificate) keys.getCertificate("other");
        // trustingCa anchors on the test CA. trustingNothing has an empty store, so no chain it
        // sees has an anchor.
        trustingCa = trustManager(ca);
        trustingNothing = trustManager(null);
    }

    private static X509TrustManager trustManager(X509Certificate root) throws Exception
    {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // load(null, null) initialises an empty keystore; KeyStore refuses entries before a store
        // is loaded.
        store.load(null, null);
        if(root != null) {
            store.setCertificateEntry("root", root);
        }
        // The cast assumes the first manager of the default algorithm is an X509TrustManager.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        return (X509TrustManager) tmf.getTrustManagers()[0];
    }

    /**
     * Passes only when checkServerTrustedWithHost throws an instance of the expected class.
     * Success fails the test, and a different CertificateException fails assertTrue with its text
     * as the message.
     */
    private static void assertServerFails(HostAwareTrustManager tm, X509Certificate[] chain, String host,
                                          Class<? extends CertificateException> expected)
    {
        try {
            tm.checkServerTrustedWithHost(chain, AUTH, host);
            fail("expected " + expected.getSimpleName());
        }
        catch(CertificateException e) {
            assertTrue(e.toString(), expected.isInstance(e));
        }
    }

    @Test
    public void blacklistTrustManagerChecksServerChain() throws Exception
    {
        BlacklistTrustManager tm = new BlacklistTrustManager(trustingCa);
        // Sent without its root: the builder adds ca.test, which is listed GOOD.
        tm.checkServerTrustedWithHost(new X509Certificate[] { leaf }, AUTH, "localhost");
        // Sent with its root, the same chain also passes the check that takes no host.
        tm.checkServerTrusted(new X509Certificate[] { leaf, ca }, AUTH);

        // leaf is issued for localhost, so example.org mismatches even though the chain is
        // trusted.
        assertServerFails(tm, new X509Certificate[] { leaf }, "example.org", HostMismatchException.class);
        // a.example.org matches other's *.example.org name and the chain has no anchor, yet
        // revocation is what must be reported.
        assertServerFails(tm, new X509Certificate[] { other }, "a.example.org", RevokedChainException.class);
        // With no anchor at all, the valid leaf fails as untrusted.
        assertServerFails(new BlacklistTrustManager(trustingNothing), new X509Certificate[] { leaf }, "localhost",
                          UntrustedChainException.class);
        // A null or an empty chain is invalid; the empty case also passes a null host, which must
        // not change that outcome.
        assertServerFails(tm, null, "localhost", InvalidChainException.class);
        assertServerFails(tm, new X509Certificate[0], null, InvalidChainException.class);
    }

    @Test
    public void blacklistTrustManagerChecksClientChain() throws Exception
    {
        BlacklistTrustManager tm = new BlacklistTrustManager(trustingCa);
        // Client chains go through the same anchor, here with authType EC.
        tm.checkClientTrusted(new X509Certificate[] { leaf, ca }, "EC");
        try {
            tm.checkClientTrusted(new X509Certificate[] { other }, "EC");
            fail();
        }
        catch(UntrustedChainException e) {
            // isClient marks the failure as coming from a client check rather than a server one.
            assertTrue(e.isClient());
        }
        try {
            tm.checkClientTrusted(null, "EC");
            fail();
        }
        catch(InvalidChainException e) {
            assertTrue(e.isClient());
        }
    }

    @Test
    public void blacklistOnlyTrustManagerRejectsRevokedChainsOnly() throws Exception
    {
        // Built with no delegate, so only the blacklist decides: leaf alone or with ca passes, and
        // only other, listed REVOKED, fails.
        BlacklistOnlyTrustManager tm = new BlacklistOnlyTrustManager();
        tm.checkServerTrusted(new X509Certificate[] { leaf }, AUTH);
        tm.checkServerTrusted(new X509Certificate[] { leaf, ca }, AUTH);
        assertServerFails(tm, new X509Certificate[] { other }, null, RevokedChainException.class);
    }

    @Test
    public void recordingTrustManagerKeepsHandshakeFailure() throws Exception
    {
        // Wraps a manager with a fixed host; a passing handshake leaves no recorded failure.
        RecordingTrustManager passing = new RecordingTrustManager(new BlacklistTrustManager(trustingCa), "localhost");
        handshake(passing);
        assertNull(passing.getLastFailure());

        // example.org does not match the server's localhost certificate, so the client aborts.
        // JSSE surfaces SSLHandshakeException while the wrapper keeps the original
        // HostMismatchException.
        RecordingTrustManager failing = new RecordingTrustManager(new BlacklistTrustManager(trustingCa), "example.org");
        try {
            handshake(failing);
            fail();
        }
        catch(SSLHandshakeException e) {
            assertTrue(failing.getLastFailure() instanceof HostMismatchException);
        }
    }

    /**
     * Runs one TLS handshake between a server using the key from the test store and a client
     * trusting only tm. The server binds port 0 for a free port, and the accept thread starts
     * before the client's blocking handshake.
     */
    private static void handshake(TrustManager tm) throws Exception
    {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, new TrustManager[] { tm }, null);

        try(ServerSocket server = serverContext.getServerSocketFactory().createServerSocket(0)) {
            Thread accept = new Thread(() -> {
                try(SSLSocket s = (SSLSocket) server.accept()) {
                    s.startHandshake();
                }
                catch(Exception e) {
                    // The client's verdict is what the test reads.
                }
            });
            accept.start();
            try(SSLSocket client = (SSLSocket) clientContext.getSocketFactory().createSocket("localhost", server.getLocalPort())) {
                client.startHandshake();
            }
            finally {
                // Joined in finally so the server thread ends before the server socket closes,
                // whether or not the client handshake threw.
                accept.join();
            }
        }
    }

    @Test
    public void hostnameMatcherRules() throws Exception
    {
        // Case is ignored, and leaf also matches the loopback address 127.0.0.1.
        assertTrue(CertificateHostnameMatcher.matchesHost("LOCALHOST", leaf));
        assertTrue(CertificateHostnameMatcher.matchesHost("127.0.0.1", leaf));
        // A wildcard covers exactly one label: a.example.org matches *.example.org, while
        // b.a.example.org and the bare example.org do not.
        assertTrue(CertificateHostnameMatcher.matchesHost("a.Example.org", other));
        assertFalse(CertificateHostnameMatcher.matchesHost("b.a.example.org", other));
        assertFalse(CertificateHostnameMatcher.matchesHost("example.org", other));
        // CN is compared only without a DNS subjectAltName.
        assertFalse(CertificateHostnameMatcher.matchesHost("other.test", other));
        // ca.test matches through its CN, which by the rule above means ca carries no DNS
        // subjectAltName.
        assertTrue(CertificateHostnameMatcher.matchesHost("ca.test", ca));
    }
}
