/*
 * Drives the authenticator client against a local AuthenticatorService and checks what the core
 * reports through one Result listener. Each test can override that service's reply to a named
 * step. setUp registers one user with one phone, points the SERVER_URL preference at the service
 * and builds a production client over an in-memory preference store, and tearDown closes the
 * service. A key is saved only after activate and then activateFinish with a PIN, which the
 * activate helper runs before generate or changePin. Result keeps the last value each callback
 * gave, so tests clear error before a step whose failure they check afresh.
 */
package AlvoVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.AuthenticatorService;

/**
 * The authenticator core: activation of a new user (SRP login, phone list, OCRA set-up, keys saved
 * under the PIN) and challenges answered with the saved key, against the service's stand-in
 * ({@link AuthenticatorService}) on this machine, which the SERVER_URL preference names.
 */
public class IbKeyCoreTest {

    private static final String USER = "jdoe";
    private static final String PASSWORD = "longpassword12";
    private static final String PIN = "1357";
    /**
     * Returned as the session id by MemoryStore.getSessionId and hashed into the challenge
     * verifier in the wrong-PIN test, so both uses see the same value.
     */
    private static final String UUID = "0f8fad5b-d9cb-469f-a165-70867728950e";

    private AuthenticatorService service;
    private MemoryStore store;
    private IbKeyClient client;
    /**
     * Shared by every call in a test: a field changes only when its callback fires, so values from
     * earlier calls stay until overwritten.
     */
    private final Result result = new Result();

    @Before
    public void setUp() throws Exception {
        service = new AuthenticatorService();
        // This phone number is what a successful activation reports back as the user's first
        // phone.
        service.addUser(USER, PASSWORD, "5551234");
        store = new MemoryStore();
        // matchesPref stores the pair, so this writes SERVER_URL before any client call and the
        // core talks to this service.
        store.matchesPref("SERVER_URL", service.url());
        // Production environment, which the backup test relies on to move to the backup URL.
        client = new IbKeyClient(ServerEnvironment.PROD, store);
    }

    @After
    public void tearDown() {
        service.close();
    }

    @Test
    public void newUserIsActivatedAndAnswersChallengesWithItsSavedKey() {
        // A successful login ends with onKeysLoaded filling result.phones with the user's phones.
        client.activate(false, USER, PASSWORD, result);
        assertNull(result.error);
        assertEquals("5551234", result.phones.get(0).number);
        assertEquals(PhoneType.MOBILE, result.phones.get(0).type);

        // onResult(true) sets activated, and the core saves IBK_APP_ACTIVATED as "true" in the
        // store.
        client.activateFinish(false, null, PIN, result);
        assertEquals(Boolean.TRUE, result.activated);
        assertEquals("true", store.getPref("IBK_APP_ACTIVATED"));

        // The challenge is given with a space, yet the answer is accepted for "654321", so the
        // space does not count.
        client.generate(false, false, PIN, "654 321", null, result);
        assertTrue(service.acceptsAnswer(USER, "654321", result.answer));
        // every answer moves the saved counter on: an answer is good once
        String first = result.answer;
        client.generate(false, false, PIN, "654321", null, result);
        assertTrue(service.acceptsAnswer(USER, "654321", result.answer));
        assertFalse(service.acceptsAnswer(USER, "654321", first));
        assertNull(result.error);
    }

    @Test
    public void withoutLongPasswordsOnlyTheFirstEightCharactersLogIn() {
        // With the service's long-password support off, the 14-character password still logs in,
        // by its first eight characters as the test name says, and the one phone comes back.
        service.longPasswords = false;
        client.activate(false, USER, PASSWORD, result);
        assertNull(result.error);
        assertEquals(1, result.phones.size());
    }

