/*
 * Fetches, reads and answers pending account and payment requests against a management server over
 * JSON. Each request method first runs ActivationManager's UUID and activation checks. It then
 * either unlocks the stored secret data with the entered PIN and sends hashed identifiers, or, in
 * the cached variants, sends none and relies on the session held by the shared ServerClient. A
 * response fails when it has an "ERROR" string or a "code" other than 0. Otherwise "result"
 * becomes AccountRequest or PaymentRequest objects or a boolean outcome for the callback. Approve
 * and reject sign "requestId:action:counter" with HMAC-SHA256 and save the secret data before
 * contacting the server.
 */
package AlvoVik;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one ServerClient for its whole life, so a session id set by fakeSessionIfNeeded stays on
 * the client that later requests from the same object use.
 */
final class WatchlistSource {
    /**
     * Supplies the logger, the two stores and mgmtUrl, which is the base address passed to every
     * server call.
     */
    private IbKeyClient context;
    /**
     * Key names looked up in the JSON returned by readKeys and in server responses; none is
     * reassigned in this class.
     */
    private String serialNoKey = "serialNo";
    private String ocraKeyName = "ocraKey";
    private String counterKey = "counter";
    private String errorKey = "ERROR";
    private String codeKey = "code";
    private String resultKey = "result";
    private ServerClient serverClient;
    private ClientDelegate keyStore;
    private PreferenceStore settings;
    private ApiLogger logger;
    /**
     * Set once from the logger's session id at construction. It is then used as the identifier for
     * the UUID check, for readKeys and saveKeys, and as the input to the SHA-1 hash sent to the
     * server.
     */
    private String deviceId;
    /**
     * Action codes placed in the middle of the signed string. Only the approve and reject codes
     * are used in this class.
     */
    private String approveAction = "APR";
    private String rejectAction = "REJ";
    private String enrolAction = "ENR";
    private String disenrolAction = "DISENR";

    /**
     * Copies references out of the context instead of keeping lookups. Later changes to
     * ctx.logger, ctx.prefs or ctx.store are therefore not seen here, except through this.context.
     */
    WatchlistSource(IbKeyClient ctx) {
        this.context = ctx;
        this.serverClient = new ServerClient();
        this.logger = ctx.logger;
        this.keyStore = ctx.prefs;
        this.settings = ctx.store;
        // Read once here. A later change to the logger's session id is not picked up by this
        // object.
        this.deviceId = this.logger.getSessionId();
    }

    /**
     * Used only by the cached variants, which send no serial or device hash. When the logger
     * reports isSecure, a fixed session id is put on the shared ServerClient before the request.
     * Otherwise the client keeps whatever session it already had.
     */
    private void fakeSessionIfNeeded() {
        if (this.context.logger.isSecure()) {
            this.serverClient.setSessionId("fakeSessionId");
        }

    }

