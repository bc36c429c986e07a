/*
 * Stand-in for the trading server (the brokerage's session host), which can't be had here. It
 * listens on this machine, reads the app's FIX frames ("8=FIX.4.1", "9=" length, body, "10="
 * checksum; the secure-session probe "MMMM" gets the misc URLs that miscUrls sets, else no answer; with
 * no ssl=1 in it the app takes plain sockets),
 * prints each message it receives and answers each message type with the fields that its replies
 * file gives for that type, carrying the request's 320 over. It checks no password. A pushed message
 * may go as the server's compressed frame ("8=FIXCOMP", the plain frame deflated).
 *
 * With secondFactor(challenge, answer) set, a login is passed only with the second factor: the
 * login request is answered with the start of the auth exchange (a challenge that the user
 * answers), the app's auth message with the challenge, and the app's answer, when it is the right
 * one, with the login's own reply (under the login request's 320), else with a failed result,
 * which refuses the login (the app ends it with its own message).
 * securityCard(values...) asks for the user's security card instead: the auth exchange's challenge is
 * an image (PNG) that the stand-in draws, showing three index numbers of its choosing, and the answer
 * passes only when it is the card's values at those numbers, one after the other.
 * authenticator(service, user, challenge) asks for the approval of the user's authenticator in the
 * same way: the challenge goes with the verifier of the user's device, the answer passes when the
 * authenticator's service accepts it. A passed answer first gets the auth exchange's finish.
 *
 * Read-only access (35=E with 7013) is granted with a key (7003) pushed as the session's read-only
 * access key; a later login that offers the read-only token (7079 bit 4) is answered with the
 * start of a token exchange under that key (no password step, the permanent token), its token
 * message with a challenge, its answer with the finish and the login's reply as a read-only
 * session (7012=1, the read-only access feature in 7007). Like the password, the token's answer
 * is not checked. offerReadOnly() offers a second-factor login read-only access in place of the
 * second factor (B2FRO, a password step): the app's read-only request (771, id 6) gets the finish
 * and the login's reply as a read-only session.
 *
 * The replies file holds one line a message type: "TYPE tag=value|tag=value...". A type may name
 * one field of the request, "TYPE?tag=value", to answer only such requests; that line is taken
 * before the plain one. A "|" inside a value is written "\|". Blank lines and lines starting with
 * '#' are skipped.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.DeflaterOutputStream;

public final class TradingServer implements Closeable {

    /** The replies file that stubs/ ships: any login is accepted with one account. */
    public static final Path DEFAULT_REPLIES = Paths.get("stubs", "standin", "trading-replies.txt");

    private static final String SOH = "\u0001";

    private final ServerSocket socket;
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final List<OutputStream> clients = new CopyOnWriteArrayList<>();
    private volatile String[] secondFactor;
    private volatile String heldLogin;
    private volatile AuthenticatorService authenticator;
    private volatile String authenticatorUser;
    private volatile String[] securityCard;
    private volatile String cardIndices;
    private volatile String readOnlyKey;
    private volatile boolean tokenLogin;
    private volatile boolean readOnlyOffered;
    private volatile boolean readOnlyLogin;
    private volatile String miscUrls;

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

    /** Asks each login for a second factor: the challenge the user is shown and the answer that passes it. */
    public void secondFactor(String challenge, String answer) {
        secondFactor = new String[] {challenge, answer};
    }

    /** Asks each login for the approval of the user's authenticator, with this challenge. */
    public void authenticator(AuthenticatorService service, String user, String challenge) {
        authenticator = service;
        authenticatorUser = user;
        secondFactor(challenge, null);
    }

    /** Asks each login for the user's security card (second factor 3): its values, the first at index number 1. */
    public void securityCard(String... values) {
        securityCard = values;
        secondFactor(null, null);
    }

    /** Offers each second-factor login read-only access in place of its second factor (B2FRO, a login with a password step). */
    public void offerReadOnly() {
        readOnlyOffered = true;
    }

    /** The index numbers that the last security card challenge showed, e.g. "3 11 7" (what the user reads off the image). */
    public String cardIndices() {
        return cardIndices;
    }

    /** Answers the app's probe ("MMMM") with these "key=value" lines, one a line (pass_reset=...), then closes. */
    public void miscUrls(String lines) {
        miscUrls = lines;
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

    /** Sends such a message as the server's compressed frame: "8=FIXCOMP", "9=" length, then the plain frame deflated. */
    public void pushCompressed(String type, String fields) throws IOException {
        String text = "35=" + type + SOH + separate(fields) + SOH;
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(deflated)) {
            deflater.write(("8=FIX.4.1" + SOH + "9=" + text.length() + SOH + text + "10=000" + SOH).getBytes(StandardCharsets.ISO_8859_1));
        }
        for (OutputStream out : clients) {
            synchronized (out) {
                out.write(("8=FIXCOMP" + SOH + "9=" + deflated.size() + SOH).getBytes(StandardCharsets.ISO_8859_1));
                deflated.writeTo(out);
                out.flush();
            }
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
                    if (miscUrls != null) {
                        out.write(miscUrls.getBytes(StandardCharsets.ISO_8859_1));
                    }
                    return; // the secure-session probe: no ssl=1 in the answer, the app takes plain sockets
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
        String id = field(body, "320");
        String[] factor = secondFactor;
        boolean passed = false;
        if ("A".equals(type) && field(body, "96") != null) { // a login request offering the read-only (permanent) token it was granted
            tokenLogin = readOnlyKey != null && field(body, "7079") != null && (Long.parseLong(field(body, "7079")) & 4) != 0;
        }
        if ((factor != null || tokenLogin) && "A".equals(type) && field(body, "7006") != null) {
            String auth = field(body, "7006");
            // the read-only request of a login offered it (type 771, id 6: the app made its permanent key) passes as a read-only session
            readOnlyLogin = tokenLogin || readOnlyOffered && Integer.parseInt(auth.substring(16, 24), 16) == 771 && Integer.parseInt(auth.substring(32, 40), 16) == 6;
            reply = tokenLogin ? tokenStep(auth) : readOnlyLogin ? null : secondFactorStep(auth, factor);
            if (reply == null) {
                write(out, "35=A" + SOH + (id != null ? "320=" + id + SOH : "") + authMessage(771, 1, 3, "", "PASSED") + SOH); // the auth's finish
                id = heldLogin; // passed: the held login request gets its answer
                passed = true;
            }
        } else if (tokenLogin && field(body, "96") != null) {
            heldLogin = id;
            // no password step, no second factor, the permanent token (4), the password's expiry and the key the token was granted with
            reply = "7003=10;1;0;0;4;2592000000;" + readOnlyKey;
        } else if ("E".equals(type) && field(body, "7013") != null) { // read-only access asked for: the key that grants it
            readOnlyKey = new BigInteger(64, new SecureRandom()).toString();
            reply = "7012=1|7003=" + readOnlyKey;
            id = null; // pushed as the session's read-only access key
        } else if (factor != null && "A".equals(type) && field(body, "96") != null) { // the login request, with its user
            heldLogin = id;
            // auth version 10, auth started, no password step, second factor 5 (challenge) or 3 (security card), no
            // token; for the authenticator 5.2a, with the password's expiry (ms) and the login's key; read-only offered:
            // a password step, the expiry, the key and B2FRO
            reply = "7003=10;1;" + (readOnlyOffered ? "1;" : "0;") + (authenticator != null ? "5.2a;0;2592000000;" + new BigInteger(64, new SecureRandom())
                    : (securityCard != null ? "3;0" : "5;0") + (readOnlyOffered ? ";2592000000;" + new BigInteger(64, new SecureRandom()) : ""))
                    + (readOnlyOffered ? ";B2FRO" : "");
        }
        if (reply == null) {
            reply = replies.get(type);
            if (reply != null && passed && readOnlyLogin) { // a login with the token, or read-only in place of the second factor, is read-only: its access state, the read-only feature (7007 bit 1)
                String features = field(separate(reply), "7007");
                reply = (features == null ? reply + "|7007=2" : reply.replace("7007=" + features, "7007=" + (Long.parseLong(features) | 2))) + "|7012=1";
            }
        }
        if (reply != null) {
            write(out, "35=" + type + SOH + (id != null ? "320=" + id + SOH : "") + (reply.isEmpty() ? "" : separate(reply) + SOH));
        }
    }

    /** "|" separates the fields; "\|" is a "|" inside a value (e.g. the rows of a table). */
    private static String separate(String fields) {
        return fields.replace("\\|", "\u0000").replace("|", SOH).replace("\u0000", "|");
    }

    /**
     * The app's auth message (a length word, then the challenge message: version, type 775, auth
     * version, message id, then the user name, challenge, answer and result strings): its request
     * (id 1) gets the challenge (id 2; for the authenticator with the verifier, version 5), its
     * answer (id 3) the login's reply when right (null) or a failed result (id 4). The security card's
     * message (type 773) has the same layout, its challenge the image's bytes.
     */
    private String secondFactorStep(String hex, String[] factor) throws IOException {
        ByteBuffer in = ByteBuffer.allocate(hex.length() / 2);
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            in.put((byte) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        in.flip();
        in.getInt();
        in.getInt();
        in.getInt();
        in.getInt();
        int id = in.getInt();
        String[] strings = new String[4];
        for (int i = 0; i < strings.length && in.remaining() >= 4; i++) {
            byte[] text = new byte[in.getInt()];
            in.get(text);
            in.position(in.position() + (4 - text.length % 4) % 4);
            strings[i] = new String(text, StandardCharsets.US_ASCII);
        }
        AuthenticatorService service = authenticator;
        String[] card = securityCard;
        if (card != null) {
            if (id == 3 && cardIndices != null && AuthenticatorService.cardValues(card, cardIndices).equals(strings[2])) {
                return null;
            }
            if (id != 1) {
                return authMessage(773, 1, 4, "", "", "", "FAILED");
            }
            cardIndices = AuthenticatorService.cardIndices(new SecureRandom(), card.length);
            return authMessage(773, 1, 2, "", AuthenticatorService.indexImage(cardIndices), "", "");
        }
        if (id == 3 && (service != null ? service.acceptsAnswer(authenticatorUser, factor[0], strings[2]) : factor[1].equals(strings[2]))) {
            return null;
        }
        if (id != 1) {
            return authMessage(775, 1, 4, "", "", "", "FAILED");
        }
        try {
            return service != null ? authMessage(775, 5, 2, "", factor[0], "", "", service.verifier(authenticatorUser, factor[0]))
                    : authMessage(775, 1, 2, "", factor[0], "", "");
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * The app's token message (type 772, the same layout): its start (id 1) gets a challenge (id 2),
     * its answer (id 3) passes (null) - the stand-in checks no password, nor this answer.
     */
    private static String tokenStep(String hex) {
        int id = Integer.parseInt(hex.substring(32, 40), 16);
        return id == 1 ? authMessage(772, 1, 2, "", new BigInteger(64, new SecureRandom()).toString(16), "", "") : null;
    }

    /** An auth message (its type, version and id, then the strings or bytes: the user name first) as the 7006 field. */
    private static String authMessage(int type, int version, int id, Object... message) {
        ByteBuffer out = ByteBuffer.allocate(65536);
        out.putInt(0).putInt(version).putInt(type).putInt(1).putInt(id);
        for (Object text : message) {
            byte[] bytes = text instanceof byte[] ? (byte[]) text : ((String) text).getBytes(StandardCharsets.US_ASCII);
            out.putInt(bytes.length).put(bytes).put(new byte[(4 - bytes.length % 4) % 4]);
        }
        out.putInt(0, out.position() - 4);
        StringBuilder reply = new StringBuilder("7006=");
        for (int i = 0; i < out.position(); i++) {
            reply.append(String.format("%02x", out.get(i)));
        }
        return reply.toString();
    }

    private static void write(OutputStream out, String text) throws IOException {
        synchronized (out) {
            out.write(("8=FIX.4.1" + SOH + "9=" + text.length() + SOH + text + "10=000" + SOH).getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
    }
}
