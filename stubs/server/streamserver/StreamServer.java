package streamserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's live stream servers, which can't be had here. On localhost:8765 it
 * serves:
 * - /stream: an endless audio/wav stream, the folder's tone.wav in a loop, sent in real time;
 * - /stream/7.html: its SHOUTcast status page, one line "current listeners, stream status
 *   (1 = up), peak listeners, max listeners, unique listeners, bitrate (kbps), song title",
 *   computed from the listeners it has and has had and from the sound it loops;
 * - /NAME: the file NAME of its folder (mp3, wav, m3u, ...), 404 when there is none;
 * - /stop?TOKEN: stop()'s own request, honoured only with the token of the JVM that started it.
 * Run it with `java stubs/server/streamserver/StreamServer.java [folder]` from the project folder.
 */
public final class StreamServer {

    public static final int PORT = 8765;
    /** Configured listener limit, shown as max listeners. */
    static final int MAX_LISTENERS = 32;
    static final String DEFAULT_FOLDER = "stubs/server/files";
    static final String LOOP_FILE = "tone.wav";
    /**
     * System property holding the token of the server this JVM runs. Robolectric loads this class
     * once per sandbox, so a static field would not tell one copy of the class about another.
     */
    static final String TOKEN_PROPERTY = "streamserver.token";

    private final HttpServer httpServer;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File folder;
    private final byte[] wavHeader;
    private final byte[] samples;
    private final int byteRate;
    private final String songTitle;
    private final String token;
    private int listeners;
    private int peakListeners;
    private final Set<String> clients = new HashSet<>();

    public static void main(String[] args) {
        start(new File(args.length > 0 ? args[0] : DEFAULT_FOLDER));
    }

    /** Starts the server on the project's files folder (tests run in the project folder). */
    public static void start() {
        start(new File(DEFAULT_FOLDER));
    }

    /**
     * Starts the server unless it runs in this JVM already. When another process's copy holds the
     * port, that copy serves the same folder, so nothing is started.
     */
    public static synchronized void start(File folder) {
        if (System.getProperty(TOKEN_PROPERTY) != null) {
            return;
        }
        try {
            String token = UUID.randomUUID().toString();
            new StreamServer(folder, token);
            System.setProperty(TOKEN_PROPERTY, token);
        } catch (BindException e) {
            System.out.println("StreamServer: port " + PORT + " is in use, its server is used");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Stops the server this JVM runs, so that its URLs can't be reached ("server down"). It asks
     * the server with this JVM's token, which another process's copy does not know, and returns
     * when the server has closed its port.
     */
    public static synchronized void stop() {
        String token = System.getProperty(TOKEN_PROPERTY);
        if (token != null) {
            System.clearProperty(TOKEN_PROPERTY);
            try (InputStream in = new URL("http://localhost:" + PORT + "/stop?" + token).openStream()) {
                while (in.read() != -1) {
                    // The connection ends when the server has stopped
                }
            } catch (IOException e) {
                // Closed while stopping
            }
        }
    }

    private StreamServer(File folder, String token) throws IOException {
        this.folder = folder;
        this.token = token;
        byte[] wav = Files.readAllBytes(new File(folder, LOOP_FILE).toPath());
        // A plain 44-byte header: byte rate at 28, the data chunk from 36
        byteRate = littleEndianInt(wav, 28);
        samples = Arrays.copyOfRange(wav, 44, 44 + littleEndianInt(wav, 40));
        wavHeader = Arrays.copyOf(wav, 44);
        // Sizes that never run out, as the stream has no end
        setLittleEndianInt(wavHeader, 4, 0x7fffffff);
        setLittleEndianInt(wavHeader, 40, 0x7fffffff - 36);
        songTitle = LOOP_FILE.substring(0, LOOP_FILE.lastIndexOf('.'));
        httpServer = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        httpServer.createContext("/", this::handle);
        httpServer.setExecutor(executor);
        httpServer.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/stop") && token.equals(exchange.getRequestURI().getQuery())) {
                // The answer stays open until stop has closed the port and then every connection
                exchange.sendResponseHeaders(200, 0);
                httpServer.stop(0);
                executor.shutdownNow();
            } else if (path.equals("/stream/7.html")) {
                String line;
                synchronized (this) {
                    // The stream status is always 1 here, unlike a SHOUTcast server, which shows 0
                    // while no source feeds the stream.
                    line = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + clients.size()
                            + "," + (byteRate * 8 / 1000) + "," + songTitle;
                }
                send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(folder, path.substring(1));
                if (path.length() > 1 && !path.contains("..") && file.isFile()) {
                    send(exchange, 200, mimeType(file.getName()), Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** Sends the loop a quarter of a second at a time, in real time, until the listener leaves. */
    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wavHeader);
            int chunk = byteRate / 4;
            for (int offset = 0; ; offset = (offset + chunk) % samples.length) {
                int count = Math.min(chunk, samples.length - offset);
                out.write(samples, offset, count);
                out.flush();
                Thread.sleep(count * 1000L / byteRate);
            }
        } catch (IOException | InterruptedException e) {
            // The listener has gone, or the server stops
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String mimeType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", mimeType);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String mimeType(String name) {
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".wav")) {
            return "audio/wav";
        } else if (name.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        } else if (name.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    private static int littleEndianInt(byte[] bytes, int at) {
        return (bytes[at] & 0xff) | (bytes[at + 1] & 0xff) << 8 | (bytes[at + 2] & 0xff) << 16 | (bytes[at + 3] & 0xff) << 24;
    }

    private static void setLittleEndianInt(byte[] bytes, int at, int value) {
        for (int i = 0; i < 4; i++) {
            bytes[at + i] = (byte) (value >> (8 * i));
        }
    }
}
