// Stand-in for the OTP (one-time code by SMS) web service that tasks.OtpSendTask and
// tasks.OtpVerifyTask call at Constants.OTP_SERVICE_URL (default http://127.0.0.1:8090/otp/).
// The real service can't be had; this one sends no SMS: it prints each code to stdout (its log),
// and codeFor(verificationId) gives it to tests. Replies are the JSON fields the app reads.
//   POST /otp/send    countryCode, mobileNumber  -> responseCode, verificationId, timeout, mobileNumber
//                                                   (or errorMessage INVALID_MOBILE_NUMBERFORMAT /
//                                                   REQUEST_ALREADY_EXISTS while a code is pending)
//   POST /otp/verify  verificationId, otp        -> responseCode, verificationStatus
// Start: java -cp target/classes servers.OtpServer [port]   or   java stubs/servers/OtpServer.java [port]
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OtpServer {

    public static final int DEFAULT_PORT = 8090;
    /** Seconds a code stays valid. */
    public static final int TIMEOUT_SECONDS = 120;

    private static final SecureRandom random = new SecureRandom();
    /** Pending verifications by verificationId: {countryCode+mobileNumber, code, expiry millis}. */
    private static final Map<String, String[]> pending = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("OtpServer on http://127.0.0.1:" + server.getAddress().getPort() + "/otp/");
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port); stop it with stop(0). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/otp/send", exchange -> reply(exchange, send(form(exchange))));
        server.createContext("/otp/verify", exchange -> reply(exchange, verify(form(exchange))));
        server.start();
        return server;
    }

    /** The code issued for a pending verificationId, or null (stand-in only, for tests). */
    public static String codeFor(String verificationId) {
        String[] entry = pending.get(verificationId);
        return entry == null ? null : entry[1];
    }

    static synchronized String send(Map<String, String> form) {
        String country = form.getOrDefault("countryCode", ""), number = form.getOrDefault("mobileNumber", "");
        // Valid: a 1-3 digit calling code and 7-15 digits; for India (91) 10 digits starting 6-9.
        if (!country.matches("[1-9][0-9]{0,2}") || !number.matches("[0-9]{7,15}")
                || (country.equals("91") && !number.matches("[6-9][0-9]{9}"))) {
            return "{\"responseCode\":\"400\",\"errorMessage\":\"INVALID_MOBILE_NUMBERFORMAT\"}";
        }
        for (Map.Entry<String, String[]> e : pending.entrySet()) {
            if (e.getValue()[0].equals(country + number)) {
                if (Long.parseLong(e.getValue()[2]) > System.currentTimeMillis()) {
                    return "{\"responseCode\":\"409\",\"errorMessage\":\"REQUEST_ALREADY_EXISTS\",\"verificationId\":\""
                            + e.getKey() + "\",\"timeout\":\"" + TIMEOUT_SECONDS + "\",\"mobileNumber\":\"" + number + "\"}";
                }
                pending.remove(e.getKey());
            }
        }
        String id = UUID.randomUUID().toString();
        String code = String.valueOf(1000 + random.nextInt(9000));
        pending.put(id, new String[]{country + number,
                code, String.valueOf(System.currentTimeMillis() + TIMEOUT_SECONDS * 1000L)});
        System.out.println("OTP for +" + country + " " + number + ": " + code + " (verificationId " + id + ")");
        return "{\"responseCode\":\"200\",\"verificationId\":\"" + id + "\",\"timeout\":\"" + TIMEOUT_SECONDS
                + "\",\"mobileNumber\":\"" + number + "\"}";
    }

    static synchronized String verify(Map<String, String> form) {
        String id = form.getOrDefault("verificationId", "");
        String[] entry = pending.get(id);
        if (entry == null || Long.parseLong(entry[2]) <= System.currentTimeMillis()) {
            pending.remove(id);
            return "{\"responseCode\":\"400\",\"verificationStatus\":\"VERIFICATION_FAILED\"}";
        }
        if (!entry[1].equals(form.get("otp"))) {
            return "{\"responseCode\":\"400\",\"verificationStatus\":\"WRONG_OTP_PROVIDED\"}";
        }
        pending.remove(id);
        return "{\"responseCode\":\"200\",\"verificationStatus\":\"VERIFICATION_COMPLETED\"}";
    }

    /** The url-encoded form in the request body. */
    static Map<String, String> form(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[1024];
        for (int read; (read = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, read);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    /** Sends json with the HTTP status of its responseCode. */
    static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(Integer.parseInt(json.replaceAll(".*\"responseCode\":\"([0-9]+)\".*", "$1")), bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