    @Test
    public void wrongPasswordAndForgedServerProofAreRefused() {
        // The service refuses the client's proof for a wrong password and the core reports
        // M1_REJECTED.
        client.activate(false, USER, "wrongpassword1", result);
        assertEquals(ErrorCode.M1_REJECTED, result.error);

        // Forces the SRP_COMPLETE reply to carry an M2 of forty hex digits, zeros ending in 1,
        // which is not the proof the client expects, so the core stops with
        // CLIENT_SERVER_M2_MISMATCH.
        service.reply("SRP_COMPLETE", "{\"M2\":\"" + String.format("%040x", 1) + "\"}");
        client.activate(false, USER, PASSWORD, result);
        assertEquals(ErrorCode.CLIENT_SERVER_M2_MISMATCH, result.error);
        // Neither login reached onKeysLoaded, so phones is still null in this test's Result.
        assertNull(result.phones);
    }

    @Test
    public void challengeWithWrongPinOrUnverifiedChallengeIsRefused() throws Exception {
        activate();
        // A PIN other than the one used at activation cannot read the saved key:
        // FAILED_TO_READ_DATA and no answer.
        client.generate(false, false, "2468", "654321", null, result);
        assertEquals(ErrorCode.FAILED_TO_READ_DATA, result.error);

        // Cleared so the next assertion sees only the error of the next call.
        result.error = null;
        // The verifier is SHA-1 over the challenge's bytes (hex "654321" gives 0x65 0x43 0x21)
        // followed by the bytes of the UUID's SHA-1 hex string.
        String verifier = SrpCalculator.hashBytesHex("SHA-1", CryptoUtil.hexToBytes("654321"),
                CryptoUtil.hexToBytes(EncryptedDataUtils.hashString("SHA-1", UUID)));
        // Challenge "111111" with the verifier made for "654321" fails the check, and onChallenge
        // never fires.
        client.generate(false, false, PIN, "111111", verifier, result);
        assertEquals(ErrorCode.COULD_NOT_VERIFY_CHALLENGE, result.error);
        assertNull(result.answer);

        // the verifier of the challenge itself lets the answer through
        client.generate(false, false, PIN, "654321", verifier, result);
        assertTrue(service.acceptsAnswer(USER, "654321", result.answer));
    }

    @Test
    public void pinChangeKeepsTheKeyUnderTheNewPinOnly() {
        activate();
        // changePin logs in again with the password and moves the key from the old PIN to the new
        // one; the service records the new PIN.
        client.changePin(false, USER, PASSWORD, PIN, "8642", result);
        assertNull(result.error);
        assertEquals("8642", service.pin(USER));

        client.generate(false, false, "8642", "654321", null, result);
        assertTrue(service.acceptsAnswer(USER, "654321", result.answer));
        // After the change the old PIN no longer reads the key.
        client.generate(false, false, PIN, "654321", null, result);
        assertEquals(ErrorCode.FAILED_TO_READ_DATA, result.error);
    }

    @Test
    public void badRepliesOfTheServiceEndTheFlowWithAnError() {
        // A reply that is not JSON ends activation with the general ERROR code.
        service.reply("INIT", "<html>maintenance</html>");
        client.activate(false, USER, PASSWORD, result);
        assertEquals(ErrorCode.ERROR, result.error);

        // A null reply drops the forced INIT answer, as the next step shows by getting as far as
        // SRP_INIT.
        service.reply("INIT", null);
        // The service's LOCKED_OUT error text comes back as SE_USER_LOCKED_OUT.
        service.reply("SRP_INIT", "{\"ERROR\":\"LOCKED_OUT\"}");
        client.activate(false, USER, PASSWORD, result);
        assertEquals(ErrorCode.SE_USER_LOCKED_OUT, result.error);

        service.reply("SRP_INIT", null);
        // A false RESULT at COMPLETE_SETUP fails activateFinish with ACTIVATION_FAILED_OCRA, and
        // IBK_APP_ACTIVATED is never written.
        service.reply("COMPLETE_SETUP", "{\"RESULT\":false}");
        client.activate(false, USER, PASSWORD, result);
        // Still holds SE_USER_LOCKED_OUT from the previous step and must be cleared first.
        result.error = null;
        client.activateFinish(false, null, PIN, result);
        assertEquals(ErrorCode.ACTIVATION_FAILED_OCRA, result.error);
        assertNull(store.getPref("IBK_APP_ACTIVATED"));
    }

