/*
 * Runs a PIN change as a chain of blocking steps: a UUID check, reading the stored keys, an init
 * request, an SRP handshake with the server, fetching OCRA parameters, and finally sending an OCRA
 * response with the RSA-encrypted PIN and saving new keys. Each step calls the next only on
 * success. On an error it reports an ErrorCode to its listener, calls session.sanitizeData(), and
 * the chain stops. Steps share state through the session: savedRequest collects fields that later
 * steps read, session.session holds the SRP values, and attemptCount bounds the SRP init retries.
 * checkUuid() starts the flow and turns any thrown exception into ErrorCode.ERROR.
 */
package AlvoVik;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every step reads and writes fields of the one session given to the constructor, so a handler and
 * its session go together for the whole flow.
 */
final class PinChangeHandler {
    private static final String LOG_TAG = "IBKey PIN Change";
    /**
     * Upper bound for session.attemptCount in srpInit3(); once the count reaches it, a further
     * parameter mismatch fails with SRPINIT_LOOP_SAFEGUARD instead of retrying.
     */
    private static final int maxLoopCount = 5;

    /**
     * Shared with the caller: savedRequest, the SRP config, attemptCount, the URLs, store, prefs
     * and listener are all reached through this reference.
     */
    private IbKeyClient session;
    private ServerClient httpClient;

    PinChangeHandler(IbKeyClient session) {
        this.session = session;
        // The same ServerClient sends every request of the flow, from the init request to the
        // final pin change.
        this.httpClient = new ServerClient();
    }

    /**
     * Sends the OCRA challenge response and the RSA-encrypted new PIN to the server. If the server accepts the change,
     * the new keys are stored via saveKeysAsAdditionalUser2().
     * Called from constructChallengeResponse().
     * @ param debug - if true then logging will happen
     */
    private void sendPinChange(boolean debug, String pin, String newPin, String challengeResponse, String confirmPin, ApiLogger l, PreferenceStore store,
                                ClientDelegate prefs, final SeamlessListener callback) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Logging follows one pattern in this file: level 1 on entry to a step, level 2 for
        // details and successes, level 4 for every failure.
        if (debug) l.log(LOG_TAG, 1,"sendPinChange() called");

        // IN: challenge response, encrypted new pin, serial number
        // OUT: result
        JSONObject requestParams = session.savedRequest;

        // Modulus and exponent were stored as hex strings by startOcraInitialization(), so both
        // are parsed in base 16. confirmPin is the value encrypted here, and it is also the value
        // hashed in constructChallengeResponse().
        String rsaEncryptedPin = SrpMath.encryptRsa(confirmPin, new BigInteger(requestParams.getString("modulus"), 16), new BigInteger(requestParams.getString("exponent"), 16));

        // send the PIN change request
        String pinChangeResponse = httpClient.sendPinChange(debug, IbKeyClient.verbose, challengeResponse, rsaEncryptedPin, requestParams.getString("serialNo"), session.mgmtUrl, l);
        if (debug) l.log(LOG_TAG, 2,"pin_change response: " + pinChangeResponse);

