/*
 * Runs ShoutcastInfoTask against a local HTTP server that serves only /7.html, with a body and
 * status that each call of ask sets. The stream URI given to the task points at /live on the same
 * server, so the task must fetch that page from the stream's host. The listener's calls are
 * recorded in order as strings, and the tests compare the whole list: the parsed figures, or an
 * error code with the stream URI passed back and then a null result.
 */
package com.obrovio.cliff2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShoutcastInfoTaskTest {
    private HttpServer server;
    private String page;
    private int status;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which ask reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The handler reads the page and status fields that ask sets before execute, so each
            // call of ask controls the next response.
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** What the listener heard, in order: "error uri code" and "result ...". */
    private List<String> ask(String page, int status) {
        this.page = page;
        this.status = status;
        List<String> heard = new ArrayList<>();
        String stream = "http://localhost:" + server.getAddress().getPort() + "/live";
        new ShoutcastInfoTask(new ShoutcastInfoTask.ResultListener() {
            @Override
            public void onResult(ListenerStats stats) {
                heard.add(stats == null ? "result null" : "result " + stats.currentListeners + " " + stats.online + " " + stats.peakListeners + " "
                        + stats.maxListeners + " " + stats.uniqueListeners + " " + stats.bitrate + " " + stats.getSongTitle());
            }

            @Override
            public void onError(String html, int code) {
                // The first argument is compared with the stream URI instead of printed, so the
                // line reads "error true" when the task passes the stream URI back.
                heard.add("error " + html.equals(stream) + " " + code);
            }
        }).execute(stream);
        // Waits for a result line to come last, because an error is followed by a null result;
        // await idles the loopers so that listener calls posted to the main thread run.
        assertTrue(ServiceHost.await(() -> !heard.isEmpty() && heard.get(heard.size() - 1).startsWith("result"), 5000));
        return heard;
    }

    @Test
    public void statisticsPageGivesTheFigures() {
        // Example: the fields 12,1,30,100,9,128 become current 12, online 1, peak 30, max 100,
        // unique 9 and bitrate 128, and the rest, its comma included, is the song title.
        List<String> heard = ask("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,30,100,9,128,Artist - Song, live</body></html>", 200);
        assertEquals("[result 12 1 30 100 9 128 Artist - Song, live]", heard.toString());
    }

    @Test
    public void otherPageOrErrorStatusIsAFailureWithTheStreamUri() {
        // A 200 page without figures gives code -3, and a 404 gives -1.
        assertEquals("[error true -3, result null]", ask("<html><body>Server status page</body></html>", 200).toString());
        assertEquals("[error true -1, result null]", ask("<html><body>Not found</body></html>", 404).toString());
    }
}
