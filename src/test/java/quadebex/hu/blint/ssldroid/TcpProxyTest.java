/*
 * Robolectric test that TcpProxy takes plain TCP on a local port and carries it to a TLS server,
 * sending the configured SNI host name. A loopback TLS server with a freshly generated self-signed
 * RSA key accepts one connection on a background task. It reads four bytes, answers "pong" and
 * completes a future with the bytes and the SNI it saw. A plain client writes "ping" through the
 * proxy and must read "pong", and the future must yield "ping vpn.example.com". Conscrypt is off,
 * so the JDK's own TLS provider supplies the session that the server side casts to
 * ExtendedSSLSession.
 */
package quadebex.hu.blint.ssldroid;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TcpProxyTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A TLS server on this machine that answers "pong" to "ping" and reports the SNI it was sent. */
    private SSLServerSocket tlsServer() throws Exception {
        // keytool from the running JDK writes a PKCS12 store into the per-test temporary folder; a
        // one-day validity is enough for one run.
        File keys = new File(folder.getRoot(), "server.p12");
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "RSA", "-alias", "server", "-dname", "CN=server", "-validity", "1",
                "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "secret").inheritIO().start();
        // A non-zero exit means no key store was written, so the test fails here rather than at
        // load.
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source make SSLContext use the platform defaults.
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 takes any free port, and a backlog of 1 covers the single proxied connection;
        // binding to loopback keeps the server off other interfaces.
        return (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    @Test
    public void carriesBytesBothWaysToATlsServerThatSeesTheSni() throws Exception {
        SSLServerSocket server = tlsServer();
        // Runs on the common pool so that accept can block while the test drives the client.
        CompletableFuture<String> sni = CompletableFuture.supplyAsync(() -> {
            try (SSLSocket link = (SSLSocket) server.accept()) {
                byte[] ping = new byte[4];
                // readFully waits for all four bytes, so a delivery split across reads still gives
                // "ping".
                new DataInputStream(link.getInputStream()).readFully(ping);
                link.getOutputStream().write("pong".getBytes(StandardCharsets.US_ASCII));
                // Takes the first requested server name. If no SNI arrived, the list is empty and
                // get(0) throws, which makes sni.get() fail.
                return new String(ping, StandardCharsets.US_ASCII) + " "
                        + ((SNIHostName) ((ExtendedSSLSession) link.getSession()).getRequestedServerNames().get(0)).getAsciiName();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        int listenPort;
        // Finds a free port by binding port 0 and closing it again, because TcpProxy is given a
        // fixed listen port.
        try (ServerSocket free = new ServerSocket(0)) {
            listenPort = free.getLocalPort();
        }
        // Points the proxy at the TLS server's actual port with vpn.example.com as the name that
        // the server must receive as SNI.
        TcpProxy proxy = new TcpProxy("test", listenPort, "127.0.0.1", server.getLocalPort(), "", "",
                "vpn.example.com", RuntimeEnvironment.getApplication());
        // The client connects right after serve() returns, so the test relies on the listen port
        // being bound by then.
        proxy.serve();
        try (Socket client = new Socket(InetAddress.getLoopbackAddress(), listenPort)) {
            client.getOutputStream().write("ping".getBytes(StandardCharsets.US_ASCII));
            byte[] pong = new byte[4];
            new DataInputStream(client.getInputStream()).readFully(pong);
            assertEquals("pong", new String(pong, StandardCharsets.US_ASCII));
            // sni.get() waits for the server task and rethrows any failure from it wrapped in an
            // ExecutionException.
            assertEquals("ping vpn.example.com", sni.get());
        } finally {
            // Stops the proxy and closes the TLS server even when an assertion fails.
            proxy.stop();
            server.close();
        }
    }
}
