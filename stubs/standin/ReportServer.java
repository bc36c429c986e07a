/*
 * Stand-in for the error report server (the address the crash report's upload posts to), which
 * can't be had here. It listens on this machine for the uploader's multipart form post, keeps each
 * file part of it under its file name in the given folder and answers 200; a post that carries no
 * file is answered 400. The app's setting REPORT_URL (AppPreferences.setReportUrl) points the
 * uploader at url().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public final class ReportServer implements Closeable {

    private final HttpServer server;
    private final Path folder;

    /** Starts the stand-in on a free port of this machine; received files are kept in the folder. */
    public ReportServer(Path folder) throws IOException {
        this.folder = Files.createDirectories(folder);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 5);
        server.createContext("/", this::receive);
        server.start();
    }

    /** The address to post reports to. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/cgi-bin/error.pl";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void receive(HttpExchange exchange) throws IOException {
        int kept = 0;
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if ("POST".equals(exchange.getRequestMethod()) && type != null && type.contains("boundary=")) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
            // each part: boundary, CRLF, headers, blank line, content, CRLF, next boundary
            for (int start = indexOf(body, boundary, 0); start >= 0; ) {
                int next = indexOf(body, boundary, start + boundary.length);
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (next < 0 || headersEnd < 0 || headersEnd > next) {
                    break;
                }
                String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
                int name = headers.indexOf("filename=\"");
                if (name >= 0) {
                    String fileName = Path.of(headers.substring(name + 10, headers.indexOf('"', name + 10))).getFileName().toString();
                    Files.write(folder.resolve(fileName), Arrays.copyOfRange(body, headersEnd + 4, next - 2));
                    kept++;
                }
                start = next;
            }
        }
        exchange.sendResponseHeaders(kept > 0 ? 200 : 400, -1);
        exchange.close();
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = from; i <= data.length - part.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }
}