    /**
     * Lists requests using PIN-unlocked credentials. At most one of fetchDays and fetchCount may
     * be set; -1 means "not given". Checks run in order, and the first failure ends the call: the
     * parameter combination, the UUID check, the activation check, reading keys, requestInit, then
     * the response's error and code fields. Only the parameter check and the key or response
     * failures call onError here. The ActivationManager checks and requestInit receive the
     * callback themselves and, when they return false, this method does nothing further.
     */
    void getTransactions(boolean verboseMode, String enteredPin, int fetchDays, int fetchCount, AccountRequestsCallback callback) {
        this.logger.log("IBKey Direct Debits", 2, "directDebitsGetTransactions start");
        // Passing both limits is rejected before any check or network use. For example, days=7 and
        // count=10 gives ERROR, while days=7 and count=-1 proceeds.
        if (fetchDays != -1 && fetchCount != -1) {
            this.logger.log("IBKey Direct Debits", 3, "directDebitsGetTransactions does not support days and count parameter together");
            callback.onError(ErrorCode.ERROR);
        } else if (!ActivationManager.checkUuidUnchangedOrFail(verboseMode, this.deviceId, this.logger, this.context, this.settings, callback)) {
            // no-op
        } else if (!ActivationManager.checkActivated(verboseMode, this.logger, this.context, this.keyStore, callback)) {
            // no-op
        } else {
            try {
                // The raw device id is never sent; only this SHA-1 hex digest is.
                // NoSuchAlgorithmException from the digest lookup falls into the shared catch
                // below.
                String imeiCommandParameterHash = EncryptedDataUtils.hashString("SHA-1", this.deviceId);
                // A null result means the secret data could not be read with this PIN. This is
                // reported as FAILED_TO_READ_DATA before any server request is made.
                JSONObject secretData = PhoneAuthUtils.readKeys(verboseMode, enteredPin, this.deviceId, this.keyStore, this.settings, this.logger);
                if (secretData == null) {
                    callback.onError(ErrorCode.FAILED_TO_READ_DATA);
                } else {
                    // optString with a null default lets a missing serial pass through as null
                    // instead of throwing.
                    String hashedSerialNo = secretData.optString(this.serialNoKey, null);
                    // The server request happens only if requestInit returns true. When it is
                    // false, no callback is invoked from this method.
                    if (ActivationManager.requestInit(verboseMode, "DD_GET_TRANSACTIONS", this.logger, this.serverClient, this.context, callback)) {
                        String days;
                        // Converts -1 to null so the server call can tell an absent limit from a
                        // value. For example, fetchDays=30 gives "30", and -1 gives null.
                        if (fetchDays == -1) {
                            days = null;
                        } else {
                            days = Integer.toString(fetchDays);
                        }

                        String count;
                        if (fetchCount == -1) {
                            count = null;
                        } else {
                            count = Integer.toString(fetchCount);
                        }

                        String fetchTransactionsResponse = this.serverClient.fetchTransactions(verboseMode, hashedSerialNo, imeiCommandParameterHash, days, count, this.context.mgmtUrl, this.logger);
                        if (verboseMode) {
                            // The response is passed through redactListResponse before logging.
                            // The logged text is therefore the raw response only when
                            // IbKeyClient.verbose is set.
                            this.logger.log("IBKey Direct Debits", 1, "directDebitsGetTransactions HTTP response: " + this.redactListResponse(fetchTransactionsResponse));
                        }

                        // A response that is not a JSON object throws JSONException, which the
                        // catch turns into ERROR.
                        JSONObject jsonObj = new JSONObject(fetchTransactionsResponse);
                        String errorCheck = jsonObj.optString(this.errorKey, null);
                        // An "ERROR" field wins over "code": its presence fails the call even if
                        // code is 0.
                        if (errorCheck != null) {
                            this.logger.log("IBKey Direct Debits", 4, "directDebitsGetTransactions error: " + errorCheck);
                            callback.onError(ErrorCode.ERROR);
                        } else {
                            // A missing "code" defaults to -1, so a response without it is treated
                            // as a failure.
                            int codeCheck = jsonObj.optInt(this.codeKey, -1);
                            if (codeCheck != 0) {
                                this.logger.log("IBKey Direct Debits", 4, "directDebitsGetTransactions error code: " + codeCheck);
                                callback.onError(ErrorCode.ERROR);
                            } else {
                                // getJSONArray throws if "result" is missing or not an array,
                                // which ends in ERROR. An empty array gives a zero-length
                                // AccountRequest[], which is still delivered through
                                // onAccountRequests.
                                JSONArray ddRequests = jsonObj.getJSONArray(this.resultKey);
                                int ddCount = ddRequests.length();
                                AccountRequest[] result = new AccountRequest[ddCount];

                                // Each element must be a JSON object. A non-object entry makes
                                // getJSONObject throw, and the whole list fails instead of being
                                // partly returned.
                                for (int i = 0; i < ddCount; i++) {
                                    result[i] = AccountRequest.fromJson(ddRequests.getJSONObject(i));
                                }

                                if (verboseMode) {
                                    this.logger.log("IBKey Direct Debits", 1, "directDebitsGetTransactions result: " + Arrays.toString(result));
                                }

                                callback.onAccountRequests(result);
                            }
                        }
                    }
                }
            } catch (NoSuchAlgorithmException | JSONException | HTTPExchangeException e) {
                // Every exception path reports the same generic ERROR. The specific exception is
                // kept only in the log.
                this.logger.logException("IBKey Direct Debits", "directDebitsGetTransactions Exception: ", e);
                callback.onError(ErrorCode.ERROR);
            }

        }
    }

