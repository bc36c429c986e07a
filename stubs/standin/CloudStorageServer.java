package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the cloud storage server that the login names (tag 6387): an object store on this
 * machine that keeps what the app uploads and hands it back. A PUT stores the body under the
 * request's path once its Content-Md5 header matches the body (400 otherwise), a GET returns the
 * stored object (404 when there is none), a DELETE removes it (204). Every request must carry the
 * signed query (Signature, Expires, AWSAccessKeyId) that the app builds, or it is refused (403).
 * Run it with {@code java standin.CloudStorageServer [port]}; it prints its base URL, which the
 * login's 6387 carries.
 */
public class CloudStorageServer {
    private final HttpServer server;
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    public CloudStorageServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL the login hands the app. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** The stored objects by path. */
    public Map<String, byte[]> objects() {
        return objects;
    }

    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            if (query == null || !query.contains("Signature=") || !query.contains("Expires=") || !query.contains("AWSAccessKeyId=")) {
                answer(exchange, 403, null);
                return;
            }
            String method = exchange.getRequestMethod();
            if ("PUT".equals(method)) {
                byte[] body = readAll(exchange.getRequestBody());
                String md5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body));
                if (!md5.equals(exchange.getRequestHeaders().getFirst("Content-Md5"))) {
                    answer(exchange, 400, null);
                    return;
                }
                objects.put(path, body);
                answer(exchange, 200, null);
            } else if ("GET".equals(method)) {
                byte[] body = objects.get(path);
                answer(exchange, body == null ? 404 : 200, body);
            } else if ("DELETE".equals(method)) {
                objects.remove(path);
                answer(exchange, 204, null);
            } else {
                answer(exchange, 405, null);
            }
        } catch (NoSuchAlgorithmException e) {
            answer(exchange, 500, null);
        }
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        CloudStorageServer server = new CloudStorageServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("cloud storage stand-in at " + server.url());
    }
}
