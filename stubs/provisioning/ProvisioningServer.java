// Stand-in for the VPN provider's provisioning server (its real one can't be had here): serves
// the server list held in a JSON file on http://127.0.0.1:<port>/servers, the address that the
// app's provisioning_url setting names. Run it with: java ProvisioningServer.java servers.json [port]
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class ProvisioningServer {
    public static void main(String[] args) throws Exception {
        Path list = Path.of(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/servers", exchange -> {
            byte[] reply = Files.readAllBytes(list);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        System.out.println("Serving " + list + " on http://127.0.0.1:" + port + "/servers");
    }
}