    /**
     * Same listing as getTransactions, but without a PIN. No keys are read, no requestInit is
     * called, and the serial and device hash are sent as null, so the server must identify the
     * caller from the client's session.
     */
    void getTransactionsCached(boolean verboseMode, int fetchDays, int fetchCount, AccountRequestsCallback callback) {
        this.logger.log("IBKey Direct Debits", 2, "directDebitsGetTransactionsCached start");
        if (fetchDays != -1 && fetchCount != -1) {
            // The log text reuses the non-cached method name. The rule is the same: both limits
            // set means ERROR.
            this.logger.log("IBKey Direct Debits", 3, "directDebitsGetTransactions does not support days and count parameter together");
            callback.onError(ErrorCode.ERROR);
        } else if (!ActivationManager.checkUuidUnchangedOrFail(verboseMode, this.deviceId, this.logger, this.context, this.settings, callback)) {
            // no-op
        } else if (!ActivationManager.checkActivated(verboseMode, this.logger, this.context, this.keyStore, callback)) {
            // no-op
        } else {
            try {
                // Must run before fetchTransactions so that the session id is in place for this
                // unauthenticated request.
                this.fakeSessionIfNeeded();
                String days;
                if (fetchDays == -1) {
                    days = null;
                } else {
                    days = Integer.toString(fetchDays);
                }

                String count;
                if (fetchCount == -1) {
                    count = null;
                } else {
                    count = Integer.toString(fetchCount);
                }

                // Null serial and hash tell the server call to send no device credentials. Only
                // days or count vary.
                String fetchTransactionsResponse = this.serverClient.fetchTransactions(verboseMode, null, null, days, count, this.context.mgmtUrl, this.logger);
                if (verboseMode) {
                    this.logger.log("IBKey Direct Debits", 1, "directDebitsGetTransactionsCached HTTP response: " + this.redactListResponse(fetchTransactionsResponse));
                }

                JSONObject jsonObj = new JSONObject(fetchTransactionsResponse);
                String errorCheck = jsonObj.optString(this.errorKey, null);
                if (errorCheck != null) {
                    this.logger.log("IBKey Direct Debits", 4, "directDebitsGetTransactionsCached error: " + errorCheck);
                    // Two server messages, matched case-insensitively, become
                    // DIRECT_DEBIT_NO_EXISTING_SESSION, so callers can tell "no session" apart.
                    // For example, "no existing session" maps there, while "Timeout" maps to
                    // ERROR.
                    if (!errorCheck.equalsIgnoreCase("No existing session") && !errorCheck.equalsIgnoreCase("No accounts found")) {
                        callback.onError(ErrorCode.ERROR);
                    } else {
                        callback.onError(ErrorCode.DIRECT_DEBIT_NO_EXISTING_SESSION);
                    }

                    // Returns explicitly because, unlike the nested form of getTransactions, the
                    // code below is not in an else branch.
                    return;
                }

                // Same code rule as the PIN path: a missing code reads as -1 and fails.
                int codeCheck = jsonObj.optInt(this.codeKey, -1);
                if (codeCheck != 0) {
                    this.logger.log("IBKey Direct Debits", 4, "directDebitsGetTransactionsCached error code: " + codeCheck);
                    callback.onError(ErrorCode.ERROR);
                } else {
                    // Same parsing as getTransactions: a missing or non-array "result" throws into
                    // the catch, and an empty list yields an empty array.
                    JSONArray ddRequests = jsonObj.getJSONArray(this.resultKey);
                    int ddCount = ddRequests.length();
                    AccountRequest[] result = new AccountRequest[ddCount];

                    for (int i = 0; i < ddCount; i++) {
                        result[i] = AccountRequest.fromJson(ddRequests.getJSONObject(i));
                    }

                    if (verboseMode) {
                        this.logger.log("IBKey Direct Debits", 1, "directDebitsGetTransactionsCached result: " + Arrays.toString(result));
                    }

                    callback.onAccountRequests(result);
                }

                return;
            } catch (JSONException | HTTPExchangeException e) {
                this.logger.logException("IBKey Direct Debits", "directDebitsGetTransactionsCached Exception: ", e);
                callback.onError(ErrorCode.ERROR);
            }

        }
    }

