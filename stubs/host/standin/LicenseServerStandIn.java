/*
 * Stand-in for the licence server (not the real one): an HTTP server on loopback that answers every
 * licence request with the refusal code -2. start points valrebex.license.url at it.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class LicenseServerStandIn {
    public static final String REFUSED = "-2";
    public final HttpServer server;
    public int requests = 0;

    public LicenseServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/license", exchange -> {
            exchange.getRequestBody().readAllBytes();
            requests++;
            byte[] body = (REFUSED + "\n").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("valrebex.license.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/license");
    }

    public void stop() {
        System.clearProperty("valrebex.license.url");
        server.stop(0);
    }
}
