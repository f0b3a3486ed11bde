package downloadhost;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the download host that serves the launcher's update.json, not that host: it serves
 * the files of a folder over plain HTTP on 127.0.0.1 and routes the app's https://downloads.example/
 * requests to it, so UpdateChecker runs unchanged. The route is a URL stream handler set once per
 * JVM; it reads the port of the server started last from a system property.
 */
public final class DownloadHost {
    public static final String HOST = "downloads.example";
    private static final String PORT_PROPERTY = "downloadhost.port";

    private final HttpServer server;

    private DownloadHost(HttpServer server) {
        this.server = server;
    }

    /** Serves {@code folder} at https://downloads.example/ until {@link #stop()}. */
    public static DownloadHost start(Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(folder) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty(PORT_PROPERTY, String.valueOf(server.getAddress().getPort()));
        // The factory can be set once per JVM, and test classes load again in each sandbox, so a
        // system property (not a static field) records that it is set.
        if (System.getProperty(PORT_PROPERTY + ".routed") == null) {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Route() : null);
            System.setProperty(PORT_PROPERTY + ".routed", "true");
        }
        return new DownloadHost(server);
    }

    public void stop() {
        server.stop(0);
    }

    /** Sends https://downloads.example/... to the local server; no other https host is reached. */
    private static final class Route extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            if (!HOST.equals(url.getHost())) {
                throw new IOException("no route to " + url.getHost());
            }
            return new URL("http", "127.0.0.1", Integer.getInteger(PORT_PROPERTY), url.getFile())
                    .openConnection();
        }
    }
}