    /**
     * Fetches one request by id using PIN-unlocked credentials. The check order, hashing and error
     * handling match getTransactions. The result is a single PaymentRequest delivered through
     * onRequest.
     */
    void getRequestById(boolean verboseMode, String enteredPin, String requestId, RequestCallback callback) {
        this.logger.log("IBKey Direct Debits", 2, "directDebitsGetRequestById start");
        if (!ActivationManager.checkUuidUnchangedOrFail(verboseMode, this.deviceId, this.logger, this.context, this.settings, callback)) {
            // no-op
        } else if (!ActivationManager.checkActivated(verboseMode, this.logger, this.context, this.keyStore, callback)) {
            // no-op
        } else {
            try {
                String imeiCommandParameterHash = EncryptedDataUtils.hashString("SHA-1", this.deviceId);

                JSONObject secretData = PhoneAuthUtils.readKeys(verboseMode, enteredPin, this.deviceId, this.keyStore, this.settings, this.logger);
                if (secretData == null) {
                    callback.onError(ErrorCode.FAILED_TO_READ_DATA);
                } else {
                    String hashedSerialNo = secretData.optString(this.serialNoKey, null);
                    // The init label differs from the listing call, so the server-side preparation
                    // is specific to fetching one item.
                    if (ActivationManager.requestInit(verboseMode, "DD_GET_TRANSACTION", this.logger, this.serverClient, this.context, callback)) {
                        String fetchRequestResponse = this.serverClient.fetchRequest(verboseMode, hashedSerialNo, imeiCommandParameterHash, requestId, this.context.mgmtUrl, this.logger);
                        if (verboseMode) {
                            // Uses the single-object redactor because "result" here is one
                            // request, possibly encoded as a JSON string.
                            this.logger.log("IBKey Direct Debits", 1, "directDebitsGetTransaction HTTP response: " + this.redactObjectResponse(fetchRequestResponse));
                        }

                        JSONObject jsonObj = new JSONObject(fetchRequestResponse);
                        String errorCheck = jsonObj.optString(this.errorKey, null);
                        if (errorCheck != null) {
                            this.logger.log("IBKey Direct Debits", 4, "directDebitsGetTransaction error: " + errorCheck);
                            callback.onError(ErrorCode.ERROR);
                        } else {
                            int codeCheck = jsonObj.optInt(this.codeKey, -1);
                            if (codeCheck != 0) {
                                this.logger.log("IBKey Direct Debits", 4, "directDebitsGetTransaction error code: " + codeCheck);
                                callback.onError(ErrorCode.ERROR);
                            } else {
                                // "result" is read as a string. A nested object is returned by
                                // optString as its JSON text, and a missing field gives null,
                                // which is passed on to PaymentRequest.parse.
                                String req = jsonObj.optString(this.resultKey, null);
                                PaymentRequest result = PaymentRequest.parse(req);
                                if (verboseMode) {
                                    this.logger.log("IBKey Direct Debits", 1, "directDebitsGetRequestById result: " + result.toString());
                                }

                                callback.onRequest(result);
                            }
                        }
                    }
                }
            } catch (NoSuchAlgorithmException | JSONException | HTTPExchangeException e) {
                this.logger.logException("IBKey Direct Debits", "directDebitsGetRequestById Exception: ", e);
                callback.onError(ErrorCode.ERROR);
            }

        }
    }

