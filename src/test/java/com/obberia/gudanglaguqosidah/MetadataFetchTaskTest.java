/*
 * Runs MetadataFetchTask against a JDK HttpServer on a loopback port and records what its callback
 * gets: the parsed StreamInfo, or an error code with the URL. Each stream's status page is served
 * at 7.html under the base the test passes, with or without a trailing slash. Fetching blocks on
 * the task, then runs the main looper so the callback fires before the asserts.
 */
package com.obberia.gudanglaguqosidah;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MetadataFetchTaskTest {

    private HttpServer server;
    private String base;
    private final List<String> errors = new ArrayList<String>();
    private StreamInfo loaded;

    @Before
    public void startServer() throws IOException {
        // Port 0 asks the system for a free port; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The comma fields fill, in order, currentListeners 3, status 1, peakListeners 7,
        // maxListeners 100, uniqueListeners 5 and bitrate 128; the rest, commas and all, is the
        // song title.
        serve("/live/7.html", "<html><head><title>status</title></head><body>3,1,7,100,5,128,Artist - Song, Live</body></html>");
        serve("/plain/7.html", "<html><body>no status here</body></html>");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void serve(String path, final String page) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = page.getBytes("UTF-8");
                // Sends a fixed Content-Length before the body; closing the exchange ends the
                // reply.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
    }

    private void fetch(String url) throws Exception {
        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.LoadCallback() {
            @Override
            public void onLoaded(StreamInfo info) {
                loaded = info;
            }

            @Override
            public void onError(String message, int code) {
                errors.add(code + " " + message);
            }
        });
        task.execute(url);
        // Waits for the background work, then idles the main looper so the callback posted there
        // runs.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheStatusLineOfTheStreamsPage() throws Exception {
        fetch(base + "/live");
        assertEquals(0, errors.size());
        assertEquals(3, loaded.currentListeners);
        assertEquals(1, loaded.status);
        assertEquals(7, loaded.peakListeners);
        assertEquals(100, loaded.maxListeners);
        assertEquals(5, loaded.uniqueListeners);
        assertEquals(128, loaded.bitrate);
        assertEquals("Artist - Song, Live", loaded.getSongTitle());
    }

    @Test
    public void reportsAPageThatIsNoStatusOrAServerThatIsDown() throws Exception {
        fetch(base + "/plain/");
        // Errors pile up over the fetches, so each case reads the next index; a page without the
        // status line gives -1, and the task still loads the shared empty StreamInfo.
        assertEquals("-1 " + base + "/plain/", errors.get(0));
        assertSame(StreamInfo.empty(), loaded);

        // A path with no context gets the server's 404 and error -3.
        fetch(base + "/none");
        assertEquals("-3 " + base + "/none", errors.get(1));

        // Nulled so stopServer does not stop it a second time; the refused connection that follows
        // gives -2.
        server.stop(0);
        server = null;
        fetch(base + "/live");
        assertEquals("-2 " + base + "/live", errors.get(2));
        assertSame(StreamInfo.empty(), loaded);
    }
}
