/*
 * serve binds a server socket to loopback on listenPort and returns, leaving a listener thread
 * that accepts clients. Each client gets a link thread that opens a TLS socket to host:port with
 * the configured SNI, then copies in both directions, with a second thread carrying server to
 * client. Open sockets are tracked so stop can close the listener and every link; closing the
 * listener ends the accept loop through its IOException.
 */
package quadebex.hu.blint.ssldroid;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A local tunnel: accepts plain connections on a port of this device and carries each over its
 * own TLS link to the server, which is sent the given SNI. The server's certificate is not checked
 * here; the OpenVPN session inside the link checks it.
 */
public class TcpProxy {
    private final String tunnelName;
    private final int listenPort;
    private final String host;
    private final int port;
    private final String sni;
    /**
     * A CopyOnWriteArrayList, so stop can iterate it while close removes entries from other
     * threads.
     */
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private ServerSocket listener;

    public TcpProxy(String tunnelName, int listenPort, String host, int port, String keyFile, String keyPass,
                    String sni, Context context) {
        this.tunnelName = tunnelName;
        this.listenPort = listenPort;
        this.host = host;
        this.port = port;
        this.sni = sni;
    }

    /** Starts listening and returns; connections are served on threads of their own. */
    public void serve() throws IOException {
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        // Bound to loopback only, so other devices cannot reach the tunnel; SO_REUSEADDR is set
        // before bind so a restart can take a port still in TIME_WAIT.
        listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), listenPort));
        final ServerSocket accepting = listener;
        new Thread(() -> {
            try {
                while (true) {
                    Socket client = accepting.accept();
                    // Listed before its link thread starts, so stop can close a client whose TLS
                    // link is still being set up.
                    sockets.add(client);
                    new Thread(() -> link(client), tunnelName + " link").start();
                }
            } catch (IOException e) {
                // accept throws once stop closes the listener, which is how this loop ends.
                Log.i(tunnelName, "Stopped listening on " + listenPort);
            }
        }, tunnelName + " listener").start();
    }

    private void link(Socket client) {
        try {
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            SSLSocket server = (SSLSocket) tls.getSocketFactory().createSocket(host, port);
            sockets.add(server);
            SSLParameters parameters = server.getSSLParameters();
            // SNIHostName throws IllegalArgumentException for a name that is not a valid host
            // name.
            parameters.setServerNames(Collections.singletonList(new SNIHostName(sni)));
            server.setSSLParameters(parameters);
            server.startHandshake();
            // Whichever direction ends first closes both sockets, which makes the other copy end
            // too.
            new Thread(() -> relay(server, client), tunnelName + " down").start();
            relay(client, server);
        } catch (IOException | GeneralSecurityException e) {
            Log.w(tunnelName, "Link to " + host + ":" + port + " failed", e);
            close(client);
        }
    }

    /** Copies from one socket to the other until either closes, then closes both. */
    private void relay(Socket from, Socket to) {
        byte[] buffer = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            // read returns -1 at end of stream; each chunk of up to 16 KiB is flushed at once so
            // small packets are not held back.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            Log.i(tunnelName, "Relay ended: " + e);
        }
        close(from);
        close(to);
    }

    private void close(Socket socket) {
        sockets.remove(socket);
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /** Closes the listener and every link. */
    public void stop() {
        try {
            if (listener != null) {
                listener.close();
            }
        } catch (IOException ignored) {
        }
        // Iterates a snapshot, so removals made by close during the loop do not disturb it.
        for (Socket socket : sockets) {
            close(socket);
        }
    }
}
