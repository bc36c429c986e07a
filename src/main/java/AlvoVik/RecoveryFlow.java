/*
 * Runs a device recovery against the management and recovery-auth servers, reporting each outcome
 * through a listener callback rather than a return value. A caller first uses
 * checkRecoveryEligibility3, then startRecovery3 (data loss) or startUUIDRecovery2 (device id
 * changed); both run gate checks, may pass through sendSecurityFeature2, confirm the phone with
 * checkPhoneEnabled2, run the two SRP steps and then ask the server to start an SMS token.
 * validateRecovery2 later checks the activation code, fetches OCRA parameters, computes a
 * challenge response from the SRP session key and completes recovery before keys are saved. State
 * moves between steps through the shared IbKeyClient: its SRP session slots, the savedRequest JSON
 * object that gathers OCRA and completion fields, and an attempt counter. Because of this,
 * validateRecovery2 relies on an earlier successful SRP run on the same session, and most failure
 * paths call sanitizeData after reporting the error.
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

final class RecoveryFlow {

    /**
     * Shared client state that every step reads and writes: the nested SRP session, server URLs,
     * savedRequest, attemptCount and app metadata. sanitizeData on this object is the common
     * cleanup after a failure.
     */
    private IbKeyClient session;
    /**
     * Created once per flow in the constructor and used for every HTTP request the flow makes.
     */
    private ServerClient serverClient;

    RecoveryFlow (IbKeyClient session) {
        this.session = session;
        this.serverClient = new ServerClient();
    }

    /**
     * Reports through cb.onToggle whether the user already has a dynamic authenticator and whether
     * it came from standalone. It runs three gate checks in order; when one returns false, this
     * method returns without calling cb itself. Session data is sanitized after the callback on
     * every path that reaches the server request, including the exception path.
     */
    void checkRecoveryEligibility3(boolean v, final String user, final ToggleListener cb) {
        final ApiLogger apiLogger = session.logger;
        final PreferenceStore preferenceStore = session.store;

        try {
            if (v) apiLogger.log("IBKey Recovery", 1, "checkRecoveryEligibility () called");

            // The order matters: the identifier check runs before the network check, and the
            // server-side CHECK_REGISTERED init request is only made once both pass.
            if (!ActivationManager.checkUuidUnchangedOrFail(v, user, apiLogger, session, preferenceStore, cb)) return;
            if (!ActivationManager.checkNetwork(apiLogger, cb)) return;
            if (!ActivationManager.requestInit(v, "CHECK_REGISTERED", apiLogger, serverClient, session, cb)) return;

            // Only the SHA-1 hash of the user value is sent to checkRegistered, never the raw
            // value.
            String hashed1Uuid = EncryptedDataUtils.hashString("SHA-1", user);

            String phoneEnabledResponse = serverClient.checkRegistered(v, hashed1Uuid, session.mgmtUrl, apiLogger);
            if (v) apiLogger.log("IBKey Recovery", 2, "phoneEnabledResponse: " + phoneEnabledResponse);
            // On a server error reply, the error text is mapped to an ErrorCode and passed to
            // onError, and then the session is cleared.
            if (session.hasErrorResponse(phoneEnabledResponse)) {
                ErrorCode e = IbKeyClient.parseErrorCode(session.getErrorMessage(phoneEnabledResponse));
                if (v) apiLogger.log("IBKey Recovery", 4, "(recovery) phoneEnabledResponse: " + phoneEnabledResponse);
                cb.onError(e);
                // sanitize stuff
                session.sanitizeData();
            } else {
                JSONObject phoneEnabledObject = new JSONObject(phoneEnabledResponse);
                // A flag that is missing counts as false. For example,
                // {"HAS_DYNAMIC_AUTHENTICATOR":true} with no FROM_STANDALONE key leads to
                // onToggle(true, false).
                boolean hasDA = phoneEnabledObject.has("HAS_DYNAMIC_AUTHENTICATOR") && phoneEnabledObject.getBoolean("HAS_DYNAMIC_AUTHENTICATOR");
                boolean fromStandalone = phoneEnabledObject.has("FROM_STANDALONE") && phoneEnabledObject.getBoolean("FROM_STANDALONE");
                // sanitizeData runs only after onToggle returns, so the callback still sees the
                // session as it was during the request.
                cb.onToggle(hasDA, fromStandalone);
                // sanitize stuff
                session.sanitizeData();
            }

        } catch (Exception e) {
            // Any exception, including a malformed JSON body from the server, is reported as the
            // generic ERROR code.
            apiLogger.log("IBKey Recovery", 4, "checkRecoveryEligibility() hit an exception in execution");
            apiLogger.logException("IBKey Recovery", "Exception: ", e);
            cb.onError(ErrorCode.ERROR);
            // sanitize stuff
            session.sanitizeData();
        }
    }

    /**
     * Starts the data-loss recovery path, which is why uuidChanged is passed as false further
     * down. The checks run in this order: identifier unchanged, network, server environment
     * present, then the server's RECOVERY init. Any throw from the chain below, including SRP and
     * SMS steps that run synchronously, ends in the catch here.
     */
    void startRecovery3(boolean v, boolean srpV, String user, String pw, String uuid, final ServerEnvironment environment, final ApiLogger l, final PreferenceStore s, final ClientDelegate delegate, final SeamlessListener cb) {

        try {
            if (v) l.log("IBKey Recovery", 1,"recoveryInitialize() called");

            // run checks
            if (!ActivationManager.checkUuidUnchangedOrFail(v, uuid, l, session, s, cb)) return;
            if (!ActivationManager.checkNetwork(l, cb)) return;

            // error if initialize() wasn't called
            if (environment == null) {
                l.log("IBKey Recovery", 4, "initialize(): No Server Environment.");
                cb.onError(ErrorCode.NO_SERVER_ENVIRONMENT);
                // sanitize everything
                session.sanitizeData();
                return;
            }

            // if recovery flow is not allowed, exit the function
            if (!ActivationManager.requestInit(v, "RECOVERY", l, serverClient, session, cb)) return;

            // On the test server the chain goes through sendSecurityFeature2 with an empty old
            // device id. Because uuidChanged is false, that method runs checkUuidUnchangedOrFail a
            // second time. On any other server, the SHA-1 hash is computed here and the chain goes
            // straight to checkPhoneEnabled2.
            if (session.useTestServer) {
                // sendSecurityFeature
                sendSecurityFeature2(v, srpV, user, pw, "", uuid, false, l, s, cb);
            } else {
                // bypass sendSecurityFeature()
                String hashed1Uuid = EncryptedDataUtils.hashString("SHA-1", uuid);
                checkPhoneEnabled2(v, srpV, user, pw, hashed1Uuid, uuid, false, l, s, cb);
            }

        } catch (Exception e) {
            l.log("IBKey Recovery", 4, "startRecovery() hit an exception in execution");
            l.logException("IBKey Recovery", "Exception: ", e);
            cb.onError(ErrorCode.ERROR);
            // sanitize stuff
            session.sanitizeData();
        }
    }

    /**
     * Starts recovery for a device whose identifier has changed. Unlike startRecovery3, it skips
     * checkUuidUnchangedOrFail, asks the server for UUID_CHANGED init, and passes uuidChanged=true
     * so that, after SRP, the flow asks for the identifier-recovery SMS rather than the data-loss
     * one.
     */
    void startUUIDRecovery2(final boolean v, final boolean srpV, final String user, final String pw, String uuid, final ServerEnvironment environment, final ApiLogger l, final PreferenceStore s, final SeamlessListener cb) {

        try {

            if (v) l.log("IBKey Recovery",1,"startUUIDRecovery() called");

            // error if initialize() wasn't called
            if (environment == null) {
                l.log("IBKey Recovery",4,"initialize(): No Server Environment.");
                cb.onError(ErrorCode.NO_SERVER_ENVIRONMENT);
                // sanitize everything
                session.sanitizeData();
                return;
            }

            // run checks
            if (!ActivationManager.checkNetwork(l, cb)) return;

            // if uuid recovery flow is not allowed, exit the function
            if (!ActivationManager.requestInit(v, "UUID_CHANGED", l, serverClient, session, cb)) return;

            // Same branching as in startRecovery3. With uuidChanged true, sendSecurityFeature2
            // does not repeat the identifier check.
            if (session.useTestServer) {
                // sendSecurityFeature
                sendSecurityFeature2(v, srpV, user, pw, "", uuid, true, l, s, cb);
            } else {
                // bypass sendSecurityFeature()
                String hashed1Uuid = EncryptedDataUtils.hashString("SHA-1", uuid);
                checkPhoneEnabled2(v, srpV, user, pw, hashed1Uuid, uuid, true, l, s, cb);
            }

        } catch (Exception e) {
            l.log("IBKey Recovery",4,"startRecovery() hit an exception in execution");
            l.logException("IBKey Recovery", "Exception: ", e);
            cb.onError(ErrorCode.ERROR);
            // sanitize stuff
            session.sanitizeData();
        }
    }

    /**
     * Reports the security feature to the management server with the flag "T", then always
     * continues to checkPhoneEnabled2 unless the server replies with an error. A RESULT of true is
     * only logged as a warning. The identifier check is skipped when uuidChanged is true.
     */
    private void sendSecurityFeature2(final boolean v, boolean srpV, final String user, final String pw, String oldDeviceId, final String uuid, final boolean uuidChanged, final ApiLogger l, final PreferenceStore s, final SeamlessListener cb) throws InterruptedException, NoSuchAlgorithmException, JSONException {
        if (v) l.log("IBKey Recovery",1,"sendSecurityFeature() called");

        // run checks
        if (!uuidChanged && !ActivationManager.checkUuidUnchangedOrFail(v, uuid, l, session, s, cb)) return;

        // hash the uuid
        final String hashed1UUID = EncryptedDataUtils.hashString("SHA-1", uuid);

        // The shown callers enter only when useTestServer is true; when it is false here, the
        // method forwards to checkPhoneEnabled2 without any request.
        if (!session.useTestServer) {
            // assume not jailbroken, skip security feature call
            l.log("IBKey Recovery",2,"Phone not jailbroken, skipping sendSecurityFeature and calling checkPhoneEnabled()");
            checkPhoneEnabled2(v, srpV, user, pw, hashed1UUID, uuid, uuidChanged, l, s, cb);
            return;
        }

        // The static IbKeyClient.verbose flag is passed along with the per-call v flag. The
        // oldDeviceId is the empty string from both shown callers.
        String recordSecurityFeatureResponse = serverClient.sendSecurityFeature(v, IbKeyClient.verbose, hashed1UUID, oldDeviceId, "T", session.mgmtUrl, l);
        if (v) l.log("IBKey Recovery", 2, "recordSecurityFeatureResponse: " + recordSecurityFeatureResponse);

        if (session.hasErrorResponse(recordSecurityFeatureResponse)) {
            ErrorCode e = IbKeyClient.parseErrorCode(session.getErrorMessage(recordSecurityFeatureResponse));
            if (v) l.log("IBKey Recovery", 4, "(recovery) recordSecurityFeatureResponse: " + recordSecurityFeatureResponse);
            cb.onError(e);
            // sanitize stuff
            session.sanitizeData();
        } else {
            JSONObject sfJObject = new JSONObject(recordSecurityFeatureResponse);
            // RESULT is read as a string and parsed with Boolean.parseBoolean, so "true" in any
            // letter case counts as reported. Either way the flow continues below.
            if (sfJObject.has("RESULT") && Boolean.parseBoolean(sfJObject.getString("RESULT"))) {
                l.log("IBKey Recovery", 4, "sendSecurityFeature(): Server reported that the app is jailbroken. This is not a breaking error");
            }
            checkPhoneEnabled2(v, srpV, user, pw, hashed1UUID, uuid, uuidChanged, l, s, cb);
        }
    }

    /**
     * Asks the server whether the phone, identified by the hashed identifier, is enabled. On
     * success it runs SRP authentication, and only after SRP succeeds does it pick which SMS
     * initialization to request, based on uuidChanged. The original uuid is kept for the
     * identifier-changed branch, which recomputes the stored hash.
     */
    private void checkPhoneEnabled2(final boolean v, final boolean srpV, final String user, final String pw, final String hashed1UUID, final String uuid, final boolean uuidChanged, final ApiLogger l, final PreferenceStore s, final SeamlessListener cb) throws InterruptedException {
        if (v) l.log("IBKey Recovery",1,"checkPhoneEnabled() called");

        String phoneEnabledResponse = serverClient.checkPhoneEnabled(v, hashed1UUID, session.mgmtUrl, l);
        if (v) l.log("IBKey Recovery", 2, "checkPhoneEnabledResponse: " + phoneEnabledResponse);
        if (session.hasErrorResponse(phoneEnabledResponse)) {
            ErrorCode e = IbKeyClient.parseErrorCode(session.getErrorMessage(phoneEnabledResponse));
            if (v) l.log("IBKey Recovery", 4, "(recovery) checkPhoneEnabledResponse: " + phoneEnabledResponse);
            cb.onError(e);
            // sanitize stuff
            session.sanitizeData();
        } else {
            // authenticate with SRP first, then request the SMS token for the suspected case
            srpInitRecovery(v, srpV, user, pw, l, new SeamlessListener() {
                // This listener bridges the SRP outcome to the next step. The isCached argument is
                // ignored, and any SRP error is reported to the outer cb as the generic ERROR
                // rather than the specific code.
                @Override
                public void onResult(boolean isCached) {
                    // The askSMSToken methods declare checked exceptions that this overriding
                    // onResult cannot throw, so they are caught here and turned into ERROR plus
                    // sanitize.
                    try {
                        if (uuidChanged) {
                            // we suspect UUID to have changed
                            askSMSTokenUUIDChanged(v, uuid, l, s, cb);
                        } else {
                            // we suspect to be in data loss
                            askSMSToken(v, l, cb);
                        }
                    } catch (Exception e) {
                        l.log("IBKey Recovery", 4, "checkPhoneEnabled()'s inner function " + " hit an exception in execution");
                        l.logException("IBKey Recovery", "Exception: ", e);
                        cb.onError(ErrorCode.ERROR);
                        // sanitize stuff
                        session.sanitizeData();
                    }
                }

                @Override
                public void onError(ErrorCode e) {
                    // The specific SRP ErrorCode only appears in this log line; the caller
                    // receives ErrorCode.ERROR.
                    l.log("IBKey Recovery", 4, "checkPhoneEnabled(): inner function, fail: " + e);
                    cb.onError(ErrorCode.ERROR);
                    // sanitize stuff
                    session.sanitizeData();
                }
            });
        }
    }

    /**
     * Asks the server to begin identifier recovery. On success it replaces the stored hashed
     * identifier with one derived from the current uuid and signals success. On an error reply it
     * reports the error and clears the session.
     */
    private void askSMSTokenUUIDChanged(boolean v, final String uuid, final ApiLogger l, final PreferenceStore s, final SeamlessListener cb) throws NoSuchAlgorithmException {

        if (v) l.log("IBKey Recovery", 1, "askSMSTokenUUIDChanged() called");

        String initUuidResponse = serverClient.initRecoverUuid(v, session.mgmtUrl, l);
        if (v) l.log("IBKey Recovery", 2, "initRecoverUUIDResponse: " + initUuidResponse);

        if (session.hasErrorResponse(initUuidResponse)) {
            ErrorCode e = IbKeyClient.parseErrorCode(session.getErrorMessage(initUuidResponse));
            if (v) l.log("IBKey Recovery", 4, "(recovery) initRecoverUUIDResponse: " + initUuidResponse);
            cb.onError(e);
            // sanitize stuff
            session.sanitizeData();
        } else {
            // drop the stored HASHED_1_UUID and recompute it from the current uuid
            s.remove("HASHED_1_UUID");
            PhoneAuthUtils.isHashedUuidChanged(v, uuid, s, l);
            // Session data is deliberately left in place on success, because validateRecovery2
            // later needs the SRP key held in the session.
            cb.onResult(true);
        }
    }

    /**
     * Asks the server to start data-loss recovery. Success is reported unless the reply carries a
     * RESULT that does not parse as true.
     */
    private void askSMSToken(boolean v, final ApiLogger l, final SeamlessListener cb) throws JSONException {
        if(v) l.log("IBKey Recovery", 1, "askSMSToken() called");

        String initSmsResponse = serverClient.initRecoverDataLoss(v, session.mgmtUrl, l);
        if (v) l.log("IBKey Recovery", 2, "initRecoverDataLossResponse: "+initSmsResponse);

        if (session.hasErrorResponse(initSmsResponse)) {
            ErrorCode e = IbKeyClient.parseErrorCode(session.getErrorMessage(initSmsResponse));
            if (v) l.log("IBKey Recovery", 4, "(recovery) initRecoverDataLossResponse: " + initSmsResponse);
            cb.onError(e);
            // sanitize stuff
            session.sanitizeData();
        } else {
            JSONObject smsJObject = new JSONObject(initSmsResponse);
            // only an explicit false RESULT is treated as a failure
            boolean result = !smsJObject.has("RESULT") || Boolean.parseBoolean(smsJObject.getString("RESULT"));
            if (result) {
                cb.onResult(true);
            } else {
                l.log("IBKey Recovery", 4, "askSMSToken(): Server reported INIT_RECOVER_AUTH_DATA_LOSS is false.");
                cb.onError(ErrorCode.INIT_RECOVER_DATA_AUTH_LOSS_FALSE);
                // sanitize stuff
                session.sanitizeData();
            }
        }
    }

    /**
     * Final server step. It RSA-encrypts the device id and the client secret (the SMS token from
     * the caller) with the public key stored by startOcraInitializationRecovery, and sends them
     * with the OCRA response and app metadata. It then decides the outcome from the RESULT and
     * ACTIVATION_RESULT fields it copies into savedRequest.
     */
    private void sendRecoveryChallengeResponse(final boolean v, final String cr, final String clientSecret, final String deviceId, final ApiLogger l, final PreferenceStore s, final ClientDelegate delegate, final SeamlessListener cb) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (v) l.log("IBKey Recovery", 1, "sendRecoveryChallengeResponse() called");

        JSONObject savedResponse = session.savedRequest;
        // Modulus and exponent are hex strings parsed with radix 16. A non-hex value throws
        // NumberFormatException, which ends up in validateRecovery2's catch as ERROR.
        String encryptedDeviceId = SrpMath.encryptRsa(deviceId, new BigInteger(savedResponse.getString("modulus"), 16), new BigInteger(savedResponse.getString("exponent"), 16));
        String encryptedSecret = SrpMath.encryptRsa(clientSecret, new BigInteger(savedResponse.getString("modulus"), 16), new BigInteger(savedResponse.getString("exponent"), 16));

        // complete the recovery on the server
        String completeRecoveryResponse = serverClient.completeRecovery(v, cr, encryptedSecret, encryptedDeviceId, session.appKey, session.platform, l.getDeviceId(), session.buildNumber, session.environmentId, session.mgmtUrl, l);
        if (v) l.log("IBKey Recovery", 2, "completeRecovery: " + completeRecoveryResponse);

        // Every error reply is reported. SE_SMS_NOT_VALIDATED is the only code after which session
        // data is not cleared.
        if (session.hasErrorResponse(completeRecoveryResponse)) {
            ErrorCode e = IbKeyClient.parseErrorCode(session.getErrorMessage(completeRecoveryResponse));
            if (v) l.log("IBKey Recovery", 4, "(recovery) completeRecoveryResponse: " + completeRecoveryResponse);
            cb.onError(e);
            // sanitize stuff
            if (e != ErrorCode.SE_SMS_NOT_VALIDATED) {
                session.sanitizeData();
            }
        } else {
            // The three extracted fields are written into the shared savedRequest, so
            // saveKeysAsFirstUser2 receives them together with the OCRA parameters stored earlier.
            savedResponse.put("activation_result", ServerClient.extractValue(completeRecoveryResponse, "ACTIVATION_RESULT", l));
            savedResponse.put("RESULT", ServerClient.extractValue(completeRecoveryResponse, "RESULT", l));
            savedResponse.put("serialNo", ServerClient.extractValue(completeRecoveryResponse, "SERIAL_NO", l));

            // perform final checks
            if (Boolean.parseBoolean(savedResponse.getString("RESULT")) && !Boolean.parseBoolean(savedResponse.getString("activation_result"))) {
                l.log("IBKey Recovery", 3, "sendChallengeResponse() could not activate, try again later");
                cb.onError(ErrorCode.ACTIVATION_FAILED);
                // sanitize stuff
                session.sanitizeData();
            } else if (!Boolean.parseBoolean(savedResponse.getString("RESULT"))) {
                l.log("IBKey Recovery", 3, "sendChallengeResponse() calculation failed");
                cb.onError(ErrorCode.ACTIVATION_FAILED_OCRA);
                // sanitize stuff
                session.sanitizeData();
            } else {
                // A fresh ActivationManager is built over the same session, so it sees the
                // savedRequest and SRP state filled in above.
                new ActivationManager(session).saveKeysAsFirstUser2(v, clientSecret, deviceId, savedResponse, l, delegate, s, cb);
            }
        }
    }

    // srpInit 1st step as in the SRP protocol
    private void srpInitRecovery(final boolean v, final boolean srpV, final String user, final String pw, final ApiLogger l, final SeamlessListener cb) throws InterruptedException {
        // First SRP step. It loads the credentials and a new random value into the session slots,
        // sends the derived public value, and checks that the server's parameters match the local
        // ones. On a mismatch it adopts the server's values and calls itself again. Once they
        // match it stores the server's values and moves on to srpCompleteRecovery.
        if (v) l.log("IBKey Recovery", 1, "srpInitRecovery() called");

        // set the credentials and a fresh client ephemeral
        session.session.setSalt(user);
        // The setters are used under their own names: the user goes into the salt slot and the
        // password into the verifier slot. Later code reads them back from those slots, for
        // example getSalt() as the user name in logging.
        session.session.setVerifier(pw);
        // A new random value in the range 0 to 2^256-1 is drawn on every call, including each
        // retry, so every attempt sends a different public value.
        session.session.setClientPublic(new BigInteger(256, new SecureRandom()));
        // The modPowHex result is stored in the identity slot. It is what httpAuth sends and what
        // is later logged as "SRP A".
        session.session.setIdentity(SrpMath.modPowHex(session.session.getClientPublic(), session.session.getGenerator(), session.session.getPrime()));

        String httpAuthResponse = serverClient.httpAuth(v, srpV, user, session.session.getIdentity(), session.recoveryAuthUrl, l);
        if (v) l.log("IBKey Recovery",2,"(recovery) httpAuthResponse: " + httpAuthResponse);
        if (session.hasErrorResponse(httpAuthResponse)) {
            ErrorCode e = IbKeyClient.parseErrorCode(session.getErrorMessage(httpAuthResponse));
            if (v) l.log("IBKey Recovery", 4,"(recovery) httpAuthResponse: " + httpAuthResponse);
            cb.onError(e);
            // sanitize stuff
            session.sanitizeData();
        } else {
            // compare server values to local values
            String hashAlgorithm = ServerClient.extractValue(httpAuthResponse, "hash", l);
            // The server's hash name, N, g and proto must all equal the local values, compared as
            // strings, before the handshake can go on.
            String prime = ServerClient.extractValue(httpAuthResponse, "N", l);
            String generator = ServerClient.extractValue(httpAuthResponse, "g", l);
            String multiplier = ServerClient.extractValue(httpAuthResponse, "proto", l);

            // On a mismatch, the server's values replace the local ones and the method recurses.
            // attemptCount is not reset here. Starting from 0, mismatches at counts 0 to 4 retry
            // (five retries), and a mismatch at count 5 fails with SRPINIT_LOOP_SAFEGUARD. The
            // one-second sleep also happens before that final failure.
            if (!session.session.getHashAlgorithm().equals(hashAlgorithm) || !session.session.getPrime().equals(prime) || !session.session.getGenerator().equals(generator) || !session.session.getMultiplier().equals(multiplier)) {
                l.log("IBKey Recovery", 2, "server values did not match with defaults, calling srpInit() again for try: " + session.attemptCount);
                session.session.setHashAlgorithm(hashAlgorithm);
                session.session.setPrime(prime);
                session.session.setGenerator(generator);
                session.session.setMultiplier(multiplier);

                // call it again
                TimeUnit.SECONDS.sleep(1);
                if (session.attemptCount >= 5) {
                    l.log("IBKey Recovery", 4, "srpInit() was called too many times. Executing callback.fail()");
                    cb.onError(ErrorCode.SRPINIT_LOOP_SAFEGUARD);
                    // sanitize stuff
                    session.sanitizeData();
                    return;
                }

                session.attemptCount++;
                // The recursion restarts from the original pw argument, so any truncation from an
                // earlier pass does not carry over.
                srpInitRecovery(v, srpV, user, pw, l, cb);
                return;
            }

            // trim 'pw'
            l.log("IBKey Recovery", 2, "long passwords enabled: " + Boolean.parseBoolean(ServerClient.extractValue(httpAuthResponse, "lp", l)));
            // Unless the server's lp value parses as true, the password is cut to its first 8
            // characters; for example "abcdefghij" becomes "abcdefgh". Shorter passwords are left
            // as they are.
            if (!Boolean.parseBoolean(ServerClient.extractValue(httpAuthResponse,"lp", l)) && session.session.getVerifier().length() > 8)
                session.session.setVerifier(session.session.getVerifier().substring(0, 8));

            // store the server's public value and salt
            session.session.setServerPublic(new BigInteger(ServerClient.extractValue(httpAuthResponse, "B", l), 16));
            // B is parsed as hex into the server public slot. The server's s value is kept as a
            // string in the client proof slot, which the later logging labels "SRP salt".
            session.session.setClientProof(ServerClient.extractValue(httpAuthResponse, "s", l));

            // This step is reached only when the server parameters matched, so step two always
            // uses the agreed parameters.
            srpCompleteRecovery(v, srpV, l, cb);
        }
    }

    // srpCompleteAuth 2nd step as in the SRP protocol
    private void srpCompleteRecovery(final boolean v, final boolean srpV, final ApiLogger l, final SeamlessListener cb) {
        // Second SRP step. It derives the values logged as K, M1 and M2 Client from the stored
        // slots, sends M1 (kept in the server private slot) to the recovery-auth server, and
        // checks the reply. It checks first for the max-login flag, then for a literal "null" M2,
        // and finally verifies the server's proof. onResult(true) is called only after that
        // verification passes.
        if (v) l.log("IBKey Recovery", 1, "srpCompleteRecovery started");

        // derive the session key and the client proofs
        session.session.setClientPrivate(SrpCalculator.generateK(session.session.getSalt(), session.session.getVerifier(), session.session.getClientPublic().toString(16), session.session.getIdentity(), session.session.getClientProof(), session.session.getPrime(), session.session.getGenerator(), session.session.getServerPublic().toString(16), session.session.getHashAlgorithm()));
        session.session.setServerPrivate(SrpMath.generateM1(session.session.getSalt(), session.session.getVerifier(), session.session.getClientPublic().toString(16), session.session.getIdentity(), session.session.getClientProof(), session.session.getPrime(), session.session.getGenerator(), session.session.getServerPublic().toString(16), session.session.getHashAlgorithm(), l));
        // generateM2 uses the K and M1 values that were just stored, so it has to run after both
        // setters above.
        session.session.setSessionSecret(SrpMath.generateM2(session.session.getIdentity(), session.session.getClientPrivate(), session.session.getServerPrivate(), session.session.getHashAlgorithm(), l));

        // The SRP values are logged only when both the general and the SRP verbose flags are set.
        if (v && srpV) {
            l.log("IBKey Recovery", 2, "SRP username " + l.getStringPref(session.session.getSalt()));
            l.log("IBKey Recovery", 2, "SRP salt " + session.session.getClientProof());
            l.log("IBKey Recovery", 2, "SRP A " + session.session.getIdentity());
            l.log("IBKey Recovery", 2, "SRP B " + session.session.getServerPublic().toString(16));
            l.log("IBKey Recovery", 2, "SRP K " + l.getStringPref(session.session.getClientPrivate().toString()));
            l.log("IBKey Recovery", 2, "SRP M1 " + session.session.getServerPrivate().toString(16));
            l.log("IBKey Recovery", 2, "SRP M2 Client " + session.session.getSessionSecret().toString(16));
        }

        // complete authentication with client data
        String httpCompleteAuthResponse = serverClient.httpCompleteAuth(v, srpV, session.session.getServerPrivate().toString(16), session.recoveryAuthUrl, l);
        // Error replies are reported with the parsed code before any field of the reply is
        // inspected.
        if (session.hasErrorResponse(httpCompleteAuthResponse)) {
            ErrorCode e = IbKeyClient.parseErrorCode(session.getErrorMessage(httpCompleteAuthResponse));
            if (v) l.log("IBKey Recovery", 4,"(recovery) httpCompleteAuthResponse: " + httpCompleteAuthResponse);
            cb.onError(e);
            // sanitize stuff
            session.sanitizeData();
        } else {
            if (v) l.log("IBKey Recovery", 2,"(recovery) httpCompleteAuthResponse: " + httpCompleteAuthResponse);

            // check for errors
            if (ServerClient.hasKey(httpCompleteAuthResponse, "reached_max_login", l) && Boolean.parseBoolean(ServerClient.extractValue(httpCompleteAuthResponse, "reached_max_login", l))) {
                // A reached_max_login value that parses as true takes priority over any M2 in the
                // same reply.
                l.log("IBKey Recovery", 4,"Reached max login for user " + l.getStringPref(session.session.getSalt()) + " when attempting to COMPLETEAUTH");
                cb.onError(ErrorCode.MAX_LOGINS_REACHED);
                // sanitize stuff
                session.sanitizeData();
            } else if (ServerClient.hasKey(httpCompleteAuthResponse, "M2", l) && ServerClient.extractValue(httpCompleteAuthResponse, "M2", l).equalsIgnoreCase("null")) {
                // The server sends the text null, in any letter case, as M2 to show that it
                // rejected M1. This check runs before proof verification.
                l.log("IBKey Recovery", 4, "Server rejected our M1");
                cb.onError(ErrorCode.M1_REJECTED);
                // sanitize stuff
                session.sanitizeData();
            } else {

                // log and verify server M2
                String serverM2 = ServerClient.extractValue(httpCompleteAuthResponse, "M2", l);
                // verifyServerProof receives the whole reply text together with A, K and M1. Only
                // a match leads to success.
                if (!SrpMath.verifyServerProof(httpCompleteAuthResponse, session.session.getIdentity(), session.session.getClientPrivate(), session.session.getServerPrivate(), session.session.getHashAlgorithm(), l)) {
                    l.log("IBKey Recovery", 4, "verifyM2 failed, server and client M2 do not match.");
                    l.log("IBKey Recovery", 4, "Server M2: " + serverM2);
                    if (v && srpV) { l.log("IBKey Recovery", 4, "Client M2: " + session.session.getServerProof()); }
                    cb.onError(ErrorCode.CLIENT_SERVER_M2_MISMATCH);
                    // sanitize stuff
                    session.sanitizeData();
                } else {
                    l.log("IBKey Recovery", 2, "Server M2 verified successfully.");
                    // The SRP session key stays in the session after success, for the OCRA step in
                    // validateRecovery2.
                    cb.onResult(true);
                }
            }
        }
    }

    /**
     * Builds the OCRA response. The server's decimal challenge is converted to uppercase hex, the
     * SMS token is hashed as the PIN, and the SRP session key is hashed. That hash's hex text and
     * the device id bytes are hashed together into the OCRA key, and the result is passed to
     * sendRecoveryChallengeResponse.
     */
    private void constructChallengeResponseRecovery(final boolean v, final String smsToken, final String deviceId, final ApiLogger l, final PreferenceStore s, final ClientDelegate delegate, final SeamlessListener cb) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (v) l.log("IBKey Recovery", 1, "constructChallengeResponseRecovery() called");

        JSONObject savedResponse = session.savedRequest;

        // reformat challenge
        String challenge = SrpCalculator.decimalToHex(savedResponse.getString("challenge")).toUpperCase();
        // Uses the hash algorithm named by the server in GET_PARAMS, not the SRP hash algorithm.
        String pinHash = SrpCalculator.hashStringsHex(savedResponse.getString("hashAlgo"), new String[]{smsToken}).toUpperCase();

        // hash the SRP session key
        String hashedSK = SrpCalculator.hashBytesHex(savedResponse.getString("hashAlgo"), new byte[][]{session.session.getClientPrivate().toByteArray()});

        // build ocra key
        savedResponse.put("ocraKey", SrpCalculator.hashBytesHex(savedResponse.getString("hashAlgo"), new byte[][]{hashedSK.getBytes(), deviceId.getBytes()}));
        // The OCRA key uses the bytes of hashedSK's hex text, from getBytes with the platform
        // default charset, not the raw digest. The counter is fixed at 1, so Integer.toHexString
        // gives "1".
        savedResponse.put("counter", 1);

        String ocraResponse = OcraCalculator.calculate(savedResponse.getString("algo"), savedResponse.getString("ocraKey"), Integer.toHexString(savedResponse.getInt("counter")), challenge, pinHash, null, null);
        // This log line is gated only on the static verbose flag, not on v.
        if (IbKeyClient.verbose)
            l.log("IBKey Recovery", 2, "Generated OCRA response: " + ocraResponse);

        // The SMS token goes in as the clientSecret, which is RSA-encrypted in the next step.
        sendRecoveryChallengeResponse(v, ocraResponse, smsToken, deviceId, l, s, delegate, cb);
    }

    /**
     * Fetches the OCRA algorithm, RSA public key, hash algorithm and challenge from the management
     * server and stores them in savedRequest. Both steps after this read these fields from there.
     */
    private void startOcraInitializationRecovery(final boolean v, final String smsToken, final String deviceId, final ApiLogger l, final PreferenceStore s, final ClientDelegate delegate, final SeamlessListener cb) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (v) l.log("IBKey Recovery", 1, "startOcraInitializationRecovery() called");

        // request the OCRA parameters from the server
        String ocraInitializationResponse = serverClient.startOcraInitialization(v, session.mgmtUrl, l);
        if (v) l.log("IBKey Recovery", 2, "startOcraInitializationRecovery Response: " + ocraInitializationResponse);

        if (session.hasErrorResponse(ocraInitializationResponse)) {
            ErrorCode e = IbKeyClient.parseErrorCode(session.getErrorMessage(ocraInitializationResponse));
            if (v) l.log("IBKey Recovery", 4, "(recovery) ocraInitializationResponse: " + ocraInitializationResponse);
            cb.onError(e);
            // sanitize stuff
            session.sanitizeData();
        } else {
            JSONObject savedResponse = session.savedRequest;
            savedResponse.put("algo", ServerClient.extractValue(ocraInitializationResponse, "ALGO", l));
            savedResponse.put("exponent", ServerClient.extractValue(ocraInitializationResponse, "EXPONENT", l));
            savedResponse.put("modulus", ServerClient.extractValue(ocraInitializationResponse, "MODULUS", l));
            savedResponse.put("hashAlgo", ServerClient.extractValue(ocraInitializationResponse, "HASH_ALGO", l));
            // Spaces are removed from the challenge; for example "12 34 56" becomes "123456"
            // before the decimal-to-hex conversion.
            savedResponse.put("challenge", ServerClient.extractValue(ocraInitializationResponse, "CHALLENGE", l).replace(" ", ""));

            if (v && IbKeyClient.verbose) {
                l.log("IBKey Recovery", 2, "ocra.exponent: " + savedResponse.getString("exponent"));
                l.log("IBKey Recovery", 2, "ocra.modulus: " + savedResponse.getString("modulus"));
            }

            // check response
            if (savedResponse.getString("modulus") == null || savedResponse.getString("modulus").isEmpty() || savedResponse.getString("exponent") == null || savedResponse.getString("exponent").isEmpty()) {
                l.log("IBKey Recovery", 4, "Error: modulus or exponent from GET_PARAMS is empty. Returning.");
                cb.onError(ErrorCode.MISSING_MODULUS_OR_EXPONENT);
                // sanitize stuff
                session.sanitizeData();
                return;
            }

            // Proceeds only once both key parts are present.
            constructChallengeResponseRecovery(v, smsToken, deviceId, l, s, delegate, cb);
        }
    }

    /**
     * Entry point after the user has received the SMS. It validates the activation code and then
     * runs the OCRA initialization, response and completion chain. Every checked exception from
     * that chain is caught here and reported as ERROR with the session cleared. The two
     * invalid-code outcomes leave session data in place.
     */
    void validateRecovery2(final boolean v,  final String smsToken, final String deviceId, final String acPin, final ApiLogger l, final PreferenceStore s, final ClientDelegate delegate, final SeamlessListener cb) {

        try {
            if (v) l.log("IBKey Recovery", 1, "validateRecovery() called");

            String acValidationResponse = serverClient.validateActivationCode(v, acPin, session.mgmtUrl, l);
            if (v) l.log("IBKey Recovery", 2, "activation code validation response: " + acValidationResponse);

            if (session.hasErrorResponse(acValidationResponse)) {
                ErrorCode e = IbKeyClient.parseErrorCode(session.getErrorMessage(acValidationResponse));
                if (v) l.log("IBKey Recovery", 4, "(recovery) acValidationResponse: " + acValidationResponse);
                cb.onError(e);
                // an invalid activation code reports the error but does not sanitize data
                return;
            }

            // The match is exact and case-sensitive, unlike the parseBoolean checks elsewhere:
            // "TRUE" counts as invalid here. A null value also counts as invalid, because equals
            // is called on the literal.
            if (!"true".equals(ServerClient.extractValue(acValidationResponse, "RESULT", l))) {
                l.log("IBKey Recovery", 3, "Activation Code is invalid");
                cb.onError(ErrorCode.SE_SMS_NOT_VALIDATED);
            } else {
                l.log("IBKey Recovery", 2, "Activation Code is valid");

                startOcraInitializationRecovery(v, smsToken, deviceId, l, s, delegate, cb);
            }
        } catch (Exception e) {
            // This catch also receives NumberFormatException and JSONException from the OCRA
            // steps, for example a missing savedRequest field.
            l.log("IBKey Recovery", 4, "validateRecovery() " + "hit an exception in execution");
            l.logException("IBKey Recovery", "Exception: ", e);
            cb.onError(ErrorCode.ERROR);
            // sanitize stuff
            session.sanitizeData();
        }
    }

    /**
     * Always throws CloneNotSupportedException, so no copy of this flow and its shared session
     * reference can be made through clone.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

}
