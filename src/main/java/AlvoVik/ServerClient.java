/*
 * Sends the authenticator's requests to the service over HTTP and returns the answer text. Each
 * request method builds a JSON body through request (ACTION plus name/value pairs) and passes it
 * to post, which attaches the stored JSESSIONID cookie, writes the body, keeps any new JSESSIONID
 * from the answer headers, and returns the body or throws HTTPExchangeException. sessionId is the
 * only instance state, so calls through one instance after INIT share a session. INIT and VERIFY
 * take their URL from the SERVER_URL preference or the environment; the static extractValue and
 * hasKey read fields out of answers.
 */
package AlvoVik;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON calls to the authenticator service. Every call is an HTTP POST of one JSON object to
 * an endpoint of the service (the management endpoint, the SRP authentication endpoint, or the
 * endpoint of the selected server environment); the object names the request in ACTION and carries
 * its parameters. The answer is returned as the raw response text, which callers read with the
 * static helpers below.
 *
 * A client keeps the service's session (the JSESSIONID cookie the service sets) between calls, so
 * the INIT request and the calls of one flow that follow it share a session.
 */
final class ServerClient {

    private static final String LOG_TAG = "IBKey Http";
    /**
     * The connect timeout also bounds the read of the HEAD probe; POST answers may take twice as
     * long.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    /**
     * The same charset encodes request bodies and decodes answers.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String SESSION_COOKIE = "JSESSIONID";

    /**
     * Value of the service's JSESSIONID cookie; null until an answer sets one or setSessionId is
     * called, and replaced by each later Set-Cookie for that name.
     */
    private String sessionId;

    // ----- session -----

    String getSessionId() {
        return sessionId;
    }

    /**
     * Lets a caller move a session between instances; null makes the next requests go without a
     * cookie until an answer sets one.
     */
    void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    // ----- environments -----

    /**
     * The authenticator's preference naming the service's management endpoint on this machine;
     * when set, the first calls of a flow (INIT, VERIFY) go there whatever the environment.
     */
    static final String SERVER_URL_PREF = "SERVER_URL";

    /**
     * Management endpoint of a server environment; LOCAL_DEV has none but the preference's.
     */
    String getEnvironmentUrl(ServerEnvironment environment) {
        // Any value without its own case gets the production endpoint, like PROD.
        switch (environment) {
            case QA:
                return "https://qa.authhost-one.example/sso/AuthenticatorMgr";
            case HK:
                return "https://www.authhost-hk.example/sso/AuthenticatorMgr";
            case INTERNAL:
                return "https://gdcdyn.authhost-one.example/sso/AuthenticatorMgr";
            case HANDYKEY:
                return "https://www.authhost-two.example/sso/AuthenticatorMgr";
            case HANDYKEY_HK:
                return "https://www.authhost-two-hk.example/sso/AuthenticatorMgr";
            case LOCAL_DEV:
                // A null URL makes post throw before connecting, so LOCAL_DEV works only when the
                // SERVER_URL preference is set.
                return null;
            case PROD:
            default:
                return "https://www.authhost-one.example/sso/AuthenticatorMgr";
        }
    }

