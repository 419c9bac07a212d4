// Stand-in for the speed-test download server (http://speedcheck.example/speedcheck/) that
// fragments.SpeedTestFragment downloads from with jspeedtest; the base address is the setting
// Constants.SPEED_TEST_BASE_URL (e.g. http://127.0.0.1:8092/speedcheck/ for this server).
// The real server can't be had; this one serves /speedcheck/Nmb.zip for N = 1, 2, 5, 10, 15, 20
// as N x 1024 x 1024 zero bytes, status 200 "OK" with a Content-Length; other paths get 404.
// It accepts the absolute-form request line jspeedtest sends (GET http://host:port/speedcheck/1mb.zip).
// Start: java -cp target/classes servers.SpeedTestServer [port]   or   java stubs/servers/SpeedTestServer.java [port]
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SpeedTestServer {

    public static final int DEFAULT_PORT = 8092;

    /** File names served so far, oldest first (stand-in only: lets a run see which files a test fetched). */
    public static final List<String> SERVED = Collections.synchronizedList(new ArrayList<String>());

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("SpeedTestServer on http://127.0.0.1:" + server.getAddress().getPort() + "/speedcheck/");
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port); stop it with stop(0). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/speedcheck/", SpeedTestServer::download);
        server.start();
        return server;
    }

    static void download(HttpExchange exchange) throws IOException {
        // getRequestURI() keeps the absolute form; its path is the same either way
        String name = exchange.getRequestURI().getPath().substring("/speedcheck/".length());
        if (!name.matches("(1|2|5|10|15|20)mb\\.zip")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        long length = Long.parseLong(name.substring(0, name.indexOf('m'))) * 1024 * 1024;
        System.out.println(exchange.getRequestMethod() + " " + name + " -> " + length + " bytes");
        SERVED.add(name);
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(200, length);
        OutputStream out = exchange.getResponseBody();
        byte[] zeros = new byte[64 * 1024];
        for (long sent = 0; sent < length; sent += zeros.length) {
            out.write(zeros, 0, (int) Math.min(zeros.length, length - sent));
        }
        out.close();
    }
}