    /**
     * PIN-less counterpart of getRequestById. It sends null serial and hash after
     * fakeSessionIfNeeded, skips requestInit, and maps the two session-related error messages to
     * DIRECT_DEBIT_NO_EXISTING_SESSION.
     */
    void getRequestByIdCached(boolean verboseMode, String requestId, RequestCallback callback) {
        this.logger.log("IBKey Direct Debits", 2, "directDebitsGetRequestByIdCached start");
        if (!ActivationManager.checkUuidUnchangedOrFail(verboseMode, this.deviceId, this.logger, this.context, this.settings, callback)) {
            // no-op
        } else if (!ActivationManager.checkActivated(verboseMode, this.logger, this.context, this.keyStore, callback)) {
            // no-op
        } else {
            try {
                this.fakeSessionIfNeeded();
                String fetchRequestResponse = this.serverClient.fetchRequest(verboseMode, null, null, requestId, this.context.mgmtUrl, this.logger);
                if (verboseMode) {
                    this.logger.log("IBKey Direct Debits", 1, "directDebitsGetTransactionCached HTTP response: " + this.redactObjectResponse(fetchRequestResponse));
                }

                JSONObject jsonObj = new JSONObject(fetchRequestResponse);
                String errorCheck = jsonObj.optString(this.errorKey, null);
                if (errorCheck != null) {
                    this.logger.log("IBKey Direct Debits", 4, "directDebitsGetTransactionCached error: " + errorCheck);
                    // Checks the same two messages as getTransactionsCached, including "No
                    // accounts found", so a single-request fetch reports a missing account the
                    // same way as a missing session.
                    if (!errorCheck.equalsIgnoreCase("No existing session") && !errorCheck.equalsIgnoreCase("No accounts found")) {
                        callback.onError(ErrorCode.ERROR);
                    } else {
                        callback.onError(ErrorCode.DIRECT_DEBIT_NO_EXISTING_SESSION);
                    }

                    return;
                }

                int codeCheck = jsonObj.optInt(this.codeKey, -1);
                if (codeCheck != 0) {
                    this.logger.log("IBKey Direct Debits", 4, "directDebitsGetTransactionCached error code: " + codeCheck);
                    callback.onError(ErrorCode.ERROR);
                } else {
                    // As in the PIN path, the string form of "result" is handed to
                    // PaymentRequest.parse, and a missing field gives null.
                    String req = jsonObj.optString(this.resultKey, null);
                    PaymentRequest result = PaymentRequest.parse(req);
                    if (verboseMode) {
                        this.logger.log("IBKey Direct Debits", 1, "directDebitsGetRequestByIdCached result: " + result.toString());
                    }

                    callback.onRequest(result);
                }

                return;
            } catch (JSONException | HTTPExchangeException e) {
                this.logger.logException("IBKey Direct Debits", "directDebitsGetRequestByIdCached Exception: ", e);
                callback.onError(ErrorCode.ERROR);
            }

        }
    }

