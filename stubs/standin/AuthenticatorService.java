package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the authenticator's sign-in service: the management endpoint and the SRP
 * authentication endpoint that {@code AlvoVik.ServerClient} posts its JSON requests to (one object,
 * the request named in ACTION), with the text messages that the service sends to a user's phone.
 * It listens on this machine (plain HTTP); the app is pointed at it by the authenticator's
 * preference {@code SERVER_URL} (see {@link #url()}).
 *
 * It keeps a session per JSESSIONID cookie (set on INIT), logs users in with SRP-6 against the
 * verifier kept for their password (a wrong password gets no M2), sends activation and recovery
 * codes by "text message" ({@link #lastText()}), and sets up a device only when the OCRA answer
 * (RFC 6287, the suite it hands out in OCRA_INIT) computed from the SRP session key, the device id
 * and the PIN matches. Later answers (PIN change, login challenges, debit card and direct debit
 * approvals) are checked against the device's key, PIN and counter, so a wrong PIN is refused.
 * A user with second-factor devices (SRP_COMPLETE's sftypes) gets a challenge for the chosen one
 * (SECOND_FACTOR) and passes with its right answer (SECOND_FACTOR_RESPONSE): the values of the
 * user's security card at the index numbers that an image shows (3), the answer of the user's
 * authenticator set up earlier (5.2a, 5.2i), or the hash of the challenge and the user's
 * temporary code (6).
 */
public final class AuthenticatorService implements Closeable {

    private static final String SUITE = "OCRA-1:HOTP-SHA1-8:C-QN06-PSHA1";
    private static final BigInteger N = new BigInteger(
            "d4c7f8a2b32c11b8fba9581ec4ba4f1b04215642ef7355e37c0fc0443ef756ea2c6b8eeb755a1c723027663caa265ef785b8ff6a9b35227a52d86633dbdfca43", 16);
    /** How many counter values after the last accepted one an answer may use. */
    private static final int COUNTER_WINDOW = 10;
    /** The flows (INIT's REQUEST) that the service carries out: VERIFY answers true for these features only. */
    private static final List<String> FEATURES = java.util.Arrays.asList("ENABLE_USER", "ADD_USER", "CHECK_REGISTERED", "RECOVERY",
            "UUID_CHANGED", "CHANGE_PIN", "DC_PRE_AUTH", "DC_LOCK", "DC_BALANCE", "DC_MERCHANTS", "DD_GET_TRANSACTIONS",
            "DD_GET_TRANSACTION", "DD_APPROVE_TRANSACTION", "DD_REJECT_TRANSACTION");

    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final KeyPair rsa;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, String> replies = new HashMap<>();
    private final List<String> received = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();
    private long ddRequests;
    /** The generator of the SRP group that SRP_INIT names ("g"); the app's default is 2. */
    public volatile BigInteger generator = BigInteger.valueOf(2);
    /** Whether SRP uses the whole password ("lp"); without it only the first eight characters count. */
    public volatile boolean longPasswords = true;
    /** The device types (versions, e.g. "3") that a passed SRP_COMPLETE names as the user's second factors ("sftypes"); none when null. */
    public volatile String[] secondFactorTypes;

    public AuthenticatorService() throws IOException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            rsa = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sso/", this::handle);
        server.createContext("/sso/bingo/", this::cardImage);
        server.start();
    }

    /** The management endpoint: the value of the app's SERVER_URL setting. */
    public String url() {
        return base() + "/sso/AuthenticatorMgr";
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** An account of the service: its user name, password and the phones on file. */
    public synchronized void addUser(String name, String password, String... phones) {
        users.put(name, new User(name, password, phones));
    }

    /**
     * The user's authenticator as set up earlier on the device with this id (the app's data on it
     * since lost): the service knows the device, so the app offers recovery.
     */
    public synchronized void addDevice(String user, String uuid) {
        byte[] key = new byte[20];
        random.nextBytes(key);
        Device device = new Device(users.get(user), String.format("%08d", devices.size() + 4711), uuid, hex(key), null);
        devices.put(device.serial, device);
    }

    /** The user's temporary code (second factor 6), or null when the user has none. */
    public synchronized void temporaryCode(String user, String code) {
        users.get(user).temporaryCode = code;
    }

    /** The values of the user's security card (second factor 3), the first at index number 1. */
    public synchronized void securityCard(String user, String... values) {
        users.get(user).card = values;
    }

    /** Answers the action with this text from now on instead of working it out (e.g. an error); null works it out again. */
    public synchronized void reply(String action, String answer) {
        if (answer == null) {
            replies.remove(action);
        } else {
            replies.put(action, answer);
        }
    }

    /** The ACTION of each request received so far, oldest first. */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    /** The last text message the service sent (the code in it), or null. */
    public synchronized String lastText() {
        return texts.isEmpty() ? null : texts.get(texts.size() - 1);
    }

    /** The PIN that the user's last set-up device holds, or null. */
    public synchronized String pin(String user) {
        Device device = lastDevice(user);
        return device == null ? null : device.pin;
    }

    /**
     * The login server's check of an answer typed from the authenticator: the OCRA answer of the
     * user's device to the challenge, with its PIN and a counter after the last one used.
     */
    public synchronized boolean acceptsAnswer(String user, String challenge, String answer) {
        Device device = lastDevice(user);
        return device != null && device.accepts(challenge.replace(" ", ""), answer);
    }

    /**
     * The login server's verifier of a challenge it sends to the user's device, which the
     * authenticator checks before it answers: the SHA-1 of the challenge's digits (read as hex) and
     * of the SHA-1 of the device's id. Null when the user has no device.
     */
    public synchronized String verifier(String user, String challenge) throws GeneralSecurityException {
        Device device = lastDevice(user);
        return device == null ? null
                : hex(sha1(magnitude(new BigInteger(challenge, 16)), magnitude(new BigInteger(hex(sha1(device.uuid.getBytes(StandardCharsets.UTF_8))), 16))));
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private Device lastDevice(String user) {
        Device last = null;
        for (Device device : devices.values()) {
            if (device.user.name.equals(user) && (last == null || device.serial.compareTo(last.serial) > 0)) {
                last = device;
            }
        }
        return last;
    }

    // ----- HTTP -----

    private void handle(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        String sessionId = cookie(exchange.getRequestHeaders().getFirst("Cookie"));
        String answer;
        int status = 200;
        synchronized (this) {
            Session session = sessionId == null ? null : sessions.get(sessionId);
            try {
                JSONObject request = new JSONObject(body);
                String action = request.getString("ACTION");
                received.add(action);
                if (session == null || "INIT".equals(action)) {
                    sessionId = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
                    session = new Session();
                    sessions.put(sessionId, session);
                    exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sessionId + "; Path=/sso");
                }
                answer = replies.containsKey(action) ? replies.get(action) : answer(action, request, session);
            } catch (JSONException | GeneralSecurityException e) {
                status = 400;
                answer = "{\"ERROR\":\"BAD_REQUEST\"}";
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String cookie(String header) {
        if (header != null) {
            for (String part : header.split(";")) {
                String p = part.trim();
                if (p.startsWith("JSESSIONID=")) {
                    return p.substring("JSESSIONID=".length());
                }
            }
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) != -1; ) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    // ----- the actions -----

    private String answer(String action, JSONObject request, Session session) throws JSONException, GeneralSecurityException {
        JSONObject reply = new JSONObject();
        switch (action) {
            case "VERIFY":
                return reply.put("RESULT", FEATURES.contains(request.optString("FEATURE"))).toString();
            case "INIT":
                return reply.put("VALID_VERSION", true).put("MGMT_URL", url()).put("AUTH_URL", base() + "/sso/Authenticator")
                        .put("RECOVERY_AUTH_URL", base() + "/sso/Authenticator").toString();
            case "SRP_INIT":
                return srpInit(request, session, reply);
            case "SRP_COMPLETE":
                return srpComplete(request, session, reply);
            case "IS_REGISTERED":
            case "IS_PHONE_ENABLED":
                return reply.put("HAS_DYNAMIC_AUTHENTICATOR", registered(request.getString("HASHED_UUID"))).put("FROM_STANDALONE", false)
                        .put("RESULT", true).toString();
            case "RECORD_PHONE_INFO":
            case "RECORD_SECURITY_FEATURE":
            case "RECORD_PUSH_DETAILS":
                return reply.put("RESULT", true).toString();
            case "CHECK_BANKING":
                return banking(devices.get(request.optString("SERIAL_NO")), reply);
            case "DC_GET_MERCHANTS":
                return reply.put("DC_MERCHANTS", merchants().toString()).toString();
            case "DC_PRE_AUTH": {
                // the OTP is an HMAC of the request's merchant, transaction and currency fields as the app fills them
                Device device = devices.get(request.optString("SERIAL_NO"));
                Card card = card(device, request, request.optString("CURRENCY"));
                boolean ok = card != null && !card.locked && device.acceptsOtp(request.optString("MERCHANT_ID") + ":"
                        + request.optString("TRANSACTION_ID") + ":" + request.optString("CURRENCY"), request.optString("OTP"));
                if (ok) {
                    device.user.authorizations.add(request.optString("DESCRIPTION") + " " + request.optString("MERCHANT_ID") + " "
                            + request.optString("TRANSACTION_ID"));
                }
                return reply.put("RESULT", ok).put("EXPIRATION", ok ? String.valueOf(System.currentTimeMillis() + 300000L) : "").toString();
            }
            case "DC_LOCK": {
                Device device = devices.get(request.optString("SERIAL_NO"));
                Card card = card(device, request, request.optString("PRN"));
                boolean ok = card != null && device.acceptsOtp(request.optString("PRN"), request.optString("OTP"));
                if (ok) {
                    card.locked = request.optBoolean("LOCK");
                }
                return reply.put("RESULT", ok).toString();
            }
            case "DC_BALANCE": {
                Device device = devices.get(request.optString("SERIAL_NO"));
                Card card = card(device, request, request.optString("PRN"));
                if (card == null || !device.acceptsOtp(request.optString("PRN"), request.optString("OTP"))) {
                    return reply.put("ERROR", "101").toString();
                }
                return reply.put("DEBIT_CARD", new JSONObject().put("SPENDING_AMOUNT", card.spendable).put("SPENDING_CURRENCY", "USD")
                        .put("SPENDING_INFO_TIMESTAMP", System.currentTimeMillis())).toString();
            }
            case "DD_GET_TRANSACTIONS":
            case "DD_GET_REQUEST":
            case "DD_APPROVE":
            case "DD_REJECT":
                return directDebit(action, session, request, reply);
            default:
                break;
        }
        // everything else needs a logged-in user
        if (session.user == null) {
            return reply.put("ERROR", "NOT_AUTHENTICATED").toString();
        }
        User user = session.user;
        switch (action) {
            case "IS_USER_ENABLED":
                // "0": the logged-in user may use the authenticator on the platform the app names (APP_KEY "Android <brand>")
                return reply.put("USER_ALLOWED", request.optString("APP_KEY").startsWith("Android ") ? "0" : "1").toString();
            case "GET_SECOND_FACTOR_CONFIG":
                return reply.put("HAS_DYNAMIC_AUTHENTICATOR", lastDevice(user.name) != null).toString();
            case "GET_CELL_PHONES": {
                JSONArray phones = new JSONArray();
                for (String phone : user.phones) {
                    phones.put(new JSONObject().put("PHONE_NUM", phone).put("PHONE_TYPE", "MOBILE").put("COUNTRY_CD", "US"));
                }
                return phones.toString();
            }
            case "SET_CELL_PHONE": {
                String phone = request.getString("PHONE_NUM").replaceAll("[^0-9+]", "");
                boolean valid = phone.length() >= 5;
                if (valid) {
                    if (!user.phones.contains(phone)) {
                        user.phones.add(phone);
                    }
                    session.code = sendText();
                }
                return reply.put("SET_PHONE_DATA", valid).put("IS_VALID_PHONE", valid).put("FORMATTED_NUMBER", phone).toString();
            }
            case "INIT_RECOVER_DATA_LOSS":
            case "INIT_RECOVER_UUID":
                session.code = sendText();
                return reply.put("RESULT", true).toString();
            case "VALIDATE_ACTIVATION_CODE":
                session.codeValid = session.code != null && session.code.equals(request.getString("ACTIVATION_CODE"));
                return reply.put("RESULT", session.codeValid).toString();
            case "OCRA_INIT": {
                RSAPublicKey key = (RSAPublicKey) rsa.getPublic();
                session.challenge = String.format("%06d", random.nextInt(1000000));
                return reply.put("ALGO", SUITE).put("HASH_ALGO", "SHA-1").put("CHALLENGE", session.challenge.substring(0, 3) + " " + session.challenge.substring(3))
                        .put("MODULUS", key.getModulus().toString(16)).put("EXPONENT", key.getPublicExponent().toString(16)).toString();
            }
            case "COMPLETE_SETUP": {
                String uuid = decrypt(request.getString("UUID"));
                String pin = decrypt(request.getString("PIN"));
                return setUp(session, uuid, pin, pin, request.getString("OCRA_RESPONSE"), reply);
            }
            case "COMPLETE_RECOVERY": {
                String deviceId = decrypt(request.getString("UUID"));
                String secret = decrypt(request.getString("SECRET"));
                // the text's code was checked by VALIDATE_ACTIVATION_CODE; the secret is the new PIN
                if (!session.codeValid) {
                    return reply.put("RESULT", false).toString();
                }
                devices.values().removeIf(device -> device.user == user && device.uuid.equals(deviceId));
                return setUp(session, deviceId, secret, secret, request.getString("OCRA_RESPONSE"), reply);
            }
            case "SECOND_FACTOR":
                return reply.put("challenge", secondFactorChallenge(session, user, request.getString("sf_type"))).toString();
            case "SECOND_FACTOR_RESPONSE": {
                // ERROR NONE: the service has no error, and the answer's own result is auth_res
                boolean right = secondFactorAnswered(session, user, request.getString("sf_type"), request.getString("response"));
                if (right) {
                    session.secondFactorChallenge = null;
                }
                reply.put("ERROR", "NONE").put("auth_res", right);
                return (right ? reply : reply.put("error", "The response does not answer the challenge")).toString();
            }
            case "CHANGE_PIN": {
                Device device = devices.get(request.optString("SERIAL_NO"));
                String newPin = decrypt(request.getString("PIN"));
                boolean changed = device != null && device.user == user && session.challenge != null
                        && device.acceptsWith(session.challenge, newPin, request.getString("OCRA_RESPONSE"));
                if (changed) {
                    device.pin = newPin;
                }
                session.challenge = null;
                return reply.put("RESULT", changed).toString();
            }
            default:
                return reply.put("ERROR", "UNKNOWN_ACTION").toString();
        }
    }

    private String setUp(Session session, String deviceId, String pin, String keptPin, String ocraResponse, JSONObject reply)
            throws JSONException, GeneralSecurityException {
        if (session.challenge == null || session.key == null) {
            return reply.put("RESULT", false).toString();
        }
        Device device = new Device(session.user, String.format("%08d", devices.size() + 4711), deviceId,
                hex(sha1(hex(sha1(magnitude(session.key))).getBytes(StandardCharsets.US_ASCII), deviceId.getBytes(StandardCharsets.US_ASCII))), keptPin);
        boolean valid = ocra(device.key, 1, session.challenge, pin).equals(ocraResponse);
        session.challenge = null;
        if (valid) {
            device.counter = 1;
            devices.put(device.serial, device);
        }
        return reply.put("RESULT", valid).put("ACTIVATION_RESULT", valid).put("SERIAL_NO", valid ? device.serial : JSONObject.NULL).toString();
    }

    /**
     * A challenge for the second-factor device of this type: three index numbers of the security
     * card (3), shown by the image at the path it names, or six digits, grouped as OCRA_INIT sends them.
     */
    private String secondFactorChallenge(Session session, User user, String type) {
        session.secondFactorType = type;
        if ("3".equals(type)) {
            session.secondFactorChallenge = cardIndices(random, user.card == null ? 0 : user.card.length);
            return "bingo/card.png?t=" + Long.toHexString(random.nextLong());
        }
        String digits = String.format("%06d", random.nextInt(1000000));
        session.secondFactorChallenge = digits.substring(0, 3) + " " + digits.substring(3);
        return session.secondFactorChallenge;
    }

    private boolean secondFactorAnswered(Session session, User user, String type, String response) throws GeneralSecurityException {
        String challenge = session.secondFactorChallenge;
        if (challenge == null || !type.equals(session.secondFactorType)) {
            return false;
        }
        switch (type) {
            case "3": {
                if (user.card == null) {
                    return false;
                }
                return cardValues(user.card, challenge).equalsIgnoreCase(response);
            }
            case "5.2a":
            case "5.2i":
                return acceptsAnswer(user.name, challenge, response);
            case "6":
                // the SHA-1 of the challenge's digits followed by the code's UTF-8 bytes, all read as one hex number
                return user.temporaryCode != null && response.equalsIgnoreCase(hex(sha1(magnitude(new BigInteger(challenge.replace(" ", "")
                        + hex(user.temporaryCode.toUpperCase().getBytes(StandardCharsets.UTF_8)), 16)))));
            default:
                return false;
        }
    }

    /** Three different index numbers of a security card with this many values (fewer on a smaller card), e.g. "3 11 7". */
    static String cardIndices(Random random, int size) {
        List<String> indices = new ArrayList<>();
        while (indices.size() < Math.min(3, size)) {
            String index = String.valueOf(1 + random.nextInt(size));
            if (!indices.contains(index)) {
                indices.add(index);
            }
        }
        return String.join(" ", indices);
    }

    /** The card's values at these index numbers (index number 1 the first value), one after the other. */
    static String cardValues(String[] card, String indices) {
        StringBuilder values = new StringBuilder();
        for (String index : indices.split(" ")) {
            values.append(card[Integer.parseInt(index) - 1]);
        }
        return values.toString();
    }

    /** A PNG showing these index numbers, black on white. */
    static byte[] indexImage(String indices) throws IOException {
        BufferedImage image = new BufferedImage(240, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.setColor(Color.BLACK);
        graphics.setFont(new Font(Font.MONOSPACED, Font.BOLD, 28));
        graphics.drawString(indices.replace(" ", "  "), 12, 40);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** The image of a security card challenge (its path with ";jsessionid=" and the session): the index numbers, black on white. */
    private void cardImage(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int at = path.indexOf(";jsessionid=");
        String indices;
        synchronized (this) {
            Session session = at < 0 ? null : sessions.get(path.substring(at + ";jsessionid=".length()));
            indices = session == null || !"3".equals(session.secondFactorType) ? null : session.secondFactorChallenge;
        }
        if (indices == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] png = indexImage(indices);
        exchange.getResponseHeaders().add("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(png);
        }
    }

    /** The user's debit cards (PRN, enabled) and the merchants a card pays, as CHECK_BANKING lists them. */
    private String banking(Device device, JSONObject reply) throws JSONException {
        JSONObject services = new JSONObject();
        if (device != null && !device.user.cards.isEmpty()) {
            JSONArray prns = new JSONArray();
            for (Card card : device.user.cards.values()) {
                prns.put(new JSONArray().put(card.prn).put(card.locked));
            }
            services.put("DEBIT_CARD", new JSONObject().put("DC_PRN", prns).put("DC_MERCHANTS", merchants()));
        }
        if (device != null && !device.user.ddAccounts.isEmpty()) {
            services.put("DIRECT_DEBIT", new JSONObject().put("ACCOUNT_LIST", ddAccounts(device.user, -1, -1)));
        }
        return reply.put("BANKING", services.length() > 0).put("SERVICES", services).toString();
    }

    private static JSONArray merchants() throws JSONException {
        return new JSONArray().put(new JSONObject().put("NAME", "ATM").put("TIMEOUT", 300).put("TRANSLATE_NAME", false));
    }

    /** Gives the user an unlocked debit card with this PRN (the card's number as the bank knows it) and the amount (USD) it may spend. */
    public synchronized void addDebitCard(String user, String prn, int spendable) {
        users.get(user).cards.put(prn, new Card(prn, spendable));
    }

    /**
     * A direct debit that the bank of the user's account (added when new) asks the user to authorize:
     * pending, dated now. Returns its request id.
     */
    public synchronized long addDirectDebit(String user, String acctId, String fromBank, String amount, String currency) {
        Map<String, DdAccount> accounts = users.get(user).ddAccounts;
        DdAccount account = accounts.computeIfAbsent(acctId, id -> new DdAccount(id, user.toUpperCase()));
        DdRequest request = new DdRequest(1000 + ddRequests++, amount, currency, fromBank);
        account.requests.add(request);
        return request.id;
    }

    /** The state of the user's direct debit request (PENDING, AFFIRMED, REJECTED), or null. */
    public synchronized String directDebitState(String user, long requestId) {
        DdRequest request = ddRequest(users.get(user), requestId);
        return request == null ? null : request.state;
    }

    /**
     * The direct debit actions of a device named by its serial and the hash of its id: the list of
     * the user's accounts with their requests (DAYS back, at most COUNT each), one request, and its
     * approval or rejection signed with an HMAC of "id:APR" or "id:REJ" and the counter. A request
     * without serial (the app's cached calls) is answered for the device its session last named.
     */
    private String directDebit(String action, Session session, JSONObject request, JSONObject reply) throws JSONException, GeneralSecurityException {
        Device device = devices.get(request.optString("SERIAL_NO"));
        if (!request.has("SERIAL_NO")) {
            device = session.ddDevice;
            if (device == null) {
                return reply.put("ERROR", "No existing session").toString();
            }
        } else if (device == null || !request.optString("HASHED_DEVICE_ID").equalsIgnoreCase(hex(sha1(device.uuid.getBytes(StandardCharsets.UTF_8))))) {
            return reply.put("code", 1).toString();
        }
        session.ddDevice = device;
        if ("DD_GET_TRANSACTIONS".equals(action)) {
            return reply.put("code", 0).put("result", ddAccounts(device.user, request.optInt("DAYS", -1), request.optInt("COUNT", -1))).toString();
        }
        DdRequest dd = ddRequest(device.user, request.optLong("REQUEST_ID", -1));
        if (dd == null) {
            return reply.put("code", 3).toString();
        }
        if ("DD_GET_REQUEST".equals(action)) {
            return reply.put("code", 0).put("result", dd.json().toString()).toString();
        }
        boolean approve = "DD_APPROVE".equals(action);
        if (!device.acceptsOtp(dd.id + ":" + (approve ? "APR" : "REJ"), request.optString("OCRA_RESPONSE"))) {
            return reply.put("code", 1).toString();
        }
        if (!"PENDING".equals(dd.state)) {
            return reply.put("code", 2).toString();
        }
        dd.state = approve ? "AFFIRMED" : "REJECTED";
        return reply.put("code", 0).put("csr_review_required", false).toString();
    }

    private static JSONArray ddAccounts(User user, int days, int count) throws JSONException {
        JSONArray accounts = new JSONArray();
        long since = days < 0 ? Long.MIN_VALUE : System.currentTimeMillis() / 1000 - days * 86400L;
        for (DdAccount account : user.ddAccounts.values()) {
            JSONArray requests = new JSONArray();
            for (int i = account.requests.size() - 1; i >= 0 && (count < 0 || requests.length() < count); i--) {
                if (account.requests.get(i).date >= since) {
                    requests.put(account.requests.get(i).json());
                }
            }
            accounts.put(new JSONObject().put("acct_id", account.acctId).put("ib_acct_id", account.ibAcctId).put("routing_num", "021000021")
                    .put("enrolled", true).put("days_back", days < 0 ? 30 : days).put("request_list", requests));
        }
        return accounts;
    }

    private static DdRequest ddRequest(User user, long id) {
        for (DdAccount account : user.ddAccounts.values()) {
            for (DdRequest request : account.requests) {
                if (request.id == id) {
                    return request;
                }
            }
        }
        return null;
    }

    /** Whether the user's card is locked. */
    public synchronized boolean locked(String user, String prn) {
        return users.get(user).cards.get(prn).locked;
    }

    /**
     * The card with this PRN of the device's user, when the request names the device by the hash of
     * its id (PIN_HASH, as the app fills it) and the card is one of the user's; else null.
     */
    private Card card(Device device, JSONObject request, String prn) throws GeneralSecurityException {
        return device == null || !request.optString("PIN_HASH").equalsIgnoreCase(hex(sha1(device.uuid.getBytes(StandardCharsets.UTF_8))))
                ? null : device.user.cards.get(prn);
    }

    /** The pre-authorizations accepted for the user ("merchant currency"), oldest first. */
    public synchronized List<String> authorizations(String user) {
        return new ArrayList<>(users.get(user).authorizations);
    }

    private boolean registered(String hashed) throws GeneralSecurityException {
        for (Device device : devices.values()) {
            if (hashed.equalsIgnoreCase(new BigInteger(1, sha1(device.uuid.getBytes(StandardCharsets.UTF_8))).toString(16))
                    || hashed.equalsIgnoreCase(new BigInteger(1, sha1(device.user.name.getBytes(StandardCharsets.UTF_8))).toString(16))) {
                return true;
            }
        }
        return false;
    }

    private String sendText() {
        String code = String.format("%06d", random.nextInt(1000000));
        texts.add(code);
        return code;
    }

    // ----- SRP-6 (k = 3): B = k v + g^b, u = H(A | B), S = (A v^u)^b, K = H(S) -----

    private String srpInit(JSONObject request, Session session, JSONObject reply) throws JSONException, GeneralSecurityException {
        String name = request.getString("user");
        User user = users.get(name);
        session.user = null;
        session.srpUser = user;
        session.srpName = name;
        session.clientPublic = new BigInteger(request.getString("A"), 16);
        session.salt = new BigInteger(64, random).setBit(63);
        // an unknown user gets a verifier nobody knows the password of
        String password = user == null ? Long.toHexString(random.nextLong()) + "!" : longPasswords || user.password.length() <= 8
                ? user.password : user.password.substring(0, 8);
        BigInteger x = new BigInteger(1, sha1(magnitude(session.salt), sha1((name + ":" + password).getBytes(StandardCharsets.US_ASCII))));
        BigInteger v = generator.modPow(x, N);
        BigInteger b = new BigInteger(256, random);
        session.serverPublic = BigInteger.valueOf(3).multiply(v).add(generator.modPow(b, N)).mod(N);
        BigInteger u = new BigInteger(1, sha1(magnitude(session.clientPublic), magnitude(session.serverPublic)));
        BigInteger s = session.clientPublic.multiply(v.modPow(u, N)).modPow(b, N);
        session.key = new BigInteger(1, sha1(magnitude(s)));
        return reply.put("hash", "SHA-1").put("N", N.toString(16)).put("g", generator.toString(16)).put("proto", "6").put("lp", longPasswords)
                .put("B", session.serverPublic.toString(16)).put("s", session.salt.toString(16)).toString();
    }

    private String srpComplete(JSONObject request, Session session, JSONObject reply) throws JSONException, GeneralSecurityException {
        if (session.key == null) {
            return reply.put("M2", JSONObject.NULL).toString();
        }
        byte[] hN = sha1(magnitude(N));
        byte[] hg = sha1(magnitude(generator));
        for (int i = 0; i < hN.length; i++) {
            hN[i] ^= hg[i];
        }
        BigInteger m1 = new BigInteger(1, sha1(hN, sha1(session.srpName.getBytes(StandardCharsets.US_ASCII)), magnitude(session.salt),
                magnitude(session.clientPublic), magnitude(session.serverPublic), magnitude(session.key)));
        if (session.srpUser == null || !m1.equals(new BigInteger(request.getString("M1"), 16))) {
            session.key = null;
            return reply.put("M2", JSONObject.NULL).toString();
        }
        session.user = session.srpUser;
        BigInteger m2 = new BigInteger(1, sha1(magnitude(session.clientPublic), magnitude(m1), magnitude(session.key)));
        if (secondFactorTypes != null) {
            reply.put("sftypes", new JSONArray(java.util.Arrays.asList(secondFactorTypes)));
        }
        return reply.put("M2", String.format("%040x", m2)).toString();
    }

    // ----- OCRA (RFC 6287) of the suite handed out: counter, numeric question, SHA-1 of the PIN -----

    static String ocra(String key, long counter, String decimalChallenge, String pin) throws GeneralSecurityException {
        byte[] suite = SUITE.getBytes(StandardCharsets.US_ASCII);
        byte[] msg = new byte[suite.length + 1 + 8 + 128 + 20];
        System.arraycopy(suite, 0, msg, 0, suite.length);
        int pos = suite.length + 1;
        for (int i = 7; i >= 0; i--, counter >>>= 8) {
            msg[pos + i] = (byte) counter;
        }
        pos += 8;
        String question = new BigInteger(decimalChallenge, 10).toString(16);
        if (question.length() % 2 != 0) {
            question = question + "0";
        }
        byte[] q = hexBytes(question);
        System.arraycopy(q, 0, msg, pos, Math.min(q.length, 128));
        pos += 128;
        byte[] p = sha1(pin.getBytes(StandardCharsets.UTF_8));
        System.arraycopy(p, 0, msg, pos, 20);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(hexBytes(key), "RAW"));
        byte[] hash = mac.doFinal(msg);
        int offset = hash[hash.length - 1] & 0xf;
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        return String.format("%08d", binary % 100000000);
    }

    // ----- helpers -----

    private String decrypt(String hex) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
        // the app writes the ciphertext as hex without its leading zero bytes: the block is the modulus' length again
        byte[] sent = magnitude(new BigInteger(hex, 16));
        byte[] block = new byte[(((RSAPublicKey) rsa.getPublic()).getModulus().bitLength() + 7) / 8];
        System.arraycopy(sent, 0, block, block.length - sent.length, sent.length);
        byte[] plain = cipher.doFinal(block);
        int start = 0;
        while (start < plain.length && plain[start] == 0) {
            start++;
        }
        return new String(plain, start, plain.length - start, StandardCharsets.US_ASCII);
    }

    private static byte[] magnitude(BigInteger value) {
        byte[] bytes = value.toByteArray();
        int start = 0;
        while (start < bytes.length - 1 && bytes[start] == 0) {
            start++;
        }
        return start == 0 ? bytes : java.util.Arrays.copyOfRange(bytes, start, bytes.length);
    }

    private static byte[] sha1(byte[]... parts) throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        for (byte[] part : parts) {
            digest.update(part);
        }
        return digest.digest();
    }

    /** Hex without leading zeros, as the client writes hashes. */
    private static String hex(byte[] bytes) {
        return new BigInteger(1, bytes).toString(16);
    }

    private static byte[] hexBytes(String hex) {
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static final class User {
        final String name;
        final String password;
        final List<String> phones = new ArrayList<>();
        final Map<String, Card> cards = new java.util.LinkedHashMap<>();
        final List<String> authorizations = new ArrayList<>();
        final Map<String, DdAccount> ddAccounts = new java.util.LinkedHashMap<>();
        String temporaryCode;
        String[] card;

        User(String name, String password, String[] phones) {
            this.name = name;
            this.password = password;
            Collections.addAll(this.phones, phones);
        }
    }

    private static final class DdAccount {
        final String acctId;
        final String ibAcctId;
        final List<DdRequest> requests = new ArrayList<>();

        DdAccount(String acctId, String ibAcctId) {
            this.acctId = acctId;
            this.ibAcctId = ibAcctId;
        }
    }

    private static final class DdRequest {
        final long id;
        final String amount;
        final String currency;
        final String fromBank;
        final long date = System.currentTimeMillis() / 1000;
        String state = "PENDING";

        DdRequest(long id, String amount, String currency, String fromBank) {
            this.id = id;
            this.amount = amount;
            this.currency = currency;
            this.fromBank = fromBank;
        }

        JSONObject json() throws JSONException {
            boolean pending = "PENDING".equals(state);
            return new JSONObject().put("request_id", id).put("state", state).put("amount", amount).put("currency", currency)
                    .put("from_bank", fromBank).put("request_date", date).put("update_deadline", date + 3 * 86400)
                    .put("update_allowed", pending).put("update_required", pending).put("allow_auth_action", pending).put("allow_deny_action", pending);
        }
    }

    private static final class Card {
        final String prn;
        final int spendable;
        boolean locked;

        Card(String prn, int spendable) {
            this.prn = prn;
            this.spendable = spendable;
        }
    }

    private static final class Session {
        User user;
        User srpUser;
        String srpName;
        BigInteger clientPublic;
        BigInteger serverPublic;
        BigInteger salt;
        BigInteger key;
        String challenge;
        String code;
        boolean codeValid;
        Device ddDevice;
        String secondFactorType;
        String secondFactorChallenge;
    }

    private static final class Device {
        final User user;
        final String serial;
        final String uuid;
        final String key;
        String pin;
        long counter;

        Device(User user, String serial, String uuid, String key, String pin) {
            this.user = user;
            this.serial = serial;
            this.uuid = uuid;
            this.key = key;
            this.pin = pin;
        }

        /** An HMAC-SHA256 of "what:counter" under the device's key, for a counter after the last used one. */
        boolean acceptsOtp(String what, String otp) {
            try {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(hexBytes(key), "RAW"));
                for (long c = counter + 1; c <= counter + COUNTER_WINDOW; c++) {
                    String data = (what + ":" + c).replaceFirst("^0+", "");
                    byte[] h = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
                    StringBuilder hexText = new StringBuilder();
                    for (byte b : h) {
                        hexText.append(String.format("%02x", b));
                    }
                    if (hexText.toString().equalsIgnoreCase(otp)) {
                        counter = c;
                        return true;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            return false;
        }

        boolean accepts(String challenge, String answer) {
            return pin != null && acceptsWith(challenge, pin, answer);
        }

        /** An answer with a counter after the last accepted one (within the window) moves the counter on. */
        boolean acceptsWith(String challenge, String withPin, String answer) {
            try {
                for (long c = counter + 1; c <= counter + COUNTER_WINDOW; c++) {
                    if (ocra(key, c, challenge, withPin).equals(answer)) {
                        counter = c;
                        return true;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            return false;
        }
    }
}