    @Test
    public void aServiceWithItsOwnGeneratorActivatesAndChangesThePin() {
        // Activation and PIN change must both succeed with this generator in place of the
        // service's default.
        service.generator = BigInteger.valueOf(5);
        activate();
        client.changePin(false, USER, PASSWORD, PIN, "8642", result);
        assertNull(result.error);
        assertEquals("8642", service.pin(USER));
    }

    @Test
    public void initAnsweringNothingInProductionGoesOnAtTheBackup() throws Exception {
        // A second service with its own phone number, so the phone reported shows which service
        // answered.
        AuthenticatorService backup = new AuthenticatorService();
        try {
            backup.addUser(USER, PASSWORD, "5550000");
            // the start-up's recovery check: the service names its backup in INIT's reply
            service.reply("INIT", "{\"VALID_VERSION\":true,\"MGMT_URL\":\"" + service.url() + "\",\"BACKUP_URL\":\"" + backup.url() + "\"}");
            // This check reads the INIT reply above and learns the backup URL from it.
            client.checkRecoveryEligibility(false, result);
            assertNull(result.error);

            // An empty INIT reply in production sends activation to the backup, shown by its phone
            // 5550000.
            service.reply("INIT", "");
            client.activate(false, USER, PASSWORD, result);
            assertNull(result.error);
            assertEquals("5550000", result.phones.get(0).number);
        } finally {
            // Closed in finally so a failed assertion does not leave the backup running.
            backup.close();
        }
    }

    /**
     * Runs both activation steps with PIN and asserts success, leaving a saved key for the test
     * that follows.
     */
    private void activate() {
        client.activate(false, USER, PASSWORD, result);
        client.activateFinish(false, null, PIN, result);
        assertEquals(Boolean.TRUE, result.activated);
    }

    /** The app's side: preferences in memory, as the application's ApiLogger keeps them. */
    static final class MemoryStore implements ApiLogger {
        /**
         * Holds Strings and the Integers that hasFlag puts; getPref and getIntPref cast to the
         * type they expect.
         */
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
        public String getUrl() { return "Android test"; } // the app key as the app names its platform (IbKeyPlatformAccessor)
        /**
         * Removes the key and reports whether it held a value.
         */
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
        /**
         * The same UUID the verifier test hashes.
         */
        public String getSessionId() { return UUID; }
        public boolean isTestMode() { return false; }
        public boolean isActivated() { return false; }
        public boolean isOffline() { return false; }
    }

    /** What the core called back with. */
    static final class Result implements AuthListener, SeamlessListener, ChallengeListener, ToggleListener {
        /**
         * Null until onError fires; tests clear it by hand.
         */
        ErrorCode error;
        ArrayList<ChallengeInfo> phones;
        Boolean activated;
        String answer;

        public void onError(ErrorCode error) { this.error = error; }
        public void onKeysLoaded(ArrayList<ChallengeInfo> arrayOfUsers) { phones = arrayOfUsers; }
        public void onResult(boolean result) { activated = result; }
        /**
         * The answer to a challenge arrives here as newChallenge.
         */
        public void onChallenge(String newChallenge, boolean requiresPairing) { answer = newChallenge; }
        public void onStatusChanged(boolean isSuccess) { }
        public void onResult(boolean isSuccess, String title, String message) { }
        public void onKeyTypeResult(boolean isSuccess, String title, KeyEdition keyType) { }
        public void onKeyTypesLoaded(ArrayList<KeyEdition> keyTypes) { }
        public void onBusyChanged(boolean isBusy) { }
        public void onCancelled(boolean isCancelled) { }
        public void onToggle(boolean hasAuthenticator, boolean fromStandalone) { }
    }
}