    /**
     * Approves one request. After the checks, it unlocks the secret data with the PIN and signs
     * "requestId:APR:counter" with the stored key. It saves the secret data, then sends the
     * signature along with the optional app ids. On success, onResult receives the server's
     * csr_review_required flag.
     */
    void approveTransaction(boolean verboseMode, String enteredPin, String requestId, long[] appsIds, SeamlessListener callback) {
        this.logger.log("IBKey Direct Debits", 2, "directDebitsApproveTransaction start");
        if (!ActivationManager.checkUuidUnchangedOrFail(verboseMode, this.deviceId, this.logger, this.context, this.settings, callback)) {
            // no-op
        } else if (!ActivationManager.checkActivated(verboseMode, this.logger, this.context, this.keyStore, callback)) {
            // no-op
        } else {
            try {
                String imeiCommandParameterHash = EncryptedDataUtils.hashString("SHA-1", this.deviceId);

                JSONObject secretData = PhoneAuthUtils.readKeys(verboseMode, enteredPin, this.deviceId, this.keyStore, this.settings, this.logger);
                if (secretData == null) {
                    callback.onError(ErrorCode.FAILED_TO_READ_DATA);
                } else {
                    String hashedSerialNo = secretData.optString(this.serialNoKey, null);
                    // The key is stored as hex and the counter as a string. A missing counter
                    // gives null, and string concatenation then places the literal text "null" in
                    // the signed string.
                    String ocraKey = secretData.optString(this.ocraKeyName, null);
                    String count = secretData.optString(this.counterKey, null);
                    // For example, requestId "42" with counter "5" gives "42:APR:5" before the
                    // leading-zero step below.
                    String thingsToSign = requestId + ":" + this.approveAction + ":" + count;
                    thingsToSign = SrpCalculator.stripLeadingZeroHex(thingsToSign);
                    // The hex key is decoded to bytes and leading zero bytes are stripped before
                    // it is used as the HMAC key. The server must apply the same steps to the key
                    // for the signatures to match.
                    byte[] secretBytes = CryptoUtil.hexToBytes(ocraKey);
                    secretBytes = CryptoUtil.stripLeadingZero(secretBytes);
                    byte[] sha256 = SrpCalculator.hmacSha256(secretBytes, thingsToSign.getBytes());
                    // The 32-byte HMAC-SHA256 digest is sent as hex text, so the signature is 64
                    // characters.
                    String ocraResponse = CryptoUtil.toHex(sha256);
                    // The secret data is saved before the server is contacted. A save failure
                    // stops the approval with FAILED_TO_SAVE_DATA, so no signed request is sent.
                    if (!PhoneAuthUtils.saveKeys(verboseMode, enteredPin, this.deviceId, secretData, this.keyStore, this.settings, this.logger)) {
                        this.logger.log("IBKey Direct Debits", 4, "PhoneAuthUtils.phoneAuthSaveKeys failed");
                        callback.onError(ErrorCode.FAILED_TO_SAVE_DATA);
                    } else if (ActivationManager.requestInit(verboseMode, "DD_APPROVE_TRANSACTION", this.logger, this.serverClient, this.context, callback)) {
                        // When appsIds is null the builder stays empty, so an empty string is sent
                        // instead of null.
                        StringBuilder appsIdsString = new StringBuilder();
                        if (appsIds != null) {
                            com.google.android.gms.common.util.ArrayUtils.writeArray(appsIdsString, appsIds);
                        }

                        String approveTransactionRequestResponse = this.serverClient.approveTransactionRequest(verboseMode, hashedSerialNo, imeiCommandParameterHash, requestId, appsIdsString.toString(), ocraResponse, this.context.mgmtUrl, this.logger);
                        if (verboseMode) {
                            // Unlike the fetch calls, this response is logged in verbose mode
                            // without passing through a redactor.
                            this.logger.log("IBKey Direct Debits", 1, "directDebitsApproveTransaction HTTP response: " + approveTransactionRequestResponse);
                        }

                        JSONObject jsonObj = new JSONObject(approveTransactionRequestResponse);
                        String errorCheck = jsonObj.optString(this.errorKey, null);
                        if (errorCheck != null) {
                            this.logger.log("IBKey Direct Debits", 4, "directDebitsApproveTransaction error: " + errorCheck);
                            callback.onError(ErrorCode.ERROR);
                        } else {
                            int codeCheck = jsonObj.optInt(this.codeKey, -1);
                            if (codeCheck != 0) {
                                this.logger.log("IBKey Direct Debits", 4, "directDebitsApproveTransaction error code: " + codeCheck);
                                ErrorCode errorCode = ErrorCode.ERROR;
                                // Two codes get specific errors: 2 gives
                                // DIRECT_DEBIT_REQUEST_EXPIRED and 3 gives
                                // DIRECT_DEBIT_INVALID_REQUEST_ID. Any other non-zero code,
                                // including the -1 default for a missing code, stays ERROR.
                                if (codeCheck == 2) {
                                    errorCode = ErrorCode.DIRECT_DEBIT_REQUEST_EXPIRED;
                                }

                                if (codeCheck == 3) {
                                    errorCode = ErrorCode.DIRECT_DEBIT_INVALID_REQUEST_ID;
                                }

                                callback.onError(errorCode);
                            } else {
                                // A missing flag defaults to false, so success without the field
                                // reports no review required.
                                boolean csrReviewRequired = jsonObj.optBoolean("csr_review_required", false);
                                this.logger.log("IBKey Direct Debits", 2, "directDebitsApproveTransaction succeeded");
                                callback.onResult(csrReviewRequired);
                            }
                        }
                    }
                }
            } catch (NoSuchAlgorithmException | JSONException | HTTPExchangeException | InvalidKeyException e) {
                this.logger.logException("IBKey Direct Debits", "directDebitsApproveTransaction Exception: ", e);
                callback.onError(ErrorCode.ERROR);
            }

        }
    }

