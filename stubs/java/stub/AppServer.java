/*
 * Each request under the base path is handled and then closed, even when handling throws. The
 * database query picks the zip with the latest modification time and answers 404 when the folder
 * has none. Any other name that is empty, contains .. or is not a plain file also gets 404.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the app's data server, on 127.0.0.1. Under the base path of the hsk.server address
 * (http://127.0.0.1:8084/apphsk/ by default) it answers index.php?task=view with
 * {"name": version, "data": url} for the newest database zip in its folder (version = the zip's
 * name without .zip), and serves the files of that folder (the zips, audio/, images/).
 * Run: mvn -q compile exec:java -Dexec.mainClass=stub.AppServer
 */
public class AppServer {
    public static final File ROOT = new File("stubs/www/apphsk");

    public static HttpServer start(String baseUrl, File root) throws IOException {
        URI base = URI.create(baseUrl);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", base.getPort()), 0);
        server.createContext(base.getPath(), exchange -> {
            try {
                handle(exchange, baseUrl, base.getPath(), root);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, String baseUrl, String basePath, File root) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(basePath.length());
        if (name.equals("index.php") && "task=view".equals(exchange.getRequestURI().getQuery())) {
            File newest = null;
            File[] files = root.listFiles((dir, n) -> n.endsWith(".zip"));
            for (File f : files == null ? new File[0] : files) {
                if (newest == null || f.lastModified() > newest.lastModified()) {
                    newest = f;
                }
            }
            if (newest == null) {
                send(exchange, 404, "text/plain", "no database".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String version = newest.getName().substring(0, newest.getName().length() - 4);
            String json = "{\"name\": \"" + version + "\", \"data\": \"" + baseUrl + newest.getName() + "\"}";
            send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = new File(root, name);
        if (name.isEmpty() || name.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        String baseUrl = System.getProperty("hsk.server", "http://127.0.0.1:8084/apphsk/");
        start(baseUrl, ROOT);
        System.out.println("Stand-in server on " + baseUrl + ", serving " + ROOT);
    }
}