    /**
     * True when the host answers an HTTP HEAD request (any status) within the connect timeout.
     */
    static boolean isHostReachable(String url, ApiLogger logger) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(CONNECT_TIMEOUT_MS);
            // getResponseCode returns -1 when no valid HTTP status line comes back, which counts
            // as unreachable; any real status, even an error, counts as reachable.
            int code = connection.getResponseCode();
            logger.log(LOG_TAG, 2, url + " answered " + code);
            return code > 0;
        } catch (IOException e) {
            logger.log(LOG_TAG, 2, url + " is not reachable: " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // ----- reading answers -----

    /**
     * The value under the key as text ("null" for a JSON null), or "" when the answer is not a
     * JSON object or lacks the key.
     */
    static String extractValue(String response, String key, ApiLogger logger) {
        // For the answer {"STATUS":"OK","CODE":5} and key CODE this gives "5"; numbers and nested
        // objects come back as their JSON text.
        JSONObject json = parse(response, logger);
        if (json == null || !json.has(key)) {
            return "";
        }
        Object value = json.opt(key);
        return value == null || value == JSONObject.NULL ? "null" : value.toString();
    }

    static boolean hasKey(String response, String key, ApiLogger logger) {
        JSONObject json = parse(response, logger);
        // True even when the key is present with a JSON null value.
        return json != null && json.has(key);
    }

    private static JSONObject parse(String response, ApiLogger logger) {
        // Null or empty answers are treated as no object without parsing or logging.
        if (response == null || response.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(response);
        } catch (JSONException e) {
            logger.log(LOG_TAG, 3, "answer is not a JSON object");
            return null;
        }
    }

    // ----- INIT: opens a session of the service for a flow -----

    String getEnvironmentUrl(ServerEnvironment environment, ApiLogger logger) {
        // A non-empty preference overrides every environment; an empty one counts as unset.
        String url = logger.getPref(SERVER_URL_PREF);
        return url != null && !url.isEmpty() ? url : getEnvironmentUrl(environment);
    }

    String postInit(boolean verbose, String requestInit, ServerEnvironment environment, ApiLogger logger) {
        return postInitToUrl(verbose, requestInit, getEnvironmentUrl(environment, logger), logger);
    }

    String postInitToUrl(boolean verbose, String requestInit, String url, ApiLogger logger) {
        // The body is {"ACTION":"INIT","REQUEST":requestInit}; the session cookie this answer sets
        // is used by the flow's later calls.
        return post(verbose, url, request("INIT", "REQUEST", requestInit), logger);
    }

    String sendRequest(boolean verbose, String requestInit, ServerEnvironment environment, ApiLogger logger) {
        // Same call as postInit under another name.
        return postInit(verbose, requestInit, environment, logger);
    }

    String sendRequest(boolean verbose, String requestInit, String url, ApiLogger logger) {
        return postInitToUrl(verbose, requestInit, url, logger);
    }

    String postVerify(boolean verbose, String feature, ServerEnvironment environment, ApiLogger logger) {
        // VERIFY picks its URL the same way as INIT, preference first.
        return post(verbose, getEnvironmentUrl(environment, logger), request("VERIFY", "FEATURE", feature), logger);
    }

    // ----- SRP authentication -----

    String postSrpInit(boolean verbose, boolean verboseCrypto, String user, String clientPublic, String url, ApiLogger logger) {
        // Whether this exchange is logged follows verboseCrypto; the body is
        // {"ACTION":"SRP_INIT","user":user,"A":clientPublic}.
        return post(verboseCrypto, url, request("SRP_INIT", "user", user, "A", clientPublic), logger);
    }

    String postSrpComplete(boolean verbose, boolean verboseCrypto, String clientProof, String url, ApiLogger logger) {
        // Sent after SRP_INIT on the same instance so the cookie ties the proof to that session;
        // logging follows verboseCrypto.
        return post(verboseCrypto, url, request("SRP_COMPLETE", "M1", clientProof), logger);
    }

    String sendSrpInit(boolean verbose, boolean verboseCrypto, String user, String clientPublic, String url, ApiLogger logger) {
        // The next four methods forward to postSrpInit and postSrpComplete under other names.
        return postSrpInit(verbose, verboseCrypto, user, clientPublic, url, logger);
    }

    String sendSrpComplete(boolean verbose, boolean verboseCrypto, String clientProof, String url, ApiLogger logger) {
        return postSrpComplete(verbose, verboseCrypto, clientProof, url, logger);
    }

    String httpAuth(boolean verbose, boolean verboseCrypto, String user, String clientPublic, String url, ApiLogger logger) {
        return postSrpInit(verbose, verboseCrypto, user, clientPublic, url, logger);
    }

    String httpCompleteAuth(boolean verbose, boolean verboseCrypto, String clientProof, String url, ApiLogger logger) {
        return postSrpComplete(verbose, verboseCrypto, clientProof, url, logger);
    }

    // ----- second factor -----

    String postSecondFactor(boolean verbose, String secondFactorType, String url, ApiLogger logger) {
        return post(verbose, url, request("SECOND_FACTOR", "sf_type", secondFactorType), logger);
    }

    String postTwoFactorResponse(boolean verbose, boolean additionalUser, String user, String response, String secondFactorType, String url, ApiLogger logger) {
        // additionalUser goes in as a JSON boolean, not as text.
        return post(verbose, url, request("SECOND_FACTOR_RESPONSE", "user", user, "response", response,
                "sf_type", secondFactorType, "additional_user", additionalUser), logger);
    }

    String postSecondFactorConfig(boolean verbose, String url, ApiLogger logger) {
        return post(verbose, url, request("GET_SECOND_FACTOR_CONFIG"), logger);
    }

    // ----- activation -----

    String postUserEnabled(boolean verbose, String appKey, String url, ApiLogger logger) {
        return post(verbose, url, request("IS_USER_ENABLED", "APP_KEY", appKey), logger);
    }

    String postGetCellPhones(boolean verbose, String url, ApiLogger logger) {
        return post(verbose, url, request("GET_CELL_PHONES"), logger);
    }

    String postSetCellPhone(boolean verbose, String phoneNumber, String phoneType, String countryCode, String url, ApiLogger logger) {
        // A null phone type or country code leaves that key out of the body instead of sending a
        // JSON null.
        return post(verbose, url, request("SET_CELL_PHONE", "PHONE_NUM", phoneNumber, "PHONE_TYPE", phoneType, "COUNTRY_CD", countryCode), logger);
    }

    String postActivationCode(boolean verbose, String activationCode, String url, ApiLogger logger) {
        return post(verbose, url, request("VALIDATE_ACTIVATION_CODE", "ACTIVATION_CODE", activationCode), logger);
    }

    String validateActivationCode(boolean verbose, String activationCode, String url, ApiLogger logger) {
        // Same call as postActivationCode under another name.
        return postActivationCode(verbose, activationCode, url, logger);
    }

    String postOcraInit(boolean verbose, String url, ApiLogger logger) {
        return post(verbose, url, request("OCRA_INIT"), logger);
    }

    String sendOcraInit(boolean verbose, String url, ApiLogger logger) {
        // This and startOcraInitialization forward to postOcraInit.
        return postOcraInit(verbose, url, logger);
    }

    String startOcraInitialization(boolean verbose, String url, ApiLogger logger) {
        return postOcraInit(verbose, url, logger);
    }

    String postChallengeResponse(boolean verbose, String ocraResponse, String encryptedPin, String encryptedUuid, String appKey,
                                 String platform, String appName, String buildNumber, int environmentId, String url, ApiLogger logger) {
        // environmentId goes in as a JSON number; each null string argument is left out of the
        // body.
        return post(verbose, url, request("COMPLETE_SETUP", "OCRA_RESPONSE", ocraResponse, "PIN", encryptedPin, "UUID", encryptedUuid,
                "APP_KEY", appKey, "PLATFORM", platform, "APP_NAME", appName, "BUILD", buildNumber, "ENVIRONMENT", environmentId), logger);
    }

    String postCompleteSetupAdd(boolean verbose, boolean verboseCrypto, String ocraResponse, String serialNo, String url, ApiLogger logger) {
        // Logging of this call follows verboseCrypto.
        return post(verboseCrypto, url, request("COMPLETE_SETUP_ADD", "OCRA_RESPONSE", ocraResponse, "SERIAL_NO", serialNo), logger);
    }

    // ----- help, push test -----

    String postCustomHelp(boolean verbose, boolean verboseCrypto, String hashedUuid, String serialNo, String ocraResponse, String topic, String url, ApiLogger logger) {
        // Any of the four values may be null and is then left out of the request.
        return post(verbose, url, request("CUSTOM_HELP", "HASHED_UUID", hashedUuid, "SERIAL_NO", serialNo, "OCRA_RESPONSE", ocraResponse, "TOPIC", topic), logger);
    }

    String postPushTest(boolean verbose, String serialNo, String hashedUuid, String url, ApiLogger logger) {
        return post(verbose, url, request("PUSH_TEST", "SERIAL_NO", serialNo, "HASHED_UUID", hashedUuid), logger);
    }

    // ----- customer verification, data delivery -----

    String verifyCustomer(boolean verbose, boolean prod, String identity, String corpId, String macTime, String nonce, String ibKey,
                          String otp, String url, ApiLogger logger) {
        // prod goes in as a JSON boolean alongside the text fields.
        return post(verbose, url, request("VERIFY_CUSTOMER", "IDENTITY", identity, "CORP_ID", corpId, "MAC_TIME", macTime,
                "NONCE", nonce, "IB_KEY", ibKey, "OTP", otp, "PROD", prod), logger);
    }

    String fetchSessionData(boolean verbose, String serialNo, String url, ApiLogger logger) {
        return post(verbose, url, request("INIT_DATA_READ", "SERIAL_NO", serialNo), logger);
    }

    String fetchCompleteDataRead(boolean verbose, String id, String url, ApiLogger logger) {
        return post(verbose, url, request("COMPLETE_DATA_READ", "ID", id), logger);
    }

    // ----- debit cards -----

    String sendAuthorization(boolean verbose, boolean settle, String pinHash, String serialNo, String merchantId, String transactionId,
                             String currency, String method, String description, String otp, String url, ApiLogger logger) {
        // SETTLE goes in as a JSON boolean; every null string field is dropped from the body.
        return post(verbose, url, request("DC_PRE_AUTH", "SETTLE", settle, "PIN_HASH", pinHash, "SERIAL_NO", serialNo,
                "MERCHANT_ID", merchantId, "TRANSACTION_ID", transactionId, "CURRENCY", currency, "METHOD", method,
                "DESCRIPTION", description, "OTP", otp), logger);
    }

    String sendDebitCardLock(boolean verbose, boolean verboseCrypto, String pinHash, String serialNo, String prn, boolean lock, String otp,
                             String url, ApiLogger logger) {
        // LOCK is a JSON boolean, so one action covers both locking and unlocking a card.
        return post(verbose, url, request("DC_LOCK", "PIN_HASH", pinHash, "SERIAL_NO", serialNo, "PRN", prn, "LOCK", lock, "OTP", otp), logger);
    }

    String sendDebitCardBalance(boolean verbose, boolean verboseCrypto, String pinHash, String serialNo, String prn, String currency, String otp,
                                String url, ApiLogger logger) {
        // A null currency leaves CURRENCY out of the request.
        return post(verbose, url, request("DC_BALANCE", "PIN_HASH", pinHash, "SERIAL_NO", serialNo, "PRN", prn, "CURRENCY", currency, "OTP", otp), logger);
    }

    String fetchMerchantList(boolean verbose, String url, ApiLogger logger) {
        return post(verbose, url, request("DC_GET_MERCHANTS"), logger);
    }

    // ----- PIN change -----

    String sendPinChange(boolean verbose, boolean verboseCrypto, String challengeResponse, String encryptedPin, String serialNo, String url, ApiLogger logger) {
        // Logging of this call follows verboseCrypto.
        return post(verboseCrypto, url, request("CHANGE_PIN", "OCRA_RESPONSE", challengeResponse, "PIN", encryptedPin, "SERIAL_NO", serialNo), logger);
    }

    // ----- recovery -----

    String checkRegistered(boolean verbose, String hashedUuid, String url, ApiLogger logger) {
        return post(verbose, url, request("IS_REGISTERED", "HASHED_UUID", hashedUuid), logger);
    }

    String checkPhoneEnabled(boolean verbose, String hashedUuid, String url, ApiLogger logger) {
        return post(verbose, url, request("IS_PHONE_ENABLED", "HASHED_UUID", hashedUuid), logger);
    }

    String sendSecurityFeature(boolean verbose, boolean verboseCrypto, String hashedUuid, String deviceId, String feature, String url, ApiLogger logger) {
        // Same ACTION as recordSecurityFeature, but the key is identified by HASHED_UUID and
        // DEVICE_ID instead of HASHED_PRN and SERIAL_NO.
        return post(verbose, url, request("RECORD_SECURITY_FEATURE", "HASHED_UUID", hashedUuid, "DEVICE_ID", deviceId, "FEATURE", feature), logger);
    }

    String initRecoverUuid(boolean verbose, String url, ApiLogger logger) {
        return post(verbose, url, request("INIT_RECOVER_UUID"), logger);
    }

    String initRecoverDataLoss(boolean verbose, String url, ApiLogger logger) {
        return post(verbose, url, request("INIT_RECOVER_DATA_LOSS"), logger);
    }

    String completeRecovery(boolean verbose, String challengeResponse, String encryptedSecret, String encryptedDeviceId, String appKey,
                            String platform, String appName, String buildNumber, int environmentId, String url, ApiLogger logger) {
        // Same field layout as postChallengeResponse except SECRET in place of PIN.
        return post(verbose, url, request("COMPLETE_RECOVERY", "OCRA_RESPONSE", challengeResponse, "SECRET", encryptedSecret,
                "UUID", encryptedDeviceId, "APP_KEY", appKey, "PLATFORM", platform, "APP_NAME", appName, "BUILD", buildNumber,
                "ENVIRONMENT", environmentId), logger);
    }

    // ----- seamless authentication -----

    /**
     * Reads the parameters of a seamless authentication from the URL the trading session gave.
     */
    String requestSeamlessParams(boolean verbose, String url, ApiLogger logger) {
        return post(verbose, url, request("SEAMLESS_PARAMS"), logger);
    }

    String postSeamlessResponse(boolean verbose, String response, String url, ApiLogger logger) {
        // Answers the parameters fetched by requestSeamlessParams; the URL is supplied by the
        // caller.
        return post(verbose, url, request("SEAMLESS_RESPONSE", "RESPONSE", response), logger);
    }

    // ----- reporting -----

    String recordPhoneInfo2(boolean verbose, boolean verboseCrypto, String serialNo, String appKey, String appName, String platform,
                            String buildNumber, String hashedPrn, int environmentId, String url, ApiLogger logger) {
        // environmentId goes in as a JSON number; null arguments are dropped.
        return post(verbose, url, request("RECORD_PHONE_INFO", "SERIAL_NO", serialNo, "APP_KEY", appKey, "APP_NAME", appName,
                "PLATFORM", platform, "BUILD", buildNumber, "HASHED_PRN", hashedPrn, "ENVIRONMENT", environmentId), logger);
    }

    String recordSecurityFeature(boolean verbose, boolean verboseCrypto, String hashedPrn, String serialNo, String feature, String url, ApiLogger logger) {
        return post(verbose, url, request("RECORD_SECURITY_FEATURE", "HASHED_PRN", hashedPrn, "SERIAL_NO", serialNo, "FEATURE", feature), logger);
    }

    String checkBanking(boolean verbose, String hashedPrn, String serialNo, String url, ApiLogger logger) {
        // Both identifiers are sent; either may be null and is then omitted.
        return post(verbose, url, request("CHECK_BANKING", "HASHED_PRN", hashedPrn, "SERIAL_NO", serialNo), logger);
    }

    String recordPushDetails(boolean verbose, boolean verboseCrypto, String serialNo, String hashedPrn, String protocol, String endpoint,
                             String timestamp, String url, ApiLogger logger) {
        // The timestamp is sent as the text given, without formatting.
        return post(verbose, url, request("RECORD_PUSH_DETAILS", "SERIAL_NO", serialNo, "HASHED_PRN", hashedPrn, "PROTOCOL", protocol,
                "ENDPOINT", endpoint, "TIMESTAMP", timestamp), logger);
    }

    // ----- direct debits -----

    String fetchTransactions(boolean verbose, String serialNo, String hashedDeviceId, String days, String count, String url, ApiLogger logger) {
        // Days and count are passed as text, not numbers.
        return post(verbose, url, request("DD_GET_TRANSACTIONS", "SERIAL_NO", serialNo, "HASHED_DEVICE_ID", hashedDeviceId,
                "DAYS", days, "COUNT", count), logger);
    }

    String fetchRequest(boolean verbose, String serialNo, String hashedDeviceId, String requestId, String url, ApiLogger logger) {
        return post(verbose, url, request("DD_GET_REQUEST", "SERIAL_NO", serialNo, "HASHED_DEVICE_ID", hashedDeviceId, "REQUEST_ID", requestId), logger);
    }

    String approveTransactionRequest(boolean verbose, String serialNo, String hashedDeviceId, String requestId, String accountIds,
                                     String ocraResponse, String url, ApiLogger logger) {
        // Approval and rejection differ only in ACTION and the ACCOUNT_IDS field.
        return post(verbose, url, request("DD_APPROVE", "SERIAL_NO", serialNo, "HASHED_DEVICE_ID", hashedDeviceId, "REQUEST_ID", requestId,
                "ACCOUNT_IDS", accountIds, "OCRA_RESPONSE", ocraResponse), logger);
    }

    String rejectTransactionRequest(boolean verbose, String serialNo, String hashedDeviceId, String requestId, String ocraResponse,
                                    String url, ApiLogger logger) {
        return post(verbose, url, request("DD_REJECT", "SERIAL_NO", serialNo, "HASHED_DEVICE_ID", hashedDeviceId, "REQUEST_ID", requestId,
                "OCRA_RESPONSE", ocraResponse), logger);
    }

    // ----- transport -----

    /**
     * A request object: ACTION, then the name/value pairs; null values are left out.
     */
    private static JSONObject request(String action, Object... nameValues) {
        // request("X", "a", 1, "b", null) gives {"ACTION":"X","a":1}; values keep their JSON type
        // and a trailing name without a value is skipped by the i + 1 test.
        JSONObject json = new JSONObject();
        try {
            json.put("ACTION", action);
            for (int i = 0; i + 1 < nameValues.length; i += 2) {
                if (nameValues[i + 1] != null) {
                    json.put((String) nameValues[i], nameValues[i + 1]);
                }
            }
        } catch (JSONException e) {
            // org.json reports an unusable value, such as a non-finite number, as JSONException,
            // turned here into an unchecked error.
            throw new IllegalArgumentException("invalid request value for " + action, e);
        }
        return json;
    }

    /**
     * Posts the request and returns the answer's text; the session cookie goes with the request
     * and a new one from the answer is kept. A failed exchange (no connection, no answer, an HTTP
     * error status) throws {@link HTTPExchangeException}.
     */
    private String post(boolean verbose, String url, JSONObject body, ApiLogger logger) {
        String action = body.optString("ACTION");
        // Fails before any connection is opened, with the action in the message.
        if (url == null || url.isEmpty()) {
            throw new HTTPExchangeException(action + ": no URL");
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            // A cookie is sent only once a session is known, so the first INIT starts a new one.
            if (sessionId != null) {
                connection.setRequestProperty("Cookie", SESSION_COOKIE + "=" + sessionId);
            }
            byte[] payload = body.toString().getBytes(UTF8);
            // Sets Content-Length so the body is streamed without buffering; it must be set before
            // getOutputStream.
            connection.setFixedLengthStreamingMode(payload.length);
            if (verbose) {
                logger.log(LOG_TAG, 1, action + " -> " + url);
            }
            OutputStream out = connection.getOutputStream();
            try {
                out.write(payload);
            } finally {
                out.close();
            }
            // Blocks until the status line arrives or the read timeout passes.
            int status = connection.getResponseCode();
            // The cookie is taken before the status check, so an error answer that sets a session
            // still updates sessionId.
            keepSession(connection.getHeaderFields());
            // Any status outside 200 to 299 fails without reading the body.
            if (status < 200 || status >= 300) {
                throw new HTTPExchangeException(action + ": HTTP " + status);
            }
            String answer = read(connection.getInputStream());
            if (verbose) {
                logger.log(LOG_TAG, 1, action + " <- " + status + ", " + answer.length() + " chars");
            }
            return answer;
        } catch (IOException e) {
            // Only I/O failures are logged here; the status exception above is not an IOException
            // and passes straight through.
            logger.log(LOG_TAG, 4, action + " failed: " + e);
            throw new HTTPExchangeException(action + ": " + e.getMessage(), e);
        } finally {
            if (connection != null) {
                // Runs on success and on every failure.
                connection.disconnect();
            }
        }
    }

    private void keepSession(Map<String, List<String>> headers) {
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            // The map holds a null key for the status line; equalsIgnoreCase(null) is false, so
            // that entry is skipped.
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                for (String cookie : header.getValue()) {
                    if (cookie.startsWith(SESSION_COOKIE + "=")) {
                        int end = cookie.indexOf(';');
                        // "JSESSIONID=abc123; Path=/; Secure" gives abc123; a cookie with no
                        // attributes runs to its end, and when several match, the last one wins.
                        sessionId = cookie.substring(SESSION_COOKIE.length() + 1, end < 0 ? cookie.length() : end);
                    }
                }
            }
        }
    }

    /**
     * Reads to the end in 4096-byte chunks and decodes once at the end, so multi-byte characters
     * split across chunks stay intact; the stream is closed in all cases.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), UTF8);
        } finally {
            in.close();
        }
    }
}