        // The callback here is the wrapper built in completeSrp(), so an error code reported here
        // travels up through that wrapper and the one in checkKeys().
        if (session.hasErrorResponse(pinChangeResponse)) {
            ErrorCode errorCode = IbKeyClient.parseErrorCode(session.getErrorMessage(pinChangeResponse));
            l.log(LOG_TAG, 4,"(PIN change) pinChangeResponse: " + pinChangeResponse);
            callback.onError(errorCode);
            session.sanitizeData();
        } else {
            // Boolean.parseBoolean gives true only for "true" in any letter case. A missing field,
            // null or any other text counts as a failed change.
            boolean result = Boolean.parseBoolean(ServerClient.extractValue(pinChangeResponse, "RESULT", l));

            if (!result) {
                l.log(LOG_TAG, 4,"Server responded that PIN change failed.");
                callback.onError(ErrorCode.PIN_CHANGE_FAILED);
                session.sanitizeData();
                return;
            }

            // store the new keys
            ActivationManager manager = new ActivationManager(session);
            // savedRequest still holds the OCRA key, serial number, counter and server parameters
            // gathered earlier. The callback is handed on unchanged for the key-saving step.
            manager.saveKeysAsAdditionalUser2(debug, confirmPin, newPin, requestParams, l, store, prefs, callback);
        }
    }

    /**
     * Generates the OCRA challenge response for the PIN change operation from the parameters stored in savedRequest,
     * then calls sendPinChange() with it.
     * @ param debug - if true then logging will happen
     */
    private void constructChallengeResponse(boolean debug, String pin, String newPin, String confirmPin, ApiLogger l, PreferenceStore store,
                                            ClientDelegate prefs, final SeamlessListener callback) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (debug) l.log(LOG_TAG, 1,"constructChallengeResponsePINChange() called");

        // Reads ocraKey and counter, put there by checkKeys(), and algo, challenge and hashAlgo,
        // put there by startOcraInitialization(). A missing key makes getString() or getInt()
        // throw JSONException, which ends in checkUuid()'s catch.
        JSONObject requestParams = session.savedRequest;

        // The challenge had its spaces removed when it was stored. It is passed through
        // SrpCalculator.decimalToHex() and upper-cased before use as the OCRA challenge.
        String ocraChallenge = SrpCalculator.decimalToHex(requestParams.getString("challenge")).toUpperCase();
        // Hashes a one-element array holding confirmPin with the algorithm the server named in
        // HASH_ALGO. The upper-cased hex result is one OCRA input.
        String key2Hashed = SrpCalculator.hashStringsHex(requestParams.getString("hashAlgo"), new String[]{confirmPin}).toUpperCase();

        // The counter is passed as lower-case hex from Integer.toHexString, for example a counter
        // of 26 becomes "1a". A negative counter would give its eight-digit two's-complement form.
        // The last two inputs are null.
        String challengeResponse = OcraCalculator.calculate(requestParams.getString("algo"), requestParams.getString("ocraKey"), Integer.toHexString(requestParams.getInt("counter")), ocraChallenge, key2Hashed, null,null);
        if (debug) l.log(LOG_TAG, 2,"Generated OCRA response: " + challengeResponse);

        // The OCRA response goes on together with the unchanged callback, so the result of the pin
        // change reaches the same listener.
        sendPinChange(debug, pin, newPin, challengeResponse, confirmPin, l, store, prefs, callback);
    }

    /**
     * OCRA initialization. Part of PIN change flow, called after SRP completes. First this method requests the OCRA parameters from the server (OCRA algorithm, exponent, modulus, hash algorithm, challenge),
     * saves them to savedRequest json object, and then calls constructChallengeResponse() to continue PIN change flow.
     * @ param debug - if true then logging will happen
     */
    private void startOcraInitialization(boolean debug, String pin, String newPin, String confirmPin, ApiLogger l, PreferenceStore store,
                                         ClientDelegate prefs, final SeamlessListener callback) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (debug) l.log(LOG_TAG, 1,"startOcraInitializationPINChange() called");

        // retrieve OCRA parameters
        String ocraInitializationResponse = httpClient.sendOcraInit(debug, session.mgmtUrl, l);
        // Each server call returns its response string before the next line runs, so the steps
        // below always see a complete response.
        if (debug) l.log(LOG_TAG, 2,"(PIN change) ocraInitializationResponse: " + ocraInitializationResponse);

        // An error response stops the flow before any field is written to savedRequest.
        if (session.hasErrorResponse(ocraInitializationResponse)) {
            ErrorCode errorCode = IbKeyClient.parseErrorCode(session.getErrorMessage(ocraInitializationResponse));
            l.log(LOG_TAG, 4,"(PIN change) ocraInitializationResponse: " + ocraInitializationResponse);
            callback.onError(errorCode);
            session.sanitizeData();
        } else {
            // save ocra parameters to json object
            JSONObject requestParams = session.savedRequest;

            // These fields must be stored in savedRequest before constructChallengeResponse() and
            // sendPinChange() read them with getString().
            requestParams.put("algo", ServerClient.extractValue(ocraInitializationResponse, "ALGO", l));
            requestParams.put("exponent", ServerClient.extractValue(ocraInitializationResponse, "EXPONENT", l));
            requestParams.put("modulus", ServerClient.extractValue(ocraInitializationResponse, "MODULUS", l));
            requestParams.put("hashAlgo", ServerClient.extractValue(ocraInitializationResponse, "HASH_ALGO", l));
            // Spaces are removed from CHALLENGE before storing, so constructChallengeResponse()
            // converts the value without them.
            requestParams.put("challenge", ServerClient.extractValue(ocraInitializationResponse, "CHALLENGE", l).replace(" ", ""));

            // Exponent and modulus are logged before the emptiness check, so an empty value still
            // shows in the debug log.
            if (debug) {
                l.log(LOG_TAG, 2,"ocra.exponent: " + requestParams.getString("exponent"));
                l.log(LOG_TAG, 2,"ocra.modulus: " + requestParams.getString("modulus"));
            }

            // An empty modulus or exponent would make the BigInteger parse in sendPinChange()
            // fail, so the flow stops here with a specific error code.
            if (requestParams.getString("modulus") == null || requestParams.getString("modulus").isEmpty() || requestParams.getString("exponent") == null || requestParams.getString("exponent").isEmpty()) {
                l.log(LOG_TAG, 4,"Error: modulus or exponent from GET_PARAMS is empty. Returning.");
                callback.onError(ErrorCode.MISSING_MODULUS_OR_EXPONENT);
                session.sanitizeData();
            } else {
                // Only reached with a non-empty modulus and exponent, which sendPinChange() later
                // parses as hex.
                constructChallengeResponse(debug, pin, newPin, confirmPin, l, store, prefs, callback);
            }
        }
    }

    /**
     * SRP completion step: computes K, M1 and M2, sends M1 to the server and verifies the server's M2.
     * On success continues with the OCRA initialization.
     * @ param debug - if true then logging will happen
     */
    private void completeSrp(boolean debug, boolean detailedLog, String pin, String newPin, String confirmPin, ApiLogger l, PreferenceStore store,
                             ClientDelegate prefs, final SeamlessListener callback) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (debug) l.log(LOG_TAG, 1,"srpCompletePINChange() called");

        String httpCompleteAuthResponse;
        // session.session is the SrpConfig filled by srpInit3(). K is stored in its ClientPrivate
        // slot, M1 in ServerPrivate and M2 in SessionSecret. Later lines read the values back from
        // those slots; for example, M1 is sent as getServerPrivate() in hex.
        SrpConfig srpSession = session.session;

        // generate K
        srpSession.setClientPrivate(SrpCalculator.generateK(srpSession.getSalt(), srpSession.getVerifier(), srpSession.getClientPublic().toString(16), srpSession.getIdentity(), srpSession.getClientProof(), srpSession.getPrime(), srpSession.getGenerator(), srpSession.getServerPublic().toString(16), srpSession.getHashAlgorithm()));
        // generate M1
        srpSession.setServerPrivate(SrpMath.generateM1(srpSession.getSalt(), srpSession.getVerifier(), srpSession.getClientPublic().toString(16), srpSession.getIdentity(), srpSession.getClientProof(), srpSession.getPrime(), srpSession.getGenerator(), srpSession.getServerPublic().toString(16), srpSession.getHashAlgorithm(), l));
        // generate M2
        srpSession.setSessionSecret(SrpMath.generateM2(srpSession.getIdentity(), srpSession.getClientPrivate(), srpSession.getServerPrivate(), srpSession.getHashAlgorithm(), l));
        // These lines print SRP values, so they need detailedLog as well as debug.
        if (debug && detailedLog) {
            l.log(LOG_TAG, 2,"SRP username " + l.getStringPref(srpSession.getSalt()));
            l.log(LOG_TAG, 2,"SRP salt " + srpSession.getClientProof());
            l.log(LOG_TAG, 2,"SRP A " + srpSession.getIdentity());
            l.log(LOG_TAG, 2,"SRP B " + srpSession.getServerPublic().toString(16));
            l.log(LOG_TAG, 2,"SRP M1 " + srpSession.getServerPrivate().toString(16));
            l.log(LOG_TAG, 2,"SRP M2 Client " + srpSession.getSessionSecret().toString(16));
        }

        // do SRP complete step
        httpCompleteAuthResponse = httpClient.sendSrpComplete(debug, detailedLog, srpSession.getServerPrivate().toString(16), session.recoveryAuthUrl, l);

        // An error response, a max-login flag, a rejected M1 and a failed M2 check each end the
        // flow with their own ErrorCode and a sanitizeData() call.
        if(session.hasErrorResponse(httpCompleteAuthResponse)){
            ErrorCode errorCode = IbKeyClient.parseErrorCode(session.getErrorMessage(httpCompleteAuthResponse));
            l.log(LOG_TAG, 4,"(PIN change) httpCompleteAuthResponse: " + httpCompleteAuthResponse);
            callback.onError(errorCode);
            session.sanitizeData();
        } else {
            if (debug) l.log(LOG_TAG, 2,"httpCompleteAuthResponse: " + httpCompleteAuthResponse);

            // hasKey is checked first, so a response without reached_max_login goes on. Only a
            // value that parses as true fails with MAX_LOGINS_REACHED.
            if (ServerClient.hasKey(httpCompleteAuthResponse, "reached_max_login", l) && Boolean.parseBoolean(ServerClient.extractValue(httpCompleteAuthResponse, "reached_max_login", l))) {
                l.log(LOG_TAG, 4,"Reached max login for " + l.getStringPref(srpSession.getSalt()) + "when attempting to COMPLETEAUTH");
                callback.onError(ErrorCode.MAX_LOGINS_REACHED);
                session.sanitizeData();
            } else {
                // An M2 field holding the literal text null, in any case, means the server did not
                // accept M1. A response with no M2 field at all falls through to the proof check
                // below.
                if (ServerClient.hasKey(httpCompleteAuthResponse, "M2", l) && ServerClient.extractValue(httpCompleteAuthResponse, "M2", l).equalsIgnoreCase("null")) {
                    l.log(LOG_TAG, 4,"Server rejected our M1");
                    callback.onError(ErrorCode.M1_REJECTED);
                    session.sanitizeData();
                } else {
                    // serverM2 is read only for the failure log. verifyServerProof() takes the
                    // whole response.
                    String serverM2 = ServerClient.extractValue(httpCompleteAuthResponse, "M2", l);

                    // The proof check uses the stored identity, K (ClientPrivate), M1
                    // (ServerPrivate) and hash algorithm from this session.
                    if (!SrpMath.verifyServerProof(httpCompleteAuthResponse, srpSession.getIdentity(), srpSession.getClientPrivate(), srpSession.getServerPrivate(), srpSession.getHashAlgorithm(), l)) {
                        l.log(LOG_TAG, 4,"verifyM2 failed, server and client M2 do not match.");
                        l.log(LOG_TAG, 4,"Server M2: " + serverM2);
                        l.log(LOG_TAG, 4,"Client M2: " + srpSession.getServerProof());
                        callback.onError(ErrorCode.CLIENT_SERVER_M2_MISMATCH);
                        session.sanitizeData();
                    } else {
                        l.log(LOG_TAG, 2,"Server M2 verified successfully.");
                        // This wrapper turns whatever result the OCRA steps report into
                        // onResult(true). It forwards any error code and calls sanitizeData()
                        // afterwards.
                        startOcraInitialization(debug, pin, newPin, confirmPin, l, store, prefs,
                                new SeamlessListener() {
                                    @Override
                                    public void onResult(boolean result) {
                                        l.log(LOG_TAG, 2, "PIN change successful srpComplete.");
                                        callback.onResult(true);
                                    }

                                    @Override
                                    public void onError(ErrorCode errorCode) {
                                        callback.onError(errorCode);
                                        session.sanitizeData();
                                    }
                                });
                    }
                }
            }
        }
    }

    /**
     * SRP initialization step of the PIN change flow.
     * This method sends up SRP parameters to server, gets the B and SRP salt from the response, and then proceeds to completeSrp().
     * @ param debug - if true then logging will happen
     */
    private void srpInit3(boolean debug, boolean detailedLog, String username, String identToCheck, String pin, String newPin, String confirmPin, ApiLogger l, PreferenceStore store,
                          ClientDelegate prefs, final SeamlessListener callback) throws UnsupportedEncodingException, InterruptedException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (debug) l.log(LOG_TAG, 1,"srpInitPINChange() called");

        String httpAuthResponse;
        // The same SrpConfig is reused across retries, so parameters adopted from the server on a
        // mismatch stay in place for the next call.
        SrpConfig srpSession = session.session;

        // Begin srp
        srpSession.setSalt(username);
        // identToCheck goes into the Verifier slot. It may be cut to eight characters further
        // down, depending on the server's lp value.
        srpSession.setVerifier(identToCheck);
        // A new random value of up to 256 bits is drawn on every call, so each retry sends a fresh
        // identity to the server.
        srpSession.setClientPublic(new BigInteger(256, new SecureRandom()));
        // Computed from the session's current generator and prime, including the values adopted
        // from the server on a retry.
        srpSession.setIdentity(SrpMath.modPowHex(srpSession.getClientPublic(), srpSession.getGenerator(), srpSession.getPrime()));

        // Sends the username and the computed identity to recoveryAuthUrl. The response is
        // expected to carry the hash, N, g, proto, lp, B and s fields read below.
        httpAuthResponse = httpClient.sendSrpInit(debug, detailedLog, username, srpSession.getIdentity(), session.recoveryAuthUrl, l);
        if (debug) l.log(LOG_TAG, 2,"(PIN change) httpAuthResponse: " + httpAuthResponse);

        if (session.hasErrorResponse(httpAuthResponse)) {
            ErrorCode errorCode = IbKeyClient.parseErrorCode(session.getErrorMessage(httpAuthResponse));
            l.log(LOG_TAG, 4,"(PIN change) httpAuthResponse: " + httpAuthResponse);
            callback.onError(errorCode);
            session.sanitizeData();
        } else {
            // check to ensure client/server defaults are in sync
            if (!srpSession.getHashAlgorithm().equals(ServerClient.extractValue(httpAuthResponse, "hash", l)) ||
                    !srpSession.getPrime().equals(ServerClient.extractValue(httpAuthResponse, "N", l)) ||
                    !srpSession.getGenerator().equals(ServerClient.extractValue(httpAuthResponse, "g", l)) ||
                    !srpSession.getMultiplier().equals(ServerClient.extractValue(httpAuthResponse, "proto", l))) {
                // On any of the four mismatches, the server's hash, N, g and proto replace the
                // local values. The retry then computes the identity with them.
                l.log(LOG_TAG, 2,"server values did not match with defaults, calling srpInit() again for try: " + session.attemptCount);
                srpSession.setHashAlgorithm(ServerClient.extractValue(httpAuthResponse, "hash", l));
                srpSession.setPrime(ServerClient.extractValue(httpAuthResponse, "N", l));
                srpSession.setGenerator(ServerClient.extractValue(httpAuthResponse, "g", l));
                srpSession.setMultiplier(ServerClient.extractValue(httpAuthResponse, "proto", l));

                // Waits one second on the calling thread before deciding to retry. An
                // InterruptedException propagates to checkUuid()'s catch.
                TimeUnit.SECONDS.sleep(1);
                // stops srpInit() from calling itself more than 5 times
                if (session.attemptCount >= maxLoopCount) {
                    l.log(LOG_TAG, 4,"srpInitPINChange() was called too many times. Executing callback.fail()");
                    callback.onError(ErrorCode.SRPINIT_LOOP_SAFEGUARD);
                    session.sanitizeData();
                } else {
                    // Trace: initializePINChange() sets the count to 0. Mismatches at counts 0
                    // through 4 each retry, so there are at most five retries and six init
                    // requests before a sixth mismatch fails.
                    session.attemptCount++;
                    srpInit3(debug, detailedLog, username, identToCheck, pin, newPin, confirmPin, l, store, prefs, callback);
                }
                // Returning keeps this call from reading B and s from the mismatched response
                // after the nested call has finished.
                return;
            }

            l.log(LOG_TAG, 2,"long passwords enabled: " + Boolean.parseBoolean(ServerClient.extractValue(httpAuthResponse, "lp", l)));
            // When lp does not parse as true, a verifier longer than 8 characters keeps only its
            // first 8. For example, a 12-character value keeps characters 0 to 7, and shorter
            // values stay unchanged.
            if (!Boolean.parseBoolean(ServerClient.extractValue(httpAuthResponse, "lp", l)) && srpSession.getVerifier().length() > 8) {
                srpSession.setVerifier(srpSession.getVerifier().substring(0, 8));
            }

            // B is parsed as hex. A missing or non-hex value throws, and the flow ends with
            // ErrorCode.ERROR from checkUuid()'s catch.
            srpSession.setServerPublic(new BigInteger(ServerClient.extractValue(httpAuthResponse, "B", l), 16));
            // The server's s field goes into the ClientProof slot, which completeSrp() passes to
            // both the K and M1 calculations.
            srpSession.setClientProof(ServerClient.extractValue(httpAuthResponse, "s", l));

            // Only one completeSrp() call happens per flow, from the attempt whose parameters
            // matched the server's.
            completeSrp( debug, detailedLog, pin, newPin, confirmPin, l, store, prefs, callback);
        }
    }

    /**
     * Checks the server environment and the network, sends the CHANGE_PIN initialize request and then starts the SRP initialization.
     * @ param debug - if true then logging will happen
     */
    private void initializePINChange(boolean debug, boolean detailedLog, String username, String identToCheck, String pin, String newPin, String confirmPin, ServerEnvironment se, ApiLogger l, PreferenceStore store,
                                      ClientDelegate prefs, final SeamlessListener callback) throws UnsupportedEncodingException, InterruptedException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (debug) l.log(LOG_TAG, 1,"initializePINChange() called");

        // A null environment stops the flow before any network request is sent.
        if (se == null) {
            l.log(LOG_TAG, 4,"initializePINChange(): No Server Environment.");
            callback.onError(ErrorCode.NO_SERVER_ENVIRONMENT);
            session.sanitizeData();
        } else {
            // When checkNetwork or requestInit returns false, this method returns without calling
            // the callback or sanitizeData() itself.
            if (ActivationManager.checkNetwork(l, callback)) {
                if (ActivationManager.requestInit(debug, "CHANGE_PIN", l, httpClient, session, callback)) {
                    // reset the srpInit retry counter
                    session.attemptCount = 0;
                // The counter is reset only after requestInit succeeds, so each new flow starts
                // its SRP retries from zero.
                srpInit3(debug, detailedLog, username, identToCheck, pin, newPin, confirmPin, l, store, prefs, callback);
                }
            }
        }
    }

    /**
     * Reads the stored keys, saves the OCRA key, serial number and counter to savedRequest, then calls initializePINChange().
     * @ param debug - if true then logging will happen
     */
    private void checkKeys(boolean debug, boolean detailedLog, String username, String identToCheck, String pin, String newPin, String confirmPin, ApiLogger l, PreferenceStore store, final SeamlessListener callback) throws UnsupportedEncodingException, InterruptedException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (debug) l.log(LOG_TAG, 1,"checkKeysPINChange() called for additional user");

        JSONObject keyObject = null;
        // From this step on, the ClientDelegate in use is session.prefs.
        ClientDelegate prefs = session.prefs;

        // read the stored keys
        keyObject = PhoneAuthUtils.readKeys(debug, pin, newPin, prefs, store, l);

        // A null result from readKeys() ends the flow with FAILED_TO_READ_DATA before any network
        // call.
        if (keyObject != null) {
            // JSONObject.get throws JSONException if the key is absent in keyObject, which ends
            // the flow through checkUuid()'s catch.
            session.savedRequest.put("ocraKey", keyObject.get("ocraKey"));
            session.savedRequest.put("serialNo", keyObject.get("serialNo"));
            session.savedRequest.put("counter", keyObject.get("counter"));

            // session.listener is passed as the server environment. If it is null,
            // initializePINChange() fails with NO_SERVER_ENVIRONMENT.
            initializePINChange(debug, detailedLog, username, identToCheck, pin, newPin, confirmPin, session.listener, l, store, prefs,
                    new SeamlessListener() {
                        @Override
                        public void onResult(boolean result) {
                            // Outermost wrapper: a result from the inner steps is reported as
                            // success only after the activation check below.
                            if (debug) l.log(LOG_TAG, 2,"Converting StartReturn result to FinishReturn result");
                            // checkActivated receives the caller's callback. Success is reported
                            // and the session sanitized only when it returns true.
                            if (ActivationManager.checkActivated(debug, l, session, prefs, callback)) {
                                callback.onResult(true);
                                session.sanitizeData();
                            }
                        }

                        @Override
                        public void onError(ErrorCode errorCode) {
                            // Every inner failure passes through here, so the caller's listener
                            // gets the inner ErrorCode unchanged.
                            callback.onError(errorCode);
                            session.sanitizeData();
                        }
                    });
        } else {
            callback.onError(ErrorCode.FAILED_TO_READ_DATA);
            session.sanitizeData();
        }
    }

    /**
     * Starting method of the PIN change flow. Checks that the UUID has not changed, then continues with checkKeys().
     * @ param debug - if true then logging will happen
     */
    void checkUuid(boolean debug, boolean detailedLog, String username, String identToCheck, String pin, String newPin, String confirmPin, ApiLogger l, ClientDelegate prefs,
                             final SeamlessListener callback) {
        try {
            // The caller's prefs argument is not passed further; later steps use session.prefs
            // instead.
            if (debug) l.log(LOG_TAG, 1,"checkUUIDPINChange() called ");
            // The store comes from the session and is used by both the UUID check and readKeys().
            PreferenceStore store = session.store;

            // the UUID must be checked before the stored keys are read
            if ( ActivationManager.checkUuidUnchangedOrFail( debug, newPin, l, session, store, callback)) {
                l.log(LOG_TAG, 2,"UUID not changed, proceeding to call checkKeysPINChange()");
                // Any exception thrown anywhere in the chain below, including inside the wrapper
                // listeners, unwinds back to this frame.
                checkKeys(debug, detailedLog, username, identToCheck, pin, newPin, confirmPin, l, store, callback);
            }

        } catch (Exception e) {
            // Catches JSONException, the crypto exceptions, InterruptedException from the retry
            // wait and runtime exceptions such as a bad hex parse. Each is logged and reported as
            // ErrorCode.ERROR.
            l.log(LOG_TAG, 4,"checkUUIDPINChange() hit an exception in execution");
            l.logException(LOG_TAG, "Exception: ", e);
            callback.onError(ErrorCode.ERROR);
            session.sanitizeData();
        }
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        // Every clone() call throws, so a copy sharing this handler's session and ServerClient
        // cannot be made through clone().
        throw new CloneNotSupportedException();
    }

}
