package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the RalbeRo site, a game's server that is not rebuilt here: an HTTP server on
 * 127.0.0.1 with a free port. It serves the files put under their paths (/android.json and the APK
 * that it names) and keeps the body of every POST to /client-error.
 */
public final class Site implements AutoCloseable {
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public Site() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = null;
            if ("POST".equals(ex.getRequestMethod()) && "/client-error".equals(path)) {
                reports.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } else {
                body = files.get(path);
            }
            ex.sendResponseHeaders(body != null ? 200 : "/client-error".equals(path) ? 204 : 404,
                    body != null ? body.length : -1);
            if (body != null) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
            ex.close();
        });
        server.start();
    }

    /** The site's address, as the url extra takes it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
