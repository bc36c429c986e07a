/*
 * Stand-in for the trading server (the brokerage's session host), which can't be had here. It
 * listens on this machine, reads the app's FIX frames ("8=FIX.4.1", "9=" length, body, "10="
 * checksum; the secure-session probe "MMMM" is left unanswered, so the app takes plain sockets),
 * prints each message it receives and answers each message type with the fields that its replies
 * file gives for that type, carrying the request's 320 over. It checks no password.
 *
 * The replies file holds one line a message type: "TYPE tag=value|tag=value...". A type may name
 * one field of the request, "TYPE?tag=value", to answer only such requests; that line is taken
 * before the plain one. A "|" inside a value is written "\|". Blank lines and lines starting with
 * '#' are skipped.
 */
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TradingServer implements Closeable {

    /** The replies file that stubs/ ships: any login is accepted with one account. */
    public static final Path DEFAULT_REPLIES = Paths.get("stubs", "standin", "trading-replies.txt");

    private static final String SOH = "\u0001";

    private final ServerSocket socket;
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final List<OutputStream> clients = new CopyOnWriteArrayList<>();

    /** Starts the stand-in on a free port of this machine with the replies of the given file (null: the default one). */
    public TradingServer(Path repliesFile) throws IOException {
        for (String line : Files.readAllLines(repliesFile != null ? repliesFile : DEFAULT_REPLIES, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                int space = line.indexOf(' ');
                reply(space < 0 ? line : line.substring(0, space), space < 0 ? "" : line.substring(space + 1).trim());
            }
        }
        socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket client = socket.accept();
                    new Thread(() -> serve(client)).start();
                }
            } catch (IOException closed) {
                // the stand-in was closed
            }
        }, "trading-server-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    /** Sets the answer to a message type ("tag=value|tag=value"), or to "TYPE?tag=value" requests. */
    public void reply(String type, String fields) {
        replies.put(type, fields);
    }

    /** Sends a message that nobody asked for (market data, order status, bulletins...) to every connected app. */
    public void push(String type, String fields) throws IOException {
        for (OutputStream out : clients) {
            write(out, "35=" + type + SOH + separate(fields) + SOH);
        }
    }

    /** The message bodies received so far, oldest first (fields separated by SOH). */
    public List<String> received() {
        return new ArrayList<>(received);
    }

    public static String field(String body, String tag) {
        for (String f : body.split(SOH)) {
            if (f.startsWith(tag + "=")) {
                return f.substring(tag.length() + 1);
            }
        }
        return null;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    private void serve(Socket client) {
        OutputStream out = null;
        try (Socket s = client) {
            InputStream in = s.getInputStream();
            out = s.getOutputStream();
            clients.add(out);
            StringBuilder buf = new StringBuilder();
            byte[] bytes = new byte[8192];
            for (int n; (n = in.read(bytes)) > 0; ) {
                buf.append(new String(bytes, 0, n, StandardCharsets.ISO_8859_1));
                if (buf.indexOf("MMMM") == 0) {
                    return; // the secure-session probe: no answer, the app takes plain sockets
                }
                for (int second; (second = buf.indexOf(SOH, buf.indexOf(SOH) + 1)) > 0; ) {
                    int length = Integer.parseInt(buf.substring(buf.indexOf("9=") + 2, second));
                    if (buf.length() < second + 1 + length + 7) {
                        break;
                    }
                    answer(buf.substring(second + 1, second + 1 + length), out);
                    buf.delete(0, second + 1 + length + 7);
                }
            }
        } catch (IOException dropped) {
            // the app closed the connection
        } finally {
            clients.remove(out);
        }
    }

    private void answer(String body, OutputStream out) throws IOException {
        received.add(body);
        System.out.println("stand-in received: " + body.replace(SOH, "|"));
        String type = field(body, "35");
        String reply = null;
        for (Map.Entry<String, String> r : replies.entrySet()) {
            String key = r.getKey();
            int mark = key.indexOf('?');
            if (mark > 0 && key.substring(0, mark).equals(type)) {
                String[] tagValue = key.substring(mark + 1).split("=", 2);
                if (tagValue[1].equals(field(body, tagValue[0]))) {
                    reply = r.getValue();
                }
            }
        }
        if (reply == null) {
            reply = replies.get(type);
        }
        if (reply != null) {
            String id = field(body, "320");
            write(out, "35=" + type + SOH + (id != null ? "320=" + id + SOH : "") + (reply.isEmpty() ? "" : separate(reply) + SOH));
        }
    }

    /** "|" separates the fields; "\|" is a "|" inside a value (e.g. the rows of a table). */
    private static String separate(String fields) {
        return fields.replace("\\|", "\u0000").replace("|", SOH).replace("\u0000", "|");
    }

    private static void write(OutputStream out, String text) throws IOException {
        synchronized (out) {
            out.write(("8=FIX.4.1" + SOH + "9=" + text.length() + SOH + text + "10=000" + SOH).getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
    }
}
