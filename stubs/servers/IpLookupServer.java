// Stand-in for the IP-geolocation service (ip-api.com style) that receivers.WifiReceiver's
// IspLookupTask POSTs to at Constants.IP_LOOKUP_URL (default http://127.0.0.1:8091/json).
// The real service can't be had; this one answers from a small table it holds, keyed by the
// caller's address (or by /json/<address>), with a default row for any other address:
//   POST or GET /json  ->  {"status","isp","city","regionName","country","lat","lon","query"}
// Start: java -cp target/classes servers.IpLookupServer [port]   or   java stubs/servers/IpLookupServer.java [port]
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class IpLookupServer {

    public static final int DEFAULT_PORT = 8091;

    /** address -> {isp, city, regionName, country, lat, lon}; "default" for any other address. */
    static final Map<String, String[]> TABLE = new HashMap<>();
    static {
        TABLE.put("127.0.0.1", new String[]{"Loopback Broadband", "Bengaluru", "Karnataka", "India", "12.9716", "77.5946"});
        TABLE.put("10.0.2.2", new String[]{"Emulator Host Net", "Mumbai", "Maharashtra", "India", "19.0760", "72.8777"});
        TABLE.put("default", new String[]{"Stand-in ISP", "New Delhi", "National Capital Territory of Delhi", "India", "28.6139", "77.2090"});
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("IpLookupServer on http://127.0.0.1:" + server.getAddress().getPort() + "/json");
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port); stop it with stop(0). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/json", IpLookupServer::lookup);
        server.start();
        return server;
    }

    static void lookup(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        while (in.read() != -1) {
            // the app's POST has an empty body; read it all before replying
        }
        String path = exchange.getRequestURI().getPath();
        String address = path.startsWith("/json/") ? path.substring(6).replaceAll("[^0-9A-Fa-f.:]", "")
                : exchange.getRemoteAddress().getAddress().getHostAddress();
        // Loopback and private addresses get a table row and status success here, whereas
        // ip-api.com answers them with status fail and a message such as private range or reserved
        // range.
        String[] row = TABLE.containsKey(address) ? TABLE.get(address) : TABLE.get("default");
        String json = String.format(Locale.US, "{\"status\":\"success\",\"isp\":\"%s\",\"city\":\"%s\",\"regionName\":\"%s\","
                + "\"country\":\"%s\",\"lat\":%s,\"lon\":%s,\"query\":\"%s\"}", row[0], row[1], row[2], row[3], row[4], row[5], address);
        System.out.println("lookup " + address + " -> " + row[0] + ", " + row[1]);
        byte[] bytes = json.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
