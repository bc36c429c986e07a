/*
 * Stand-in for the single sign-on web service of account management (the address that the trading
 * server's login reply names in 6507), which can't be had here. It listens on this machine (plain
 * HTTP) for the app's SSO posts (a form: user_name, acct_id, action, service ...): a post without
 * "response" is answered with a new challenge, one with it with the token (made anew for each
 * run), the URL of the account management page, which it serves too. Like the trading server's
 * stand-in, it checks no answer.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SsoService implements Closeable {

    private final HttpServer server;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final String token = new BigInteger(64, random).toString(16);

    /** Starts the stand-in on a free port of this machine. */
    public SsoService() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 5);
        server.createContext("/", this::answer);
        server.start();
    }

    /** The SSO address that the login reply names (6507). */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/sso/Authenticator";
    }

    /** The account management page that the token names. */
    public String pageUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/AccountManagement?token=" + token;
    }

    /** The bodies of the posts received, in order. */
    public List<String> received() {
        return received;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String reply;
        if ("POST".equals(exchange.getRequestMethod())) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(body);
            reply = body.matches("(.*&)?response=.*") ? "<Token value=\"" + pageUrl().replace("&", "&amp;") + "\"/>" : "<Challenge value=\"" + new BigInteger(32, random).toString(16) + "\"/>";
        } else {
            reply = "<html><body>Account management</body></html>";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