    /**
     * Rejects one request. It follows approveTransaction step for step, but signs with the reject
     * action code, sends no app ids, and reports success as onResult(false).
     */
    void rejectTransaction(boolean verboseMode, String enteredPin, String requestId, SeamlessListener callback) {
        this.logger.log("IBKey Direct Debits", 2, "directDebitsRejectTransaction start");
        if (!ActivationManager.checkUuidUnchangedOrFail(verboseMode, this.deviceId, this.logger, this.context, this.settings, callback)) {
            // no-op
        } else if (!ActivationManager.checkActivated(verboseMode, this.logger, this.context, this.keyStore, callback)) {
            // no-op
        } else {
            try {
                String imeiCommandParameterHash = EncryptedDataUtils.hashString("SHA-1", this.deviceId);

                JSONObject secretData = PhoneAuthUtils.readKeys(verboseMode, enteredPin, this.deviceId, this.keyStore, this.settings, this.logger);
                if (secretData == null) {
                    callback.onError(ErrorCode.FAILED_TO_READ_DATA);
                } else {
                    String hashedSerialNo = secretData.optString(this.serialNoKey, null);
                    String ocraKey = secretData.optString(this.ocraKeyName, null);
                    String count = secretData.optString(this.counterKey, null);
                    // For example, requestId "42" with counter "5" gives "42:REJ:5". The differing
                    // action code keeps a reject signature from matching an approve for the same
                    // request and counter.
                    String thingsToSign = requestId + ":" + this.rejectAction + ":" + count;
                    thingsToSign = SrpCalculator.stripLeadingZeroHex(thingsToSign);
                    byte[] secretBytes = CryptoUtil.hexToBytes(ocraKey);
                    secretBytes = CryptoUtil.stripLeadingZero(secretBytes);
                    byte[] sha256 = SrpCalculator.hmacSha256(secretBytes, thingsToSign.getBytes());
                    String ocraResponse = CryptoUtil.toHex(sha256);
                    // As in approve, a failed save ends the call before requestInit or any network
                    // use.
                    if (!PhoneAuthUtils.saveKeys(verboseMode, enteredPin, this.deviceId, secretData, this.keyStore, this.settings, this.logger)) {
                        this.logger.log("IBKey Direct Debits", 4, "PhoneAuthUtils.phoneAuthSaveKeys failed");
                        callback.onError(ErrorCode.FAILED_TO_SAVE_DATA);
                    } else if (ActivationManager.requestInit(verboseMode, "DD_REJECT_TRANSACTION", this.logger, this.serverClient, this.context, callback)) {
                        String rejectTransactionRequestResponse = this.serverClient.rejectTransactionRequest(verboseMode, hashedSerialNo, imeiCommandParameterHash, requestId, ocraResponse, this.context.mgmtUrl, this.logger);
                        if (verboseMode) {
                            this.logger.log("IBKey Direct Debits", 1, "directDebitsRejectTransaction HTTP response: " + rejectTransactionRequestResponse);
                        }

                        JSONObject jsonObj = new JSONObject(rejectTransactionRequestResponse);
                        String errorCheck = jsonObj.optString(this.errorKey, null);
                        if (errorCheck != null) {
                            this.logger.log("IBKey Direct Debits", 4, "directDebitsRejectTransaction error: " + errorCheck);
                            callback.onError(ErrorCode.ERROR);
                        } else {
                            int codeCheck = jsonObj.optInt(this.codeKey, -1);
                            if (codeCheck != 0) {
                                this.logger.log("IBKey Direct Debits", 4, "directDebitsRejectTransaction error code: " + codeCheck);
                                ErrorCode errorCode = ErrorCode.ERROR;
                                // Uses the same code mapping as approve: 2 means expired, 3 means
                                // invalid id, and anything else is ERROR.
                                if (codeCheck == 2) {
                                    errorCode = ErrorCode.DIRECT_DEBIT_REQUEST_EXPIRED;
                                }

                                if (codeCheck == 3) {
                                    errorCode = ErrorCode.DIRECT_DEBIT_INVALID_REQUEST_ID;
                                }

                                callback.onError(errorCode);
                            } else {
                                this.logger.log("IBKey Direct Debits", 2, "directDebitsRejectTransaction succeeded");
                                // The server's csr_review_required field is not read on reject;
                                // false is always reported.
                                callback.onResult(false);
                            }
                        }
                    }
                }
            } catch (NoSuchAlgorithmException | JSONException | HTTPExchangeException | InvalidKeyException e) {
                this.logger.logException("IBKey Direct Debits", "directDebitsRejectTransaction Exception: ", e);
                callback.onError(ErrorCode.ERROR);
            }

        }
    }

