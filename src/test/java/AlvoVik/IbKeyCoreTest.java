package AlvoVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/**
 * The authenticator core: activation of a new user (SRP login, phone list, OCRA set-up, keys saved
 * under the PIN) and challenges answered with the saved key. The service is answered in the test
 * by a small server side built from the core's own SRP and OCRA classes; the core's HTTPS calls
 * to the service's hosts reach it in memory.
 */
public class IbKeyCoreTest {

    private static final String USER = "jdoe";
    private static final String PASSWORD = "longpassword12";
    private static final String PIN = "1357";
    private static final String UUID = "0f8fad5b-d9cb-469f-a165-70867728950e";
    private static final String ALGO = "OCRA-1:HOTP-SHA1-8:C-QN06-PSHA1";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static Service service;

    static {
        try {
            final URL defaultHttps = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws java.io.IOException {
                    return u.getHost().endsWith(".example") ? new ServiceConnection(u) : new URL(defaultHttps, u.toString()).openConnection();
                }
            });
        } catch (java.net.MalformedURLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private MemoryStore store;
    private IbKeyClient client;
    private final Result result = new Result();

    @Before
    public void setUp() throws Exception {
        service = new Service();
        store = new MemoryStore();
        client = new IbKeyClient(ServerEnvironment.PROD, store);
    }

    @Test
    public void newUserIsActivatedAndAnswersChallengesWithItsSavedKey() {
        client.activate(false, USER, PASSWORD, result);
        assertNull(result.error);
        assertEquals("5551234", result.phones.get(0).number);
        assertEquals(PhoneType.MOBILE, result.phones.get(0).type);

        client.activateFinish2(false, null, PIN, result);
        assertEquals(Boolean.TRUE, result.activated);
        assertEquals("true", store.getPref("IBK_APP_ACTIVATED"));

        client.generate2(false, false, PIN, "654 321", null, result);
        assertEquals(service.expectedAnswer("654321", 2), result.answer);
        // every answer moves the saved counter on
        client.generate2(false, false, PIN, "654321", null, result);
        assertEquals(service.expectedAnswer("654321", 3), result.answer);
        assertNull(result.error);
    }

    @Test
    public void withoutLongPasswordsOnlyTheFirstEightCharactersLogIn() {
        service.longPasswords = false;
        client.activate(false, USER, PASSWORD, result);
        assertNull(result.error);
        assertEquals(1, result.phones.size());
    }

    @Test
    public void wrongPasswordAndForgedServerProofAreRefused() {
        client.activate(false, USER, "wrongpassword1", result);
        assertEquals(ErrorCode.M1_REJECTED, result.error);

        service.forgeProof = true;
        client.activate(false, USER, PASSWORD, result);
        assertEquals(ErrorCode.CLIENT_SERVER_M2_MISMATCH, result.error);
        assertNull(result.phones);
    }

    @Test
    public void challengeWithWrongPinOrUnverifiedChallengeIsRefused() throws Exception {
        activate();
        client.generate2(false, false, "2468", "654321", null, result);
        assertEquals(ErrorCode.FAILED_TO_READ_DATA, result.error);

        result.error = null;
        String verifier = SrpCalculator.hashBytesHex("SHA-1", CryptoUtil.hexToBytes("654321"),
                CryptoUtil.hexToBytes(EncryptedDataUtils.hashString("SHA-1", UUID)));
        client.generate2(false, false, PIN, "111111", verifier, result);
        assertEquals(ErrorCode.COULD_NOT_VERIFY_CHALLENGE, result.error);
        assertNull(result.answer);

        // the verifier of the challenge itself lets the answer through
        client.generate2(false, false, PIN, "654321", verifier, result);
        assertEquals(service.expectedAnswer("654321", 2), result.answer);
    }

    @Test
    public void pinChangeKeepsTheKeyUnderTheNewPinOnly() {
        activate();
        client.changePin(false, USER, PASSWORD, PIN, "8642", result);
        assertNull(result.error);
        assertEquals("8642", service.pin);

        client.generate2(false, false, "8642", "654321", null, result);
        assertEquals(service.ocra("654321", 3, "8642"), result.answer);
        client.generate2(false, false, PIN, "654321", null, result);
        assertEquals(ErrorCode.FAILED_TO_READ_DATA, result.error);
    }

    @Test
    public void badRepliesOfTheServiceEndTheFlowWithAnError() {
        service.replies.put("INIT", "<html>maintenance</html>");
        client.activate(false, USER, PASSWORD, result);
        assertEquals(ErrorCode.ERROR, result.error);

        service.replies.clear();
        service.replies.put("SRP_INIT", "{\"ERROR\":\"LOCKED_OUT\"}");
        client.activate(false, USER, PASSWORD, result);
        assertEquals(ErrorCode.SE_USER_LOCKED_OUT, result.error);

        service.replies.clear();
        service.replies.put("COMPLETE_SETUP", "{\"RESULT\":false}");
        client.activate(false, USER, PASSWORD, result);
        result.error = null;
        client.activateFinish2(false, null, PIN, result);
        assertEquals(ErrorCode.ACTIVATION_FAILED_OCRA, result.error);
        assertNull(store.getPref("IBK_APP_ACTIVATED"));
    }

    private void activate() {
        client.activate(false, USER, PASSWORD, result);
        client.activateFinish2(false, null, PIN, result);
        assertEquals(Boolean.TRUE, result.activated);
    }

    /** The authenticator service's side of the calls the core makes. */
    static final class Service {
        final Map<String, String> replies = new HashMap<>();
        boolean longPasswords = true;
        boolean forgeProof;
        private final KeyPair rsa;
        private final BigInteger n = new BigInteger(SrpConfig.SrpDefaults.getPrime(), 16);
        private final BigInteger g = new BigInteger(SrpConfig.SrpDefaults.getGenerator(), 16);
        private String user;
        private String clientPublic;
        private String serverPublic;
        private BigInteger salt;
        private BigInteger sessionKey;
        private String ocraKey;
        String pin;

        Service() throws Exception {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            rsa = generator.generateKeyPair();
        }

        String answer(JSONObject request) throws Exception {
            String action = request.getString("ACTION");
            if (replies.containsKey(action)) {
                return replies.get(action);
            }
            JSONObject reply = new JSONObject();
            switch (action) {
                case "VERIFY":
                    reply.put("RESULT", true);
                    break;
                case "INIT":
                    reply.put("VALID_VERSION", true);
                    reply.put("MGMT_URL", "https://mgmt.ibkey.example/sso/AuthenticatorMgr");
                    reply.put("AUTH_URL", "https://auth.ibkey.example/sso/Authenticator");
                    reply.put("RECOVERY_AUTH_URL", "https://auth.ibkey.example/sso/Authenticator");
                    break;
                case "SRP_INIT":
                    srpInit(request, reply);
                    break;
                case "SRP_COMPLETE":
                    BigInteger m1 = SrpCalculator.computeM1(user, clientPublic, serverPublic, n.toString(16), g.toString(16), salt, sessionKey, "SHA-1");
                    if (!m1.equals(new BigInteger(request.getString("M1"), 16))) {
                        reply.put("M2", JSONObject.NULL);
                    } else {
                        BigInteger m2 = SrpMath.generateM2(clientPublic, sessionKey, m1, "SHA-1", null);
                        reply.put("M2", String.format("%040x", forgeProof ? m2.add(BigInteger.ONE) : m2));
                    }
                    break;
                case "IS_USER_ENABLED":
                    reply.put("USER_ALLOWED", "0");
                    break;
                case "GET_CELL_PHONES":
                    return new JSONArray().put(new JSONObject().put("PHONE_NUM", "5551234").put("PHONE_TYPE", "MOBILE").put("COUNTRY_CD", "US")).toString();
                case "OCRA_INIT":
                    RSAPublicKey key = (RSAPublicKey) rsa.getPublic();
                    reply.put("ALGO", ALGO).put("HASH_ALGO", "SHA-1").put("CHALLENGE", "123 456")
                            .put("MODULUS", key.getModulus().toString(16)).put("EXPONENT", key.getPublicExponent().toString(16));
                    break;
                case "COMPLETE_SETUP":
                    String uuid = decrypt(request.getString("UUID"));
                    String pin = decrypt(request.getString("PIN"));
                    ocraKey = SrpCalculator.hashBytesHex("SHA-1", SrpCalculator.hashBytesHex("SHA-1", sessionKey.toByteArray()).getBytes(), uuid.getBytes());
                    boolean valid = ocra("123456", 1, pin).equals(request.getString("OCRA_RESPONSE"));
                    reply.put("RESULT", valid).put("ACTIVATION_RESULT", valid).put("SERIAL_NO", "4711");
                    this.pin = pin;
                    break;
                case "CHANGE_PIN":
                    String newPin = decrypt(request.getString("PIN"));
                    boolean changed = "4711".equals(request.getString("SERIAL_NO"))
                            && ocra("123456", 2, newPin).equals(request.getString("OCRA_RESPONSE"));
                    if (changed) {
                        this.pin = newPin;
                    }
                    reply.put("RESULT", changed);
                    break;
                default:
                    reply.put("ERROR", "UNKNOWN_ACTION");
            }
            return reply.toString();
        }

        /** SRP-6: B = 3v + g^b; S = (A v^u)^b, K = H(S). */
        private void srpInit(JSONObject request, JSONObject reply) throws Exception {
            user = request.getString("user");
            clientPublic = request.getString("A");
            salt = new BigInteger(64, RANDOM);
            String password = longPasswords ? PASSWORD : PASSWORD.substring(0, 8);
            BigInteger x = new BigInteger(1, SrpCalculator.computeX(SrpCalculator.stripLeadingZeros(salt.toByteArray()), user, password));
            BigInteger v = g.modPow(x, n);
            BigInteger b = new BigInteger(256, RANDOM);
            serverPublic = BigInteger.valueOf(3).multiply(v).add(g.modPow(b, n)).mod(n).toString(16);
            BigInteger u = SrpCalculator.computeU(clientPublic, serverPublic, MessageDigest.getInstance("SHA-1"));
            BigInteger s = new BigInteger(clientPublic, 16).multiply(v.modPow(u, n)).modPow(b, n);
            sessionKey = new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(SrpCalculator.stripLeadingZeros(s.toByteArray())));
            reply.put("hash", "SHA-1").put("N", SrpConfig.SrpDefaults.getPrime()).put("g", SrpConfig.SrpDefaults.getGenerator())
                    .put("proto", "6").put("lp", longPasswords).put("B", serverPublic).put("s", salt.toString(16));
        }

        String expectedAnswer(String challenge, int counter) {
            return ocra(challenge, counter, PIN);
        }

        String ocra(String challenge, int counter, String pin) {
            try {
                return OcraCalculator.calculate(ALGO, ocraKey, Integer.toHexString(counter), SrpCalculator.decimalToHex(challenge).toUpperCase(),
                        SrpCalculator.hashStringsHex("SHA-1", pin).toUpperCase(), null, null);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        private String decrypt(String hex) throws Exception {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
            byte[] plain = cipher.doFinal(SrpCalculator.stripLeadingZeros(new BigInteger(hex, 16).toByteArray()));
            return new String(SrpCalculator.stripLeadingZeros(plain), "US-ASCII");
        }
    }

    /** An HTTPS exchange with the service, answered in memory. */
    static final class ServiceConnection extends HttpURLConnection {
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private byte[] reply;

        ServiceConnection(URL url) {
            super(url);
        }

        @Override
        public OutputStream getOutputStream() {
            return body;
        }

        @Override
        public int getResponseCode() throws java.io.IOException {
            try {
                reply = service.answer(new JSONObject(body.toString("UTF-8"))).getBytes("UTF-8");
            } catch (Exception e) {
                throw new java.io.IOException(e);
            }
            return 200;
        }

        @Override
        public InputStream getInputStream() {
            return new ByteArrayInputStream(reply);
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            return Collections.emptyMap();
        }

        @Override
        public void connect() {
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }

    /** The app's side: preferences in memory, as the application's ApiLogger keeps them. */
    static final class MemoryStore implements ApiLogger {
        private final Map<String, Object> prefs = new HashMap<>();

        public boolean hasFlag(String key, int value) { prefs.put(key, value); return true; }
        public void log(String logNamespace, int debugLevel, String message) { }
        public void logException(String logNamespace, String message, Exception e) { }
        public String encodeBytes(byte[] bytes) { return Base64.getEncoder().encodeToString(bytes); }
        public String getDeviceId() { return "IBKey"; }
        public String getPref(String key) { return (String) prefs.get(key); }
        public boolean matchesPref(String key, String value) { prefs.put(key, value); return true; }
        public boolean matchesPrefValue(String group, String key, String value) { prefs.put(group, key); return true; }
        public Integer getIntPref(String key) { return (Integer) prefs.get(key); }
        public String getVersion() { return "1"; }
        public String getPrefOrDefault(String key, String defaultValue) { return prefs.containsKey(key) ? (String) prefs.get(key) : defaultValue; }
        public String getUrl() { return "APPKEY"; }
        public boolean isPrefSet(String key) { return prefs.remove(key) != null; }
        public String getSerial() { return "serial"; }
        public boolean isEnabled(String key) { return false; }
        public String getAppName() { return "Android"; }
        public String getPrefValue(String text) { return text; }
        public String getMappedValue(String text) { return text; }
        public boolean isDebug() { return true; }
        public int getLevel() { return 1; }
        public String getStringPref(String text) { return text; }
        public boolean isSecure() { return true; }
        public byte[] getBytesPref(String text) { return Base64.getDecoder().decode(text); }
        public String getSessionId() { return UUID; }
        public boolean isTestMode() { return false; }
        public boolean isActivated() { return false; }
        public boolean isOffline() { return false; }
    }

    /** What the core called back with. */
    static final class Result implements AuthListener, SeamlessListener, ChallengeListener {
        ErrorCode error;
        ArrayList<ChallengeInfo> phones;
        Boolean activated;
        String answer;

        public void onError(ErrorCode error) { this.error = error; }
        public void onKeysLoaded(ArrayList<ChallengeInfo> arrayOfUsers) { phones = arrayOfUsers; }
        public void onResult(boolean result) { activated = result; }
        public void onChallenge(String newChallenge, boolean requiresPairing) { answer = newChallenge; }
        public void onStatusChanged(boolean isSuccess) { }
        public void onResult(boolean isSuccess, String title, String message) { }
        public void onKeyTypeResult(boolean isSuccess, String title, KeyEdition keyType) { }
        public void onKeyTypesLoaded(ArrayList<KeyEdition> keyTypes) { }
        public void onBusyChanged(boolean isBusy) { }
        public void onCancelled(boolean isCancelled) { }
    }
}
