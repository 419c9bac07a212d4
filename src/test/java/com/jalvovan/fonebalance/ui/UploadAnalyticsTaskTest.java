/*
 * Runs UploadAnalyticsTask against local servers and checks what it sends and records. It POSTs
 * the body as text/plain, and logs one Firebase event for the outcome and one for the response
 * code. It stores its Date's time under `last_analytics_data_uploaded_time` only when the server
 * answers 200. The first test uses the JDK HttpServer with a status the handler reads from a
 * shared array. The second writes a raw status line with no reason phrase.
 */
package com.jalvovan.fonebalance.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalvovan.fonebalance.utils.PreferenceUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UploadAnalyticsTaskTest {

    @Test
    public void postsTheBodyAndStoresTheTimeOnlyOn200() throws Exception {
        // A one-element array lets the handler lambda see the status the test switches to 200
        // later.
        final int[] status = {500};
        final List<String> bodies = new ArrayList<>();
        // Port 0 lets the OS choose a free port, which is read back to build the endpoint URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/analytics", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Drains the whole request body before answering, so the recorded text is complete.
            for (int b; (b = in.read()) != -1; ) body.write(b);
            bodies.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " " + body.toString("UTF-8"));
            // A response length of -1 tells HttpServer the response has no body.
            exchange.sendResponseHeaders(status[0], -1);
            exchange.close();
        });
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        URL endpoint = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/analytics");
        try {
            FirebaseAnalytics.clearLoggedEvents();
            // `get` blocks the test up to 10 s until the task has finished and logged its events.
            new UploadAnalyticsTask(new Date(1000L), endpoint, "launches=3", context).execute().get(10, TimeUnit.SECONDS);
            // After the 500 response the stored time is still missing, so the default -1 comes
            // back.
            assertEquals(-1L, PreferenceUtils.getLong(context, "last_analytics_data_uploaded_time", -1L));
            assertEquals(Arrays.asList("analytics_logging_server_error", "server_resp_code_500"), eventNames());

            status[0] = 200;
            FirebaseAnalytics.clearLoggedEvents();
            new UploadAnalyticsTask(new Date(2000L), endpoint, "launches=4", context).execute().get(10, TimeUnit.SECONDS);
            // Only the 200 response stores the task's Date, 2000 ms.
            assertEquals(2000L, PreferenceUtils.getLong(context, "last_analytics_data_uploaded_time", -1L));
            assertEquals(Arrays.asList("analytics_logging_success", "server_resp_code_200"), eventNames());
            // Both requests reached the server, whatever the status, with method, content type and
            // body recorded in order.
            assertEquals(Arrays.asList("POST text/plain launches=3", "POST text/plain launches=4"), bodies);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aStatusLineWithoutReasonPhraseIsAServerError() throws Exception {
        // Bound to loopback on a free port, with a backlog of one for the task's single
        // connection.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                // Skips request headers up to the blank line that ends them.
                while (!in.readLine().isEmpty()) { }
                // Reads the 10-character body so the request is fully consumed before the reply is
                // written.
                in.read(new char[10]); // the body "launches=3"
                // The status line carries a code but no reason phrase. The task must still log it
                // as a server error with code 503.
                socket.getOutputStream().write("HTTP/1.1 503\r\nContent-Length: 0\r\n\r\n".getBytes("UTF-8"));
            } catch (Exception ignored) {
            }
        }).start();
        Context context = RuntimeEnvironment.getApplication();
        try {
            FirebaseAnalytics.clearLoggedEvents();
            URL endpoint = new URL("http://127.0.0.1:" + server.getLocalPort() + "/analytics");
            new UploadAnalyticsTask(new Date(1000L), endpoint, "launches=3", context).execute().get(10, TimeUnit.SECONDS);
            assertEquals(Arrays.asList("analytics_logging_server_error", "server_resp_code_503"), eventNames());
        } finally {
            server.close();
        }
    }

    /**
     * Event names in the order they were logged, so the tests can compare sequences exactly.
     */
    private static List<String> eventNames() {
        List<String> names = new ArrayList<>();
        for (FirebaseAnalytics.LoggedEvent e : FirebaseAnalytics.getLoggedEvents()) names.add(e.name);
        return names;
    }
}