    /**
     * Replaces the value of each listed field that is present with the text "<redacted>". It
     * changes the given object in place and returns that same object. Absent fields are not added,
     * and a null argument is returned unchanged.
     */
    private JSONObject redactSensitiveFields(JSONObject jsonObj) throws JSONException {
        if (jsonObj != null) {
            if (jsonObj.has("request_list")) {
                jsonObj.put("request_list", "<redacted>");
            }

            if (jsonObj.has("aggr_list")) {
                jsonObj.put("aggr_list", "<redacted>");
            }

            if (jsonObj.has("aggr_list_html_base64")) {
                jsonObj.put("aggr_list_html_base64", "<redacted>");
            }

            if (jsonObj.has("amount")) {
                jsonObj.put("amount", "<redacted>");
            }

            if (jsonObj.has("currency")) {
                jsonObj.put("currency", "<redacted>");
            }

            if (jsonObj.has("from_bank")) {
                jsonObj.put("from_bank", "<redacted>");
            }
        }

        return jsonObj;
    }

    /**
     * Redacts each request object in the "result" array before the response is logged. Redaction
     * happens only when IbKeyClient.verbose is off; with it on, or with a null response, the text
     * comes back unchanged.
     */
    private String redactListResponse(String response) {
        if (response != null && !IbKeyClient.verbose) {
            try {
                JSONObject jsonObj = new JSONObject(response);
                // optJSONArray returns null for a missing or non-array "result". Then nothing is
                // redacted, but the response is still re-serialised.
                JSONArray ddListResponse = jsonObj.optJSONArray(this.resultKey);
                if (ddListResponse != null) {
                    int ddCount = ddListResponse.length();

                    for (int i = 0; i < ddCount; ++i) {
                        // The array's objects are changed in place, so jsonObj.toString below
                        // already contains the redacted values. Any non-object entry throws, which
                        // gives the fixed exception text.
                        JSONObject ddRequest = ddListResponse.getJSONObject(i);
                        ddRequest = this.redactSensitiveFields(ddRequest);
                    }
                }

                // The output is the re-serialised JSON, so key order and spacing may differ from
                // the server's text even when nothing was redacted.
                response = jsonObj.toString();
                return response;
            } catch (JSONException e) {
                // On any parse failure, a fixed marker is logged instead of the raw response, so
                // unparsed content never reaches the log.
                response = "redactDDResponse JSONException";
                return response;
            }
        } else {
            return response;
        }
    }

    /**
     * Single-object counterpart of redactListResponse; a string "result" is parsed, redacted and
     * stored back as a string, and a missing "result" gives null, which redactSensitiveFields
     * ignores.
     */
    private String redactObjectResponse(String response) {
        if (response != null && !IbKeyClient.verbose) {
            try {
                JSONObject jsonObj = new JSONObject(response);
                JSONObject ddRequest = jsonObj.optJSONObject(this.resultKey);
                // When "result" is a JSON string, editing a parsed copy would not change jsonObj,
                // so the redacted copy is written back as a string to keep the logged shape.
                if (ddRequest == null && jsonObj.opt(this.resultKey) instanceof String) {
                    ddRequest = new JSONObject(jsonObj.getString(this.resultKey));
                    jsonObj.put(this.resultKey, this.redactSensitiveFields(ddRequest).toString());
                }
                // When "result" is an object, this redacts it in place. When it was a string, the
                // copy has already been redacted above, and this second pass changes nothing.
                this.redactSensitiveFields(ddRequest);
                response = jsonObj.toString();
                return response;
            } catch (JSONException e) {
                response = "redactDDResponse JSONException";
                return response;
            }
        } else {
            return response;
        }
    }
}
