/*
 * Runs login, device activation and related server requests; each entry point makes a chain of
 * calls through one ServerClient and answers through listener callbacks. initialize2 and start2 do
 * an init handshake, then an SRP-style exchange (srpInit or srpInitAdditionalUser, then the
 * matching complete method) that can end in a second-factor challenge, a key-type list or a phone
 * list. activate and activateAdditionalUser check the stored UUID hash, fetch OCRA parameters,
 * send a computed response and save keys. Steps share the IbKeyClient's session, savedRequest and
 * savedResponse, so later calls read what earlier ones wrote, and failures commonly clear them
 * with sanitizeData.
 */
package AlvoVik;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One manager wraps one IbKeyClient and creates its own ServerClient. The methods write
 * selectedSecondFactor and the client's session fields without synchronization, so concurrent
 * calls on one instance would share and overwrite that state.
 */
final class ActivationManager {

    /**
     * Test switch read only by migrate2. When true, the migrated serial is replaced by the text
     * "null", which fails the numeric pattern there and ends in ErrorCode.ERROR with sanitized
     * data.
     */
    static boolean simulateBrokenSerial;

    /**
     * Client whose session values, server URLs, savedRequest and savedResponse objects and
     * sanitizeData the login and activation flows here read, write and clear.
     */
    private IbKeyClient session;
    /**
     * Single ServerClient for this manager. The bingo image URL embeds its getSessionId value, so
     * the second-factor requests and that URL come from the same instance.
     */
    private ServerClient httpClient;
    /**
     * Second-factor type picked during login. It is set from a single sftypes entry in the
     * complete step or from secondFactorChosen3, and initialize2 clears it to null before a new
     * login.
     */
    private KeyEdition selectedSecondFactor;

    /**
     * The client is kept by reference, so state written through it is visible to any other holder
     * of the same IbKeyClient.
     */
    ActivationManager(IbKeyClient ibKeyClient) {
        this.session = ibKeyClient;
        this.httpClient = new ServerClient();
    }

    /**
     * Entry point for enabling a first user. It checks the environment and the network gate, sends
     * a verify request, runs the ENABLE_USER init handshake and then the SRP exchange. Any
     * exception from the chain lands in the catch here and becomes ErrorCode.ERROR. That includes
     * JSON, number-format and interrupted-sleep failures raised deep in srpInit or srpComplete.
     */
    void initialize2(boolean verbose, boolean verboseCrypto, String username, String password, ServerEnvironment listener, ApiLogger logger, AuthListener callback) {
        try {
            if (verbose) logger.log("IBKey Core", 1, "Initialize called");
            // A null environment is rejected before any request is made, and the client state is
            // cleared with sanitizeData.
            if (listener == null) {
                logger.log("IBKey Core", 4, "initialize(): No Server Environment.");
                callback.onError(ErrorCode.NO_SERVER_ENVIRONMENT);
                session.sanitizeData();
            } else if (checkNetwork(logger, callback)) {
                // Cleared before contacting the server, so a second factor picked in an earlier
                // login cannot carry into this one.
                this.selectedSecondFactor = null;

                // The environment object is passed to postVerify. The result is used only for
                // verbose logging and decides no branch.
                String httpVerifyResponse = httpClient.postVerify(verbose, "ENABLE_USER", listener, logger);
                if (verbose)
                    logger.log("IBKey Core", 2, "httpVerifyResponse: " + httpVerifyResponse);
                //httpInitResponse handler
                if (requestInit(verbose, "ENABLE_USER", logger, httpClient, session, callback)) {
                    // srpInit counts group-parameter mismatches in attemptCount and stops at 5, so
                    // each new login must start from zero. Without this reset, a previous login's
                    // retries would shorten this one's budget.
                    session.attemptCount = 0;
                    // Reached only when requestInit returned true; on false it has already sent
                    // its error to the callback.
                    srpInit(verbose, verboseCrypto, username, password, logger, callback);
                }
            }
        } catch (Exception e) {
            logger.log("IBKey Core", 4, "initialize() failed");
            logger.logException("IBKey Core", "Exception: ", e);
            callback.onError(ErrorCode.ERROR);
            session.sanitizeData();
        }
    }

    /**
     * Entry point for the additional-user login. It makes the same checks as initialize2 but uses
     * the ADD_USER init and the additional-user SRP path. It sends no verify request and does not
     * reset selectedSecondFactor. Its log texts still name initialize().
     */
    void start2(boolean verbose, boolean verboseCrypto, String username, String password, ServerEnvironment listener, ApiLogger logger, AuthListener callback) {
        try {
            if (verbose) logger.log("IBKey Core", 1, "Initialize called");
            if (listener == null) {
                logger.log("IBKey Core", 4, "initialize(): No Server Environment.");
                callback.onError(ErrorCode.NO_SERVER_ENVIRONMENT);
                session.sanitizeData();
            } else if (checkNetwork(logger, callback)) {
                if (requestInit(verbose, "ADD_USER", logger, httpClient, session, callback)) {
                    // Counter reset for the same reason as in initialize2. srpInitAdditionalUser
                    // shares attemptCount and its limit of 5.
                    session.attemptCount = 0;
                    srpInitAdditionalUser(verbose, verboseCrypto, username, password, logger, callback);
                }
            }
        } catch (Exception e) {
            logger.log("IBKey Core", 4, "start() failed during the method chain starting with initialize() ");
            logger.logException("IBKey Core", "Exception: ", e);
            callback.onError(ErrorCode.ERROR);
            session.sanitizeData();
        }
    }

    /**
     * Starts the SRP-style exchange. It stores the username via setSalt and the password via
     * setVerifier, draws a fresh random client value, and derives the identity from it with
     * modPowHex over the current group values. It then posts the username and identity to authUrl.
     * The reply is either an error, a match of hash, N, g and proto with the local values (go on
     * to srpComplete), or a mismatch (adopt the server's values and retry by recursion).
     */
    private void srpInit(boolean verbose, boolean verboseCrypto, String username, String password, ApiLogger logger, AuthListener callback) throws InterruptedException, JSONException {
        if (verbose) logger.log("IBKey Core", 1, "srpInit() called");

        session.session.setSalt(username);
        session.session.setVerifier(password);
        // A 256-bit random value, uniform in 0 to 2^256 - 1. It is drawn again on every retry, so
        // each attempt sends a new identity.
        session.session.setClientPublic(new BigInteger(256, new SecureRandom()));

        // Uses the generator and prime held in the session at this moment. After a mismatch those
        // are the server's values, so a retry computes the identity in the server's group.
        session.session.setIdentity(SrpMath.modPowHex(session.session.getClientPublic(),
                session.session.getGenerator(), session.session.getPrime()));

        // Only the username and identity go to the server here. The password stays in the session
        // and enters later calculations through getVerifier.
        String httpAuthResponse = httpClient.postSrpInit(verbose, verboseCrypto, username, session.session.getIdentity(), session.authUrl, logger);
        if (verbose) logger.log("IBKey Core", 2, "httpAuthResponse: " + httpAuthResponse);

        // A server error ends the login here with the parsed ErrorCode; the retry counter is not
        // touched.
        if (session.hasErrorResponse(httpAuthResponse)) {
            final String errorString = session.getErrorMessage(httpAuthResponse);
            final ErrorCode errorCode = IbKeyClient.parseErrorCode(errorString);
            logger.log("IBKey Core", 4, "httpAuthResponse: " + httpAuthResponse);
            callback.onError(errorCode);
            session.sanitizeData();
        } else if (session.session.getHashAlgorithm().equals(ServerClient.extractValue(httpAuthResponse, "hash", logger))
                && session.session.getPrime().equals(ServerClient.extractValue(httpAuthResponse, "N", logger))
                && session.session.getGenerator().equals(ServerClient.extractValue(httpAuthResponse, "g", logger))
                && session.session.getMultiplier().equals(ServerClient.extractValue(httpAuthResponse, "proto", logger))) {
            // All four group values matched. Each comparison is an exact string equals on the
            // local value, so a letter-case or leading-zero difference in the server's N or g
            // counts as a mismatch and takes the retry branch.
            logger.log("IBKey Core", 2, "long passwords enabled: " + Boolean.parseBoolean(ServerClient.extractValue(httpAuthResponse, "lp", logger)));
            // When lp is not "true", the password is cut to its first 8 characters before
            // srpComplete uses it. parseBoolean ignores case and treats a missing value or any
            // other text as false. For example, "password123" becomes "password", while a password
            // of 8 characters or fewer is kept as is.
            if (!Boolean.parseBoolean(ServerClient.extractValue(httpAuthResponse, "lp", logger))) {
                if (session.session.getVerifier().length() > 8) {
                    session.session.setVerifier(session.session.getVerifier().substring(0, 8));
                }
            }

            // B is parsed as hexadecimal. A value that is not valid hex throws, and the exception
            // reaches initialize2's catch as ErrorCode.ERROR.
            session.session.setServerPublic(new BigInteger(ServerClient.extractValue(httpAuthResponse, "B", logger), 16));
            // The server's s value is kept through setClientProof. srpComplete feeds it into
            // generateK and generateM1 and logs it under the label SRP salt.
            session.session.setClientProof(ServerClient.extractValue(httpAuthResponse, "s", logger));
            srpComplete(verbose, verboseCrypto, username, logger, callback);
        } else {
            // Mismatch: the server's hash, N, g and proto replace the local ones, and the whole
            // init is repeated with them. After one adoption, a further mismatch needs the server
            // to answer differently from its previous reply.
            logger.log("IBKey Core", 2, "server values did not match with defaults, calling srpInit() again for try: " + session.attemptCount);
            session.session.setHashAlgorithm(ServerClient.extractValue(httpAuthResponse, "hash", logger));
            session.session.setPrime(ServerClient.extractValue(httpAuthResponse, "N", logger));
            session.session.setGenerator(ServerClient.extractValue(httpAuthResponse, "g", logger));
            session.session.setMultiplier(ServerClient.extractValue(httpAuthResponse, "proto", logger));
            // Counted before the limit check. The first mismatch makes it 1 and retries, and the
            // mismatch that makes it 5 stops. So at most five init requests go out per login, and
            // each mismatch costs one second of sleep.
            session.attemptCount++;
            // delay for 1 seconds, safeguard from loop execution
            TimeUnit.SECONDS.sleep(1);

            if (session.attemptCount < 5) {
                // Retries recurse rather than loop; the recursion depth is bounded by the same
                // limit of 5.
                srpInit(verbose, verboseCrypto, username, password, logger, callback);
            } else {
                logger.log("IBKey Core", 4, "srpInit() was called too many times. Executing callback.fail()");
                // Reports the guard code after the fifth mismatch and clears the client state.
                callback.onError(ErrorCode.SRPINIT_LOOP_SAFEGUARD);
                session.sanitizeData();
            }
        }

    }

    /**
     * Same exchange as srpInit with two differences: the init goes to recoveryAuthUrl, and a match
     * continues into srpCompleteAdditionalUser. Retries recurse into this method and share
     * attemptCount and its limit of 5, although the log texts name srpInit. Changes to the
     * matching or truncation rules need making in both methods.
     */
    private void srpInitAdditionalUser(boolean verbose, boolean verboseCrypto, String username, String password, ApiLogger logger, AuthListener callback) throws InterruptedException, JSONException {
        if (verbose) logger.log("IBKey Core", 1, "srpInitAdditionalUser() called");

        session.session.setSalt(username);
        session.session.setVerifier(password);
        session.session.setClientPublic(new BigInteger(256, new SecureRandom()));

        session.session.setIdentity(SrpMath.modPowHex(session.session.getClientPublic(),
                session.session.getGenerator(), session.session.getPrime()));

        // recoveryAuthUrl is used here, while srpCompleteAdditionalUser posts its proof to
        // authUrl.
        String httpAuthResponse = httpClient.postSrpInit(verbose, verboseCrypto, username, session.session.getIdentity(), session.recoveryAuthUrl, logger);
        if (verbose) logger.log("IBKey Core", 2, "httpAuthResponse: " + httpAuthResponse);


        if (session.hasErrorResponse(httpAuthResponse)) {
            final String errorString = session.getErrorMessage(httpAuthResponse);
            final ErrorCode errorCode = IbKeyClient.parseErrorCode(errorString);
            logger.log("IBKey Core", 4, "(additional) httpAuthResponse: " + httpAuthResponse);
            callback.onError(errorCode);
            session.sanitizeData();
        } else if (session.session.getHashAlgorithm().equals(ServerClient.extractValue(httpAuthResponse, "hash", logger))
                && session.session.getPrime().equals(ServerClient.extractValue(httpAuthResponse, "N", logger))
                && session.session.getGenerator().equals(ServerClient.extractValue(httpAuthResponse, "g", logger))
                && session.session.getMultiplier().equals(ServerClient.extractValue(httpAuthResponse, "proto", logger))) {
            // Same 8-character truncation rule as srpInit when lp is not "true".
            logger.log("IBKey Core", 2, "long passwords enabled: " + Boolean.parseBoolean(ServerClient.extractValue(httpAuthResponse, "lp", logger)));
            if (!Boolean.parseBoolean(ServerClient.extractValue(httpAuthResponse, "lp", logger))) {
                if (session.session.getVerifier().length() > 8) {
                    session.session.setVerifier(session.session.getVerifier().substring(0, 8));
                }
            }

            // B is read as hex and s stored through setClientProof, exactly as in srpInit; a
            // non-hex B throws to start2's catch.
            session.session.setServerPublic(new BigInteger(ServerClient.extractValue(httpAuthResponse, "B", logger), 16));
            session.session.setClientProof(ServerClient.extractValue(httpAuthResponse, "s", logger));
            srpCompleteAdditionalUser(verbose, verboseCrypto, username, logger, callback);
        } else {
            // Adopts the server's group values and retries, counting toward the shared limit of 5.
            logger.log("IBKey Core", 2, "server values did not match with defaults, calling srpInit() again for try: " + session.attemptCount);
            session.session.setHashAlgorithm(ServerClient.extractValue(httpAuthResponse, "hash", logger));
            session.session.setPrime(ServerClient.extractValue(httpAuthResponse, "N", logger));
            session.session.setGenerator(ServerClient.extractValue(httpAuthResponse, "g", logger));
            session.session.setMultiplier(ServerClient.extractValue(httpAuthResponse, "proto", logger));
            session.attemptCount++;
            // delay for 1 seconds, safeguard from loop execution
            TimeUnit.SECONDS.sleep(1);

            if (session.attemptCount < 5) {
                srpInitAdditionalUser(verbose, verboseCrypto, username, password, logger, callback);
            } else {
                logger.log("IBKey Core", 4, "srpInit() was called too many times. Executing callback.fail()");
                callback.onError(ErrorCode.SRPINIT_LOOP_SAFEGUARD);
                session.sanitizeData();
            }
        }

    }

    /**
     * Finishes the exchange. It computes three values from the session, posts the second to
     * authUrl, then checks the reply in a fixed order: server error, reached_max_login, M2 equal
     * to "null", proof verification. A verified reply moves on according to sftypes. A missing or
     * empty sftypes goes to isUserEnabled, one entry asks the server for its challenge at once,
     * and several go back to the caller as a KeyEdition list.
     */
    private void srpComplete(boolean verbose, boolean verboseCrypto, String username, ApiLogger logger, AuthListener callback) throws JSONException {
        if (verbose) logger.log("IBKey Core", 1, "srpComplete() called");
        // K, M1 and the expected M2
        session.session.setClientPrivate(SrpCalculator.generateK(session.session.getSalt(), session.session.getVerifier(), session.session.getClientPublic().toString(16), session.session.getIdentity(), session.session.getClientProof(), session.session.getPrime(), session.session.getGenerator(), session.session.getServerPublic().toString(16), session.session.getHashAlgorithm()));
        session.session.setServerPrivate(SrpMath.generateM1(session.session.getSalt(), session.session.getVerifier(), session.session.getClientPublic().toString(16), session.session.getIdentity(), session.session.getClientProof(), session.session.getPrime(), session.session.getGenerator(), session.session.getServerPublic().toString(16), session.session.getHashAlgorithm(), logger));
        session.session.setSessionSecret(SrpMath.generateM2(session.session.getIdentity(), session.session.getClientPrivate(), session.session.getServerPrivate(), session.session.getHashAlgorithm(), logger));


        // Logs only when both flags are set. The username is passed through logger.getStringPref
        // before it is written, unlike the other three values.
        if (verbose && verboseCrypto) {
            logger.log("IBKey Core", 2, "SRP username " + logger.getStringPref(session.session.getSalt()));
            logger.log("IBKey Core", 2, "SRP salt " + session.session.getClientProof());
            logger.log("IBKey Core", 2, "SRP A " + session.session.getIdentity());
            logger.log("IBKey Core", 2, "SRP B " + session.session.getServerPublic().toString(16));
        }

        // The value sent is the generateM1 result in hexadecimal, taken from getServerPrivate.
        String httpCompleteAuthResponse = httpClient.postSrpComplete(verbose, verboseCrypto, session.session.getServerPrivate().toString(16), session.authUrl, logger);
        if (session.hasErrorResponse(httpCompleteAuthResponse)) {
            final String errorString = session.getErrorMessage(httpCompleteAuthResponse);
            final ErrorCode errorCode = IbKeyClient.parseErrorCode(errorString);
            logger.log("IBKey Core", 4, "httpCompleteAuthResponse: " + httpCompleteAuthResponse);
            callback.onError(errorCode);
            session.sanitizeData();
        } else {
            if (verbose)
                logger.log("IBKey Core", 2, "httpCompleteAuthResponse: " + httpCompleteAuthResponse);


            //Return the failure if the max retries count was reached.
            if (ServerClient.hasKey(httpCompleteAuthResponse, "reached_max_login", logger)
                    && Boolean.parseBoolean(ServerClient.extractValue(httpCompleteAuthResponse, "reached_max_login", logger))) {
                // Checked before any M2 handling. The key must be present and its value must parse
                // as true, so "TRUE" counts and "yes" or "1" do not.
                logger.log("IBKey Core", 4, "Reached max login for " + logger.getStringPref(session.session.getSalt()) + "when attempting to COMPLETEAUTH");
                callback.onError(ErrorCode.MAX_LOGINS_REACHED);
                session.sanitizeData();
            } else if (ServerClient.hasKey(httpCompleteAuthResponse, "M2", logger) && ServerClient.extractValue(httpCompleteAuthResponse, "M2", logger).equalsIgnoreCase("null")) {
                // An M2 of "null" in any letter case means the server refused the proof. It is
                // caught here, so verifyServerProof never sees it.
                logger.log("IBKey Core", 4, "Server rejected our M1");
                callback.onError(ErrorCode.M1_REJECTED);
                session.sanitizeData();
            } else {
                // Kept only for the mismatch log below.
                final String clientProof = ServerClient.extractValue(httpCompleteAuthResponse, "M2", logger);
                // verifyServerProof gets the whole reply plus identity, getClientPrivate,
                // getServerPrivate and the hash name, and makes the decision itself. A false
                // result is treated as a failed server proof.
                if (SrpMath.verifyServerProof(httpCompleteAuthResponse, session.session.getIdentity(), session.session.getClientPrivate(), session.session.getServerPrivate(), session.session.getHashAlgorithm(), logger)) {
                    logger.log("IBKey Core", 2, "Server M2 verified successfully.");
                    if (ServerClient.hasKey(httpCompleteAuthResponse, "sftypes", logger)) {
                        // sftypes may be a JSON array or a single value
                        JSONObject secondFactorObject = new JSONObject(httpCompleteAuthResponse);
                        // The value's text decides the shape: a leading '[' is read as an array,
                        // and anything else is wrapped as one entry, so "sftypes":"5.1" becomes
                        // ["5.1"]. An empty string makes charAt(0) throw
                        // StringIndexOutOfBoundsException, which ends in initialize2's catch.
                        JSONArray sfTypes;
                        if (secondFactorObject.getString("sftypes").charAt(0) == '[') {
                            sfTypes = secondFactorObject.getJSONArray("sftypes");
                        } else {
                            sfTypes = new JSONArray();
                            sfTypes.put(secondFactorObject.getString("sftypes"));
                        }


                        // Zero entries behave like a missing sftypes key and go straight to the
                        // user-enabled check.
                        if (sfTypes.length() == 0) {
                            isUserEnabled(verbose, callback, false, false, logger);
                        } else if (sfTypes.length() == 1) {
                            if (verbose) logger.log("IBKey Core", 2, "sftypes[0]: " + sfTypes.getString(0));
                            String singleType = sfTypes.getString(0);
                            // Recorded before the request, so it is set even if the server then
                            // answers with an error.
                            selectedSecondFactor = KeyEdition.fromVersion(singleType);
                            // The raw entry text is sent, and the same text is passed on as the
                            // edition that secondFactorTypeReturn dispatches on.
                            String httpTwoFactorEdition = httpClient.postSecondFactor(verbose, singleType, session.authUrl, logger);
                            if (verbose)
                                logger.log("IBKey Core", 2, "httpCompleteAuth2Response: " + httpTwoFactorEdition);
                            if (session.hasErrorResponse(httpTwoFactorEdition)) {
                                final String errorString = session.getErrorMessage(httpTwoFactorEdition);
                                final ErrorCode errorCode = IbKeyClient.parseErrorCode(errorString);
                                logger.log("IBKey Core", 4, "httpCompleteAuth2Response: " + httpTwoFactorEdition);
                                callback.onError(errorCode);
                                session.sanitizeData();
                            } else {
                                // The challenge is taken from this second reply, not from the
                                // complete-auth reply.
                                secondFactorTypeReturn(verbose, username, ServerClient.extractValue(httpTwoFactorEdition, "challenge", logger), singleType, logger, callback);
                            }
                        } else {
                            // Two or more entries: nothing is requested yet. The list goes to
                            // onKeyTypesLoaded in the server's order, and secondFactorChosen3 is
                            // the method that takes a chosen KeyEdition and continues.
                            logger.log("IBKey Core", 2, "Multiple second factor devices enabled. Calling back with list of enabled devices: " + sfTypes);
                            ArrayList<KeyEdition> listOfTypes = new ArrayList<>();
                            for (int i = 0; i < sfTypes.length(); i++) {
                                listOfTypes.add(KeyEdition.fromVersion(sfTypes.getString(i)));
                            }
                            logger.log("IBKey Core", 2, "Returning list of multiple second factor types.");
                            callback.onKeyTypesLoaded(listOfTypes);
                        }
                    } else {
                        // No sftypes key is treated as no second factor. isSecondFactor and
                        // complete are both false, so the phone list goes to the AuthListener.
                        isUserEnabled(verbose, callback, false, false, logger);
                    }
                } else {
                    // The reply's M2 and the session's getServerProof value are logged before the
                    // login fails with CLIENT_SERVER_M2_MISMATCH.
                    logger.log("IBKey Core", 4, "verifyM2 failed, server and client M2 do not match.");
                    logger.log("IBKey Core", 4, "Server M2: " + clientProof);
                    logger.log("IBKey Core", 4, "Client M2: " + session.session.getServerProof());
                    callback.onError(ErrorCode.CLIENT_SERVER_M2_MISMATCH);
                    session.sanitizeData();
                }
            }
        }

    }

    /**
     * Mirror of srpComplete for the additional-user path; the proof is still posted to authUrl.
     * The one behavioural difference is how sftypes is read: optJSONArray here, a first-character
     * test there. Keep the reply checks in both methods in the same order.
     */
    private void srpCompleteAdditionalUser(boolean verbose, boolean verboseCrypto, String username, ApiLogger logger, AuthListener callback) throws JSONException {
        if (verbose) logger.log("IBKey Core", 1, "srpCompleteAdditionalUser() called");
        // K, M1 and the expected M2
        session.session.setClientPrivate(SrpCalculator.generateK(session.session.getSalt(), session.session.getVerifier(), session.session.getClientPublic().toString(16), session.session.getIdentity(), session.session.getClientProof(), session.session.getPrime(), session.session.getGenerator(), session.session.getServerPublic().toString(16), session.session.getHashAlgorithm()));
        session.session.setServerPrivate(SrpMath.generateM1(session.session.getSalt(), session.session.getVerifier(), session.session.getClientPublic().toString(16), session.session.getIdentity(), session.session.getClientProof(), session.session.getPrime(), session.session.getGenerator(), session.session.getServerPublic().toString(16), session.session.getHashAlgorithm(), logger));
        session.session.setSessionSecret(SrpMath.generateM2(session.session.getIdentity(), session.session.getClientPrivate(), session.session.getServerPrivate(), session.session.getHashAlgorithm(), logger));

        if (verbose && verboseCrypto) {
            logger.log("IBKey Core", 2, "SRP username " + logger.getStringPref(session.session.getSalt()));
            logger.log("IBKey Core", 2, "SRP salt " + session.session.getClientProof());
            logger.log("IBKey Core", 2, "SRP A " + session.session.getIdentity());
            logger.log("IBKey Core", 2, "SRP B " + session.session.getServerPublic().toString(16));
        }

        // authUrl, not the recoveryAuthUrl that srpInitAdditionalUser used for the init.
        String httpCompleteAuthResponse = httpClient.postSrpComplete(verbose, verboseCrypto, session.session.getServerPrivate().toString(16), session.authUrl, logger);
        if (session.hasErrorResponse(httpCompleteAuthResponse)) {
            final String errorString = session.getErrorMessage(httpCompleteAuthResponse);
            final ErrorCode errorCode = IbKeyClient.parseErrorCode(errorString);
            logger.log("IBKey Core", 4, "(additional) httpCompleteAuthResponse: " + httpCompleteAuthResponse);
            callback.onError(errorCode);
            session.sanitizeData();
        } else {
            if (verbose)
                logger.log("IBKey Core", 2, "(additionalUser) httpCompleteAuthResponse: " + httpCompleteAuthResponse);


            //Return the failure if the max retries count was reached.
            if (ServerClient.hasKey(httpCompleteAuthResponse, "reached_max_login", logger)
                    && Boolean.parseBoolean(ServerClient.extractValue(httpCompleteAuthResponse, "reached_max_login", logger))) {
                logger.log("IBKey Core", 4, "Reached max login for " + logger.getStringPref(session.session.getSalt()) + "when attempting to COMPLETEAUTH");
                callback.onError(ErrorCode.MAX_LOGINS_REACHED);
                session.sanitizeData();
            } else if (ServerClient.hasKey(httpCompleteAuthResponse, "M2", logger) && ServerClient.extractValue(httpCompleteAuthResponse, "M2", logger).equalsIgnoreCase("null")) {
                logger.log("IBKey Core", 4, "Server rejected our M1");
                callback.onError(ErrorCode.M1_REJECTED);
                session.sanitizeData();
            } else {
                final String clientProof = ServerClient.extractValue(httpCompleteAuthResponse, "M2", logger);
                if (SrpMath.verifyServerProof(httpCompleteAuthResponse, session.session.getIdentity(), session.session.getClientPrivate(), session.session.getServerPrivate(), session.session.getHashAlgorithm(), logger)) {
                    logger.log("IBKey Core", 2, "Server M2 verified successfully.");
                    if (ServerClient.hasKey(httpCompleteAuthResponse, "sftypes", logger)) {
                        // sftypes may be a JSON array or a single value
                        JSONObject secondFactorObject = new JSONObject(httpCompleteAuthResponse);
                        // optJSONArray returns null unless the value is a JSON array, and a lone
                        // value is then wrapped. So "5" becomes an array of length 1 and
                        // ["4.1","5"] stays an array of length 2.
                        JSONArray sfTypes = secondFactorObject.optJSONArray("sftypes");
                        if (sfTypes == null) {
                            sfTypes = new JSONArray();
                            sfTypes.put(secondFactorObject.getString("sftypes"));
                        }

                        // Same three-way split by length as srpComplete: zero goes to the
                        // user-enabled check, one to an immediate challenge request, more to
                        // onKeyTypesLoaded.
                        if (sfTypes.length() == 0) {
                            isUserEnabled(verbose, callback, false, false, logger);
                        } else if (sfTypes.length() == 1) {
                            if (verbose) logger.log("IBKey Core", 2, "sftypes[0]: " + sfTypes.getString(0));
                            String singleType = sfTypes.getString(0);
                            selectedSecondFactor = KeyEdition.fromVersion(singleType);
                            String httpTwoFactorEdition = httpClient.postSecondFactor(verbose, singleType, session.authUrl, logger);
                            if (verbose)
                                logger.log("IBKey Core", 2, "(additionalUser) httpCompleteAuth2Response: " + httpTwoFactorEdition);
                            if (session.hasErrorResponse(httpTwoFactorEdition)) {
                                final String errorString = session.getErrorMessage(httpTwoFactorEdition);
                                final ErrorCode errorCode = IbKeyClient.parseErrorCode(errorString);
                                logger.log("IBKey Core", 4, "(additionalUser) httpCompleteAuth2Response: " + httpTwoFactorEdition);
                                callback.onError(errorCode);
                                session.sanitizeData();
                            } else {
                                secondFactorTypeReturn(verbose, username, ServerClient.extractValue(httpTwoFactorEdition, "challenge", logger), singleType, logger, callback);
                            }
                        } else {
                            logger.log("IBKey Core", 2, "Multiple second factor devices enabled. Calling back with list of enabled devices: " + sfTypes);
                            ArrayList<KeyEdition> listOfTypes = new ArrayList<>();
                            for (int i = 0; i < sfTypes.length(); i++) {
                                listOfTypes.add(KeyEdition.fromVersion(sfTypes.getString(i)));
                            }
                            logger.log("IBKey Core", 2, "Returning list of multiple second factor types.");
                            callback.onKeyTypesLoaded(listOfTypes);
                        }
                    } else {
                        // No sftypes key: the phone-list path with the AuthListener.
                        isUserEnabled(verbose, callback, false, false, logger);
                    }
                } else {
                    logger.log("IBKey Core", 4, "verifyM2 failed, server and client M2 do not match.");
                    logger.log("IBKey Core", 4, "Server M2: " + clientProof);
                    logger.log("IBKey Core", 4, "Client M2: " + session.session.getServerProof());
                    callback.onError(ErrorCode.CLIENT_SERVER_M2_MISMATCH);
                    session.sanitizeData();
                }
            }
        }

    }

    /**
     * Fetches second-factor config from mgmtUrl and records the edition and challenge in
     * savedResponse for secondFactor3. It then maps the edition text to one listener call: "6" to
     * onStatusChanged, "3" to onResult with an image URL, "4.1" to onBusyChanged, "5", "5.1",
     * "5.2a" or "5.2i" to onKeyTypeResult, and "4.2" to onCancelled. Any other edition gives
     * UNKNOWN_SECOND_FACTOR_TYPE. Matching ignores only letter case, so "5.2A" matches but "5.20"
     * does not.
     */
    private void secondFactorTypeReturn(boolean verbose, String username, String challenge, String edition, ApiLogger logger, AuthListener callback) throws JSONException {
        if (verbose) logger.log("IBKey Core", 1, "secondFactorTypeReturn() called");
        String httpSecondFactorConfigResponse = httpClient.postSecondFactorConfig(verbose, session.mgmtUrl, logger);
        if (verbose)
            logger.log("IBKey Core", 2, "httpSecondFactorConfigResponse: " + httpSecondFactorConfigResponse);
        if (session.hasErrorResponse(httpSecondFactorConfigResponse)) {
            final String errorString = session.getErrorMessage(httpSecondFactorConfigResponse);
            final ErrorCode errorCode = IbKeyClient.parseErrorCode(errorString);
            logger.log("IBKey Core", 4, "httpSecondFactorConfigResponse: " + httpSecondFactorConfigResponse);
            callback.onError(errorCode);
            session.sanitizeData();
        } else {
            // Kept as text and parsed with parseBoolean in each branch. Only "true" in any letter
            // case gives true, and a null value gives false.
            String hasDynamicAuthenticator = ServerClient.extractValue(httpSecondFactorConfigResponse, "HAS_DYNAMIC_AUTHENTICATOR", logger);
            // Written before the edition switch so that secondFactor3 can read "sftype" and
            // "challenge" later. They are stored even when the edition turns out to be unknown.
            session.savedResponse.put("sftype", edition);
            session.savedResponse.put("challenge", challenge);

            if (edition.equalsIgnoreCase("6")) {
                logger.log("IBKey Core", 2, "Returning hasDynamicAuthenticator (" + hasDynamicAuthenticator + ") for IBTK/Temp");
                callback.onStatusChanged(Boolean.parseBoolean(hasDynamicAuthenticator));
            } else if (edition.equalsIgnoreCase("3")) {
                //returns the image
                String bingoImgPrefix;
                try {
                    // The base URL comes from mgmtUrl. If it cannot be parsed, the method returns
                    // right after reporting INCOMPLETE_SERVER_RESPONSE.
                    bingoImgPrefix = IbKeyClient.getBaseUrl(session.mgmtUrl);
                } catch (MalformedURLException e) {
                    logger.logException("IBKey Core", "Bingo image URL parse failed.", e);
                    callback.onError(ErrorCode.INCOMPLETE_SERVER_RESPONSE);
                    return;
                }

                if (verbose) logger.log("IBKey Core", 2, "bingoImgPrefix: " + bingoImgPrefix);

                if (verbose) logger.log("IBKey Core", 2, "bingoImg challenge: " + challenge);
                // The challenge is split at '?' and must contain one, or index 1 throws
                // ArrayIndexOutOfBoundsException. For a challenge shaped like "/img/a.png?id=7",
                // the result is base +
                // "/img/a.png;jsessionid=<id>?id=7&USER=<username>&rand=<number>". Text after a
                // second '?' is dropped.
                String[] parseBingoStaticResource = challenge.split("\\?");
                // rand is a SecureRandom double in [0, 1), so the URL text differs on each call.
                String bingoImg = bingoImgPrefix + parseBingoStaticResource[0]
                        + ";jsessionid=" + httpClient.getSessionId()
                        + "?" + parseBingoStaticResource[1]
                        + "&USER=" + username
                        + "&rand=" + String.valueOf(new SecureRandom().nextDouble());
                // The first argument is the dynamic-authenticator flag, followed by the raw
                // challenge and the built image URL.
                callback.onResult(Boolean.parseBoolean(hasDynamicAuthenticator), challenge, bingoImg);
            } else if (edition.equalsIgnoreCase("4.1")) {
                logger.log("IBKey Core", 2, "Returning hasDynamicAuthenticator (" + hasDynamicAuthenticator + ") for SWTK/Alpine/Silver");
                callback.onBusyChanged(Boolean.parseBoolean(hasDynamicAuthenticator));
            } else if (edition.equalsIgnoreCase("5")
                    || edition.equalsIgnoreCase("5.1")
                    || edition.equalsIgnoreCase("5.2a")
                    || edition.equalsIgnoreCase("5.2i")) {
                logger.log("IBKey Core", 2, "Type " + edition + ", returning SWCR challenge: " + challenge);
                final KeyEdition keyEdition = KeyEdition.fromVersion(edition);
                // The edition is converted to KeyEdition only in this branch; the other branches
                // pass just the flag.
                callback.onKeyTypeResult(Boolean.parseBoolean(hasDynamicAuthenticator), challenge, keyEdition);
            } else if (edition.equalsIgnoreCase("4.2")) {
                logger.log("IBKey Core", 2, "Returning hasDynamicAuthenticator (" + hasDynamicAuthenticator + ") for SMS validation");
                callback.onCancelled(Boolean.parseBoolean(hasDynamicAuthenticator));
            } else {
                // Any edition not listed above, such as "4" or "7", ends here.
                callback.onError(ErrorCode.UNKNOWN_SECOND_FACTOR_TYPE);
                session.sanitizeData();
            }
        }
    }

    /**
     * Asks the server whether the user is allowed for this app key and, if so, either stops or
     * fetches the phone list. callback is an Object cast by isSecondFactor: false means
     * AuthListener and true means KeyListListener, while complete=true always casts to
     * KeyListListener. The SRP paths pass an AuthListener with false/false, and secondFactor3
     * passes a KeyListListener with true. Any new caller must keep that pairing or hit
     * ClassCastException.
     */
    private void isUserEnabled(boolean verbose, Object callback, boolean isSecondFactor, boolean complete, ApiLogger logger) throws JSONException {
        if (verbose)
            logger.log("IBKey Core", 1, "isUserEnabled called with isSecondFactor = " + isSecondFactor);
        // appKey is sent with the request and is also what the verbose log prints beside the
        // reply.
        String httpUserEnabledResponse = httpClient.postUserEnabled(verbose, session.appKey, session.mgmtUrl, logger);
        if (verbose)
            logger.log("IBKey Core", 2, "isUserEnabled() response for platform " + session.appKey + ": " + httpUserEnabledResponse);
        if (session.hasErrorResponse(httpUserEnabledResponse)) {
            final String errorString = session.getErrorMessage(httpUserEnabledResponse);
            // The error text is parsed the same way in both branches; only the listener type
            // differs.
            if (!isSecondFactor) {
                final ErrorCode errorCode = IbKeyClient.parseErrorCode(errorString);
                logger.log("IBKey Core", 4, "httpUserEnabledResponse: " + httpUserEnabledResponse);
                ((AuthListener) callback).onError(errorCode);
                session.sanitizeData();
            } else {
                final ErrorCode errorCode = IbKeyClient.parseErrorCode(errorString);
                logger.log("IBKey Core", 4, "(secondFactor) httpUserEnabledResponse: " + httpUserEnabledResponse);
                ((KeyListListener) callback).onError(errorCode);
                session.sanitizeData();
            }
        } else {
            // The user counts as enabled only when USER_ALLOWED is exactly "0". null, "1" or any
            // other text counts as not allowed.
            String userAllowed = ServerClient.extractValue(httpUserEnabledResponse, "USER_ALLOWED", logger);
            if ((userAllowed != null) && (userAllowed.equals("0"))) {
                if (verbose)
                    logger.log("IBKey Core", 2, "User is enabled. Calling getCellPhoneData()");
                // complete=true ends with onKeyListLoaded(null) instead of a list, and makes no
                // phone request.
                if (complete) {
                    // no phone list is requested here
                    ((KeyListListener) callback).onKeyListLoaded(null);
                } else {
                    // Passes the same callback and flag on, so getCellPhoneData casts the same
                    // way.
                    getCellPhoneData(verbose, callback, isSecondFactor, logger);
                }
            } else {
                // Not allowed: the error goes to whichever listener type isSecondFactor selects,
                // and the state is cleared.
                logger.log("IBKey Core", 4, "User is not enabled. USER_ALLOWED = " + userAllowed);
                if (!isSecondFactor) {
                    ((AuthListener) callback).onError(ErrorCode.USER_NOT_ALLOWED);
                    session.sanitizeData();
                } else {
                    ((KeyListListener) callback).onError(ErrorCode.USER_NOT_ALLOWED);
                    session.sanitizeData();
                }

            }
        }

    }

    /**
     * Fetches the user's phone list from mgmtUrl and hands it to the listener chosen by
     * isSecondFactor: onKeysLoaded for an AuthListener, onKeyListLoaded for a KeyListListener. The
     * reply is either a JSON array of entries or an object that may carry an error.
     */
    private void getCellPhoneData(boolean verbose, Object callback, boolean isSecondFactor, ApiLogger logger) throws JSONException {
        if (verbose) logger.log("IBKey Core", 1, "getCellPhoneData() called");
        String httpCellPhoneResponse = httpClient.postGetCellPhones(verbose, session.mgmtUrl, logger);
        if (verbose)
            logger.log("IBKey Core", 2, "getCellPhoneData() response: " + httpCellPhoneResponse);

        // A reply starting with '[' is never checked for errors, so an array always reaches
        // parsing. An empty reply makes charAt(0) throw, which the caller's catch turns into
        // ErrorCode.ERROR.
        if ((httpCellPhoneResponse.charAt(0) != '[') && session.hasErrorResponse(httpCellPhoneResponse)) {
            logger.log("IBKey Core", 4, "getCellPhoneData() error: " + session.getErrorMessage(httpCellPhoneResponse));
            final String errorString = session.getErrorMessage(httpCellPhoneResponse);
            if (!isSecondFactor) {
                final ErrorCode errorCode = IbKeyClient.parseErrorCode(errorString);
                logger.log("IBKey Core", 4, "httpCellPhoneResponse: " + httpCellPhoneResponse);
                ((AuthListener) callback).onError(errorCode);
                session.sanitizeData();
            } else {
                final ErrorCode errorCode = IbKeyClient.parseErrorCode(errorString);
                logger.log("IBKey Core", 4, "(secondFactor) httpCellPhoneResponse: " + httpCellPhoneResponse);
                ((KeyListListener) callback).onError(errorCode);
                session.sanitizeData();
            }
        } else {
            if (!isSecondFactor) {
                AuthListener ibkaCallback = (AuthListener) callback;
                // Each element is read with getString and parsed again into a JSONObject, so
                // entries are handled as JSON text. optString gives "" for any missing field.
                JSONArray cpArr = new JSONArray(httpCellPhoneResponse);
                ArrayList<ChallengeInfo> keysList = new ArrayList<>();
                // An empty array still gives the callback an empty list, never null.
                if (cpArr.length() > 0) {
                    for (int i = 0; i < cpArr.length(); i++) {
                        JSONObject phoneEntry = new JSONObject(cpArr.getString(i));
                        keysList.add(new ChallengeInfo(phoneEntry.optString("PHONE_NUM"),
                                PhoneType.fromValue(phoneEntry.optString("PHONE_TYPE")),
                                phoneEntry.optString("COUNTRY_CD")));
                    }
                } else {
                    logger.log("IBKey Core", 2, "No phone numbers listed");
                }
                logger.log("IBKey Core", 2, "No existing second factors, returning phone numbers.");
                ibkaCallback.onKeysLoaded(keysList);
            } else {
                KeyListListener ibkaCallback = (KeyListListener) callback;
                JSONArray cpArr = new JSONArray(httpCellPhoneResponse);
                ArrayList<ChallengeInfo> keysList = new ArrayList<>();
                if (cpArr.length() > 0) {
                    for (int i = 0; i < cpArr.length(); i++) {
                        JSONObject phoneEntry = new JSONObject(cpArr.getString(i));
                        keysList.add(new ChallengeInfo(phoneEntry.optString("PHONE_NUM"),
                                PhoneType.fromValue(phoneEntry.optString("PHONE_TYPE")),
                                phoneEntry.optString("COUNTRY_CD")));
                    }
                } else {
                    logger.log("IBKey Core", 2, "No phone numbers listed");
                }
                // KeyListListener variant: the same parsing, without the extra log line.
                ibkaCallback.onKeyListLoaded(keysList);
            }
        }
    }

    /**
     * First-user activation. It requires the stored UUID hash to match uuid and then goes to
     * checkKeys; unlike the additional-user path, it does not require an already activated app.
     * Any exception from the OCRA, RSA or save steps ends in the catch as ErrorCode.ERROR.
     */
    void activate(boolean verboseDebug, String keychainPin, String uuid, String validationCode, ApiLogger logger, SeamlessListener callback) {
        try {
            if (verboseDebug) logger.log("IBKey Core", 1, "checkUUID() called");
            PreferenceStore storemanger = session.store;
            // On a changed UUID, the helper has already reset activation data, cleared the state
            // and sent UUID_CHANGED, so nothing else is done here.
            if (ActivationManager.checkUuidUnchangedOrFail(verboseDebug, uuid, logger, session, storemanger, callback)) {
                logger.log("IBKey Core", 2, "UUID not changed, proceeding to call checkKeys()");
                checkKeys(verboseDebug, keychainPin, uuid, validationCode, logger, storemanger, callback);
            }
        } catch (Exception e) {
            logger.log("IBKey Core", 4, "activateFinish() hit an exception in execution");
            logger.logException("IBKey Core", "Exception: ", e);
            callback.onError(ErrorCode.ERROR);
            session.sanitizeData();
        }
    }

    /**
     * Additional-user activation; uuid comes before keychainPin here, the reverse of activate. It
     * needs an unchanged UUID and an activated app. The prefs argument is used only for the
     * activation check, while checkKeysAdditionalUser reads keys through session.prefs.
     */
    void activateAdditionalUser(boolean verboseDebug, String uuid, String keychainPin, String keychainPin2, String validationCode, ApiLogger logger, ClientDelegate prefs, SeamlessListener callback) {
        try {
            if (verboseDebug) logger.log("IBKey Core", 1, "checkUUIDAdditionalUser() called");
            PreferenceStore storemanger = session.store;
            if (ActivationManager.checkUuidUnchangedOrFail(verboseDebug, uuid, logger, session, storemanger, callback)) {
                if (ActivationManager.checkActivated(verboseDebug, logger, session, prefs, callback)) {
                    checkKeysAdditionalUser(verboseDebug, keychainPin, uuid, validationCode, logger, storemanger, callback);
                }
            }
        } catch (Exception e) {
            logger.log("IBKey Core", 4, "additionalUserFinish() checkUUIDAdditionalUser() hit an exception in execution");
            logger.logException("IBKey Core", "Exception: ", e);
            callback.onError(ErrorCode.ERROR);
            session.sanitizeData();
        }
    }

    /**
     * A null validationCode skips code validation and goes straight to OCRA initialization. Any
     * other value, even an empty one, is sent to the server first.
     */
    private void checkKeys(boolean verbose, String keychainPin, String uuid, String validationCode, ApiLogger logger, PreferenceStore storemanger, SeamlessListener callback) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (verbose) logger.log("IBKey Core", 1, "checkKeys() called for first user");
        if (validationCode == null) {
            startOcraInitialization(verbose, keychainPin, uuid, logger, storemanger, callback);
        } else {
            validate(verbose, keychainPin, uuid, validationCode, logger, storemanger, callback);
        }
    }

    /**
     * Reads the existing key store with the PIN and UUID and copies ocraKey, serialNo and counter
     * into savedRequest. The additional-user OCRA and send steps take these values from there
     * instead of deriving new ones. A store that cannot be read gives FAILED_TO_READ_DATA before
     * any request.
     */
    private void checkKeysAdditionalUser(boolean verbose, String keychainPin, String uuid, String validationCode, ApiLogger logger, PreferenceStore storemanger, SeamlessListener callback) throws NoSuchAlgorithmException, JSONException {
        if (verbose) logger.log("IBKey Core", 1, "checkKeysAdditionalUser() called");
        ClientDelegate prefs = session.prefs;
        JSONObject localEncryptedStore = PhoneAuthUtils.readKeys(verbose, keychainPin, uuid, prefs, storemanger, logger);

        if (localEncryptedStore != null) {
            session.savedRequest.put("ocraKey", localEncryptedStore.get("ocraKey"));
            session.savedRequest.put("serialNo", localEncryptedStore.get("serialNo"));
            session.savedRequest.put("counter", localEncryptedStore.get("counter"));
            if (validationCode == null) {
                startOcraInitializationAdditionalUser(verbose, keychainPin, uuid, logger, storemanger, prefs, callback);
            } else {
                validateAdditionalUser(verbose, keychainPin, uuid, validationCode, logger, storemanger, prefs, callback);
            }
        } else {
            callback.onError(ErrorCode.FAILED_TO_READ_DATA);
            session.sanitizeData();
        }
    }

    /**
     * Sends the activation code to mgmtUrl and continues only when RESULT is exactly "true",
     * compared with case, unlike the parseBoolean checks elsewhere. Its two failure branches
     * report without calling sanitizeData, so the session values stay in place.
     */
    private void validate(boolean verbose, String keychainPin, String uuid, String activationCode, ApiLogger logger, PreferenceStore storemanger, SeamlessListener callback) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (verbose) logger.log("IBKey Core", 1, "validate() called");
        String acValidationResponse = httpClient.postActivationCode(verbose, activationCode, session.mgmtUrl, logger);
        if (verbose)
            logger.log("IBKey Core", 2, "activation code validation response: " + acValidationResponse);

        if (session.hasErrorResponse(acValidationResponse)) {
            final String errorString = session.getErrorMessage(acValidationResponse);
            final ErrorCode errorCode = IbKeyClient.parseErrorCode(errorString);
            logger.log("IBKey Core", 4, "acValidationResponse: " + acValidationResponse);
            callback.onError(errorCode);
        } else {
            String isActivationCodeValid = ServerClient.extractValue(acValidationResponse, "RESULT", logger);
            // null, "TRUE" and "false" all count as an invalid code here.
            if (!"true".equals(isActivationCodeValid)) {
                logger.log("IBKey Core", 3, "Activation Code is invalid");
                callback.onError(ErrorCode.SE_SMS_NOT_VALIDATED);
            } else {
                logger.log("IBKey Core", 2, "Activation Code is valid");
                startOcraInitialization(verbose, keychainPin, uuid, logger, storemanger, callback);
            }
        }
    }

    /**
     * Same code check as validate, followed by the additional-user OCRA initialization; failures
     * here also leave the session uncleared.
     */
    private void validateAdditionalUser(boolean verbose, String keychainPin, String uuid, String activationCode, ApiLogger logger, PreferenceStore storemanger, ClientDelegate prefs, SeamlessListener callback) throws NoSuchAlgorithmException, JSONException {
        if (verbose) logger.log("IBKey Core", 1, "validateAdditionalUser() called");
        String acValidationResponse = httpClient.postActivationCode(verbose, activationCode, session.mgmtUrl, logger);
        if (verbose)
            logger.log("IBKey Core", 2, "(additional user) activation code validation response: " + acValidationResponse);

        if (session.hasErrorResponse(acValidationResponse)) {
            final String errorString = session.getErrorMessage(acValidationResponse);
            final ErrorCode errorCode = IbKeyClient.parseErrorCode(errorString);
            logger.log("IBKey Core", 4, "(additional) acValidationResponse: " + acValidationResponse);
            callback.onError(errorCode);
        } else {
            String isActivationCodeValid = ServerClient.extractValue(acValidationResponse, "RESULT", logger);
            if (!"true".equals(isActivationCodeValid)) {
                logger.log("IBKey Core", 3, "Activation Code is invalid");
                callback.onError(ErrorCode.SE_SMS_NOT_VALIDATED);
            } else {
                logger.log("IBKey Core", 2, "Activation Code is valid");
                startOcraInitializationAdditionalUser(verbose, keychainPin, uuid, logger, storemanger, prefs, callback);
            }
        }
    }

    /**
     * Fetches OCRA parameters from mgmtUrl and stores ALGO, EXPONENT, MODULUS, HASH_ALGO and
     * CHALLENGE in savedRequest under lower-case names. It builds the challenge response only when
     * modulus and exponent are both non-empty.
     */
    private void startOcraInitialization(boolean verbose, String keychainPin, String uuid, ApiLogger logger, PreferenceStore storemanger, SeamlessListener callback) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (verbose) logger.log("IBKey Core", 1, "startOcraInitialization() called");
        String ocraInitializationResponse = httpClient.postOcraInit(verbose, session.mgmtUrl, logger);
        if (verbose)
            logger.log("IBKey Core", 2, "ocraInitializationResponse: " + ocraInitializationResponse);

        if (session.hasErrorResponse(ocraInitializationResponse)) {
            final String errorString = session.getErrorMessage(ocraInitializationResponse);
            final ErrorCode errorCode = IbKeyClient.parseErrorCode(errorString);
            logger.log("IBKey Core", 4, "ocraInitializationResponse: " + ocraInitializationResponse);
            callback.onError(errorCode);
            session.sanitizeData();
        } else {
            // Not a copy: this is session.savedRequest itself, so the puts below are what
            // constructChallengeResponse and sendChallengeResponseAsFirstUser later read.
            JSONObject ocraInitializationResponseJSONObject = session.savedRequest;
            ocraInitializationResponseJSONObject.put("algo", ServerClient.extractValue(ocraInitializationResponse, "ALGO", logger));
            ocraInitializationResponseJSONObject.put("exponent", ServerClient.extractValue(ocraInitializationResponse, "EXPONENT", logger));
            ocraInitializationResponseJSONObject.put("modulus", ServerClient.extractValue(ocraInitializationResponse, "MODULUS", logger));
            ocraInitializationResponseJSONObject.put("hashAlgo", ServerClient.extractValue(ocraInitializationResponse, "HASH_ALGO", logger));
            // Spaces are removed from the challenge before storing, so "1234 5678" is kept as
            // "12345678".
            ocraInitializationResponseJSONObject.put("challenge", ServerClient.extractValue(ocraInitializationResponse, "CHALLENGE", logger).replace(" ", ""));

            if (verbose) {
                // org.json's put removes a key when given null. So if extractValue yielded null
                // for a field, getString here or below throws JSONException, which activate's
                // catch reports as ERROR.
                logger.log("IBKey Core", 2, "ocra.exponent: " + ocraInitializationResponseJSONObject.getString("exponent"));
                logger.log("IBKey Core", 2, "ocra.modulus: " + ocraInitializationResponseJSONObject.getString("modulus"));
            }

            //Check that there is a modulus and exponent
            if (ocraInitializationResponseJSONObject.getString("modulus") != null && !ocraInitializationResponseJSONObject.getString("modulus").isEmpty()
                    && ocraInitializationResponseJSONObject.getString("exponent") != null && !ocraInitializationResponseJSONObject.getString("exponent").isEmpty()) {
                // Reached with both values present and non-empty; an empty string for either goes
                // to the else branch.
                constructChallengeResponse(verbose, keychainPin, uuid, logger, storemanger, callback);
            } else {
                logger.log("IBKey Core", 4, "Error: modulus or exponent from GET_PARAMS is empty. Returning.");
                callback.onError(ErrorCode.MISSING_MODULUS_OR_EXPONENT);
                session.sanitizeData();
            }
        }
    }

    /**
     * Same parameter fetch as startOcraInitialization. None of the five keys it writes overlap
     * ocraKey, serialNo and counter, so the values checkKeysAdditionalUser copied in stay
     * untouched.
     */
    private void startOcraInitializationAdditionalUser(boolean verbose, String keychainPin, String uuid, ApiLogger logger, PreferenceStore storemanger, ClientDelegate prefs, SeamlessListener callback) throws NoSuchAlgorithmException, JSONException {
        if (verbose) logger.log("IBKey Core", 1, "startOcraInitializationAdditionalUser() called");
        String ocraInitializationResponse = httpClient.postOcraInit(verbose, session.mgmtUrl, logger);
        if (verbose)
            logger.log("IBKey Core", 2, "(addiitonal user) ocraInitializationResponse: " + ocraInitializationResponse);

        if (session.hasErrorResponse(ocraInitializationResponse)) {
            final String errorString = session.getErrorMessage(ocraInitializationResponse);
            final ErrorCode errorCode = IbKeyClient.parseErrorCode(errorString);
            logger.log("IBKey Core", 4, "(additional) ocraInitializationResponse: " + ocraInitializationResponse);
            callback.onError(errorCode);
            session.sanitizeData();
        } else {
            JSONObject ocraInitializationResponseJSONObject = session.savedRequest;
            ocraInitializationResponseJSONObject.put("algo", ServerClient.extractValue(ocraInitializationResponse, "ALGO", logger));
            ocraInitializationResponseJSONObject.put("exponent", ServerClient.extractValue(ocraInitializationResponse, "EXPONENT", logger));
            ocraInitializationResponseJSONObject.put("modulus", ServerClient.extractValue(ocraInitializationResponse, "MODULUS", logger));
            ocraInitializationResponseJSONObject.put("hashAlgo", ServerClient.extractValue(ocraInitializationResponse, "HASH_ALGO", logger));
            ocraInitializationResponseJSONObject.put("challenge", ServerClient.extractValue(ocraInitializationResponse, "CHALLENGE", logger).replace(" ", ""));

            if (verbose) {
                logger.log("IBKey Core", 2, "ocra.exponent: " + ocraInitializationResponseJSONObject.getString("exponent"));
                logger.log("IBKey Core", 2, "ocra.modulus: " + ocraInitializationResponseJSONObject.getString("modulus"));
            }

            //Check that there is a modulus and exponent
            if (ocraInitializationResponseJSONObject.getString("modulus") != null && !ocraInitializationResponseJSONObject.getString("modulus").isEmpty()
                    && ocraInitializationResponseJSONObject.getString("exponent") != null && !ocraInitializationResponseJSONObject.getString("exponent").isEmpty()) {
                constructChallengeResponseAdditionalUser(verbose, keychainPin, uuid, logger, storemanger, prefs, callback);
            } else {
                logger.log("IBKey Core", 4, "Error: modulus or exponent from GET_PARAMS is empty. Returning.");
                callback.onError(ErrorCode.MISSING_MODULUS_OR_EXPONENT);
                session.sanitizeData();
            }
        }
    }

    /**
     * Builds the first-user OCRA response. The stored decimal challenge is converted with
     * decimalToHex and upper-cased, and the PIN is hashed with the server's hashAlgo and
     * upper-cased. The OCRA key is a hash over the hex text of hash(K) followed by the UUID bytes.
     * The counter starts at 1, and key and counter are written into savedRequest before
     * OcraCalculator runs, so they are later passed to saveKeys.
     */
    private void constructChallengeResponse(boolean verbose, String keychainPin, String uuid, ApiLogger logger, PreferenceStore storemanger, SeamlessListener callback) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (verbose) logger.log("IBKey Core", 1, "constructChallengeResponse() called");
        JSONObject ocraInitializationResponseJSONObject = session.savedRequest;

        String hexedchallenge = SrpCalculator.decimalToHex(ocraInitializationResponseJSONObject.getString("challenge")).toUpperCase();
        String hashedpin = SrpCalculator.hashStringsHex(ocraInitializationResponseJSONObject.getString("hashAlgo"), keychainPin).toUpperCase();
        (new String[1])[0] = new String(session.session.getClientPrivate().toByteArray());
        // getClientPrivate holds the generateK value from srpComplete, so this step depends on a
        // login in this session having set it.
        String hashedSK = SrpCalculator.hashBytesHex(ocraInitializationResponseJSONObject.getString("hashAlgo"), session.session.getClientPrivate().toByteArray());
        // hashedSK.getBytes() gives the bytes of the hex text, not the decoded digest, and the
        // uuid bytes follow as a second input. Both use the platform default charset.
        String ocraKey = SrpCalculator.hashBytesHex(ocraInitializationResponseJSONObject.getString("hashAlgo"), hashedSK.getBytes(), uuid.getBytes());
        //Generate Response
        int counter = 1;
        // Stored as the int 1; Integer.toHexString turns it into "1", and a counter of 26 would
        // become "1a".
        ocraInitializationResponseJSONObject.put("ocraKey", ocraKey);
        ocraInitializationResponseJSONObject.put("counter", counter);

        // Suite name, key, counter, challenge and PIN hash come from savedRequest and the values
        // above; the two trailing nulls fill the remaining OCRA inputs.
        String ocraResponse = OcraCalculator.calculate(ocraInitializationResponseJSONObject.getString("algo"), ocraInitializationResponseJSONObject.getString("ocraKey"), Integer.toHexString(ocraInitializationResponseJSONObject.getInt("counter")), hexedchallenge, hashedpin, null, null);
        //Send Response
        if (verbose)
            logger.log("IBKey Core", 2, "Generated OCRA response: " + ocraResponse);

        sendChallengeResponseAsFirstUser(verbose, keychainPin, uuid, ocraResponse, logger, storemanger, callback);
    }

    /**
     * Additional-user variant: no new OCRA key is derived and no SRP value is read. The ocraKey
     * and counter copied from the existing key store are used with the fresh challenge and PIN
     * hash.
     */
    private void constructChallengeResponseAdditionalUser(boolean verbose, String keychainPin, String uuid, ApiLogger logger, PreferenceStore storemanger, ClientDelegate prefs, SeamlessListener callback) throws NoSuchAlgorithmException, JSONException {
        if (verbose) logger.log("IBKey Core", 1, "constructChallengeResponseAdditionalUser() called");
        JSONObject ocraInitializationResponseJSONObject = session.savedRequest;
        String hexedchallenge = SrpCalculator.decimalToHex(ocraInitializationResponseJSONObject.getString("challenge")).toUpperCase();
        String hashedpin = SrpCalculator.hashStringsHex(ocraInitializationResponseJSONObject.getString("hashAlgo"), keychainPin).toUpperCase();

        //Generate Response
        String ocraResponse = OcraCalculator.calculate(ocraInitializationResponseJSONObject.getString("algo"), ocraInitializationResponseJSONObject.getString("ocraKey"), Integer.toHexString(ocraInitializationResponseJSONObject.getInt("counter")), hexedchallenge, hashedpin, null, null);

        //Send Response
        if (verbose)
            logger.log("IBKey Core", 2, "Generated OCRA response: " + ocraResponse);

        sendChallengeResponseAsAdditionalUser(verbose, keychainPin, uuid, ocraResponse, logger, storemanger, prefs, callback);
    }

    /**
     * Encrypts the UUID and the PIN with the server's RSA modulus and exponent, both parsed as
     * hex, and posts them to mgmtUrl with the OCRA response and app details. A server error
     * reports its code. RESULT true with ACTIVATION_RESULT false gives ACTIVATION_FAILED, RESULT
     * false gives ACTIVATION_FAILED_OCRA, and both true stores the reply values and saves keys.
     * For example, RESULT false with ACTIVATION_RESULT true still lands on ACTIVATION_FAILED_OCRA.
     */
    private void sendChallengeResponseAsFirstUser(boolean verbose, String keychainPin, String uuid, String ocraResponse, ApiLogger logger, PreferenceStore storemanger, SeamlessListener callback) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (verbose) logger.log("IBKey Core", 1, "sendChallengeResponseAsFirstUser()");
        ClientDelegate prefs = session.prefs;
        JSONObject ocraInitializationResponseJSONObject = session.savedRequest;
        // Invalid hex in modulus or exponent throws NumberFormatException, which activate catches
        // as ERROR.
        String scrambledUUID = SrpMath.encryptRsa(uuid, new BigInteger(ocraInitializationResponseJSONObject.getString("modulus"), 16), new BigInteger(ocraInitializationResponseJSONObject.getString("exponent"), 16));
        String keychain2Pin = SrpMath.encryptRsa(keychainPin, new BigInteger(ocraInitializationResponseJSONObject.getString("modulus"), 16), new BigInteger(ocraInitializationResponseJSONObject.getString("exponent"), 16));
        String httpChallengeResponse = httpClient.postChallengeResponse(verbose, ocraResponse, keychain2Pin, scrambledUUID, session.appKey, session.platform, session.appName, session.buildNumber, session.environmentId, session.mgmtUrl, logger); //uuid is encrypted here
        if (verbose)
            logger.log("IBKey Core", 2, "sendChallengeResponseAsFirstUser() response: " + httpChallengeResponse);

        if (session.hasErrorResponse(httpChallengeResponse)) {
            final String errorString = session.getErrorMessage(httpChallengeResponse);
            final ErrorCode errorCode = IbKeyClient.parseErrorCode(errorString);
            logger.log("IBKey Core", 4, "httpChallengeResponse: " + httpChallengeResponse);
            callback.onError(errorCode);
            //Do not sanitize if SMS is enrolled and not validated.
            if (errorCode != ErrorCode.SE_SMS_NOT_VALIDATED) {
                // Other error codes clear the state. SE_SMS_NOT_VALIDATED skips sanitizeData,
                // leaving savedRequest with the new ocraKey and counter as it is.
                session.sanitizeData();
            }
        } else if (Boolean.parseBoolean(ServerClient.extractValue(httpChallengeResponse, "RESULT", logger)) && !Boolean.parseBoolean(ServerClient.extractValue(httpChallengeResponse, "ACTIVATION_RESULT", logger))) {
            logger.log("IBKey Core", 3, "sendChallengeResponse() could not activate, try again later");
            logger.log("IBKey Core", 4, "httpChallengeResponse: " + httpChallengeResponse);
            callback.onError(ErrorCode.ACTIVATION_FAILED);
            session.sanitizeData();
        } else if (!Boolean.parseBoolean(ServerClient.extractValue(httpChallengeResponse, "RESULT", logger))) {
            logger.log("IBKey Core", 3, "sendChallengeResponse() calculation failed");
            logger.log("IBKey Core", 4, "httpChallengeResponse: " + httpChallengeResponse);
            callback.onError(ErrorCode.ACTIVATION_FAILED_OCRA);
            session.sanitizeData();
        } else {
            // The reply values join the OCRA parameters in savedRequest, and that whole object is
            // what gets passed to saveKeys.
            ocraInitializationResponseJSONObject.put("activation_result", ServerClient.extractValue(httpChallengeResponse, "ACTIVATION_RESULT", logger));
            ocraInitializationResponseJSONObject.put("RESULT", ServerClient.extractValue(httpChallengeResponse, "RESULT", logger));
            ocraInitializationResponseJSONObject.put("serialNo", ServerClient.extractValue(httpChallengeResponse, "SERIAL_NO", logger));
            saveKeysAsFirstUser2(verbose, keychainPin, uuid, ocraInitializationResponseJSONObject, logger, prefs, storemanger, callback);
        }
    }

    /**
     * Posts the OCRA response with the stored serialNo to mgmtUrl; the second flag comes from the
     * static IbKeyClient.verbose. Reply values are written into savedRequest first and then tested
     * with the first-user rules. RESULT true with activation_result false gives ACTIVATION_FAILED,
     * and RESULT false gives ACTIVATION_FAILED_OCRA.
     */
    private void sendChallengeResponseAsAdditionalUser(boolean verbose, String keychainPin, String uuid, String ocraResponse, ApiLogger logger, PreferenceStore storemanger, ClientDelegate prefs, SeamlessListener callback) throws JSONException {
        if (verbose) logger.log("IBKey Core", 1, "sendChallengeResponseAsAdditionalUser() called");

        JSONObject ocraInitializationResponseJSONObject = session.savedRequest;
        String httpAddResponse = httpClient.postCompleteSetupAdd(verbose, IbKeyClient.verbose, ocraResponse, ocraInitializationResponseJSONObject.getString("serialNo"), session.mgmtUrl, logger);
        if (verbose)
            logger.log("IBKey Core", 2, "sendChallengeResponseAsAdditionalUser() COMPLETE_SETUP_ADD response: " + httpAddResponse);

        if (session.hasErrorResponse(httpAddResponse)) {
            final String errorString = session.getErrorMessage(httpAddResponse);
            final ErrorCode errorCode = IbKeyClient.parseErrorCode(errorString);
            logger.log("IBKey Core", 4, "httpAddResponse: " + httpAddResponse);
            callback.onError(errorCode);
            session.sanitizeData();
        } else {
            ocraInitializationResponseJSONObject.put("activation_result", ServerClient.extractValue(httpAddResponse, "ACTIVATION_RESULT", logger));
            ocraInitializationResponseJSONObject.put("RESULT", ServerClient.extractValue(httpAddResponse, "RESULT", logger));
            // If extractValue yielded null, put drops the key and getString throws JSONException,
            // which activateAdditionalUser reports as ERROR.
            if ((Boolean.parseBoolean(ocraInitializationResponseJSONObject.getString("RESULT")))
                    && !Boolean.parseBoolean(ocraInitializationResponseJSONObject.getString("activation_result"))) {
                logger.log("IBKey Core", 3, "sendChallengeResponse() could not activate, try again later");
                callback.onError(ErrorCode.ACTIVATION_FAILED);
                session.sanitizeData();
            } else if (!Boolean.parseBoolean(ocraInitializationResponseJSONObject.getString("RESULT"))) {
                logger.log("IBKey Core", 3, "sendChallengeResponse() calculation failed");
                callback.onError(ErrorCode.ACTIVATION_FAILED_OCRA);
                session.sanitizeData();
            } else {
                saveKeysAsAdditionalUser2(verbose, keychainPin, uuid, ocraInitializationResponseJSONObject, logger, storemanger, prefs, callback);
            }
        }
    }

    //corresponds to phoneAuthSaveKeys
    void saveKeysAsFirstUser2(boolean verbose, String keychainPin, String uuid, JSONObject ocraInitializationResponseJSONObject, ApiLogger logger, ClientDelegate prefs, PreferenceStore storemanger, SeamlessListener callback) {
        // Persists the key material with the PIN and UUID. On success it marks IBK_APP_ACTIVATED
        // as "true", stores the hashed UUID through saveHashedUuid and reports onResult(true).
        // sanitizeData runs at the end whether saving worked or not.
        if (verbose) logger.log("IBKey Core", 1, "saveKeysAsFirstUser() called");
        if (PhoneAuthUtils.saveKeys(verbose, keychainPin, uuid, ocraInitializationResponseJSONObject, prefs, storemanger, logger)) {
            // Set only after saveKeys returns true, so the activated flag is never written before
            // the keys are stored.
            storemanger.putString("IBK_APP_ACTIVATED", "true");
            try {
                PhoneAuthUtils.saveHashedUuid(verbose, uuid, storemanger, logger);
            } catch (Exception e) {
                logger.log("IBKey Core", 4, "phoneAuthSaveHUUID() hit an exception in execution");
                logger.logException("IBKey Core", "Exception: ", e);
                callback.onError(ErrorCode.ERROR);
            }
            logger.log("IBKey Core", 2, "Activation keys saved. Activation succesful.");
            callback.onResult(true);
        } else {
            callback.onError(ErrorCode.FAILED_TO_SAVE_DATA);
        }
        // Runs on both outcomes and ends the activation session.
        session.sanitizeData();
    }

    //corresponds to phoneAuthSaveKeys
    void saveKeysAsAdditionalUser2(boolean verbose, String keychainPin, String uuid, JSONObject ocraInitializationResponseJSONObject, ApiLogger logger, PreferenceStore storemanger, ClientDelegate prefs, SeamlessListener callback) {
        // Saves the additional user's keys only; the activation flag and hashed UUID are not
        // written here. sanitizeData runs on both outcomes.
        if (verbose) logger.log("IBKey Core", 1, "saveKeysAsAdditionalUser() called");
        if (PhoneAuthUtils.saveKeys(verbose, keychainPin, uuid, ocraInitializationResponseJSONObject, prefs, storemanger, logger)) {
            logger.log("IBKey Core", 2, "Additional user's keys saved. Add user successful.");
            callback.onResult(true);
        } else {
            callback.onError(ErrorCode.FAILED_TO_SAVE_DATA);
        }
        session.sanitizeData();
    }


    /**
     * Continues the login after the caller picks one type from the onKeyTypesLoaded list. It
     * records the type, asks authUrl for that type's challenge and hands the reply to
     * secondFactorTypeReturn. newP must be non-null, or getVersion throws into the catch.
     */
    void secondFactorChosen3(boolean verbose, boolean isSecondFactor, String username, KeyEdition newP, ApiLogger logger, AuthListener callback) {
        try {
            if (verbose) logger.log("IBKey Core", 1, "secondFactorChosen() called");
            selectedSecondFactor = newP;
            String httpTwoFactorEdition = httpClient.postSecondFactor(verbose, newP.getVersion(), session.authUrl, logger);
            if (verbose)
                logger.log("IBKey Core", 2, "httpCompleteAuth2Response: " + httpTwoFactorEdition);

            if (session.hasErrorResponse(httpTwoFactorEdition)) {
                final String errorString = session.getErrorMessage(httpTwoFactorEdition);
                final ErrorCode errorCode = IbKeyClient.parseErrorCode(errorString);
                logger.log("IBKey Core", 4, "httpCompleteAuth2Response: " + httpTwoFactorEdition);
                callback.onError(errorCode);
                session.sanitizeData();
            } else {
                secondFactorTypeReturn(verbose, username,
                        ServerClient.extractValue(httpTwoFactorEdition, "challenge", logger),
                        newP.getVersion(), logger, callback);
            }
        } catch (Exception e) {
            logger.log("IBKey Core", 4, "secondFactorChosen() hit an exception in execution");
            logger.logException("IBKey Core", "Exception: ", e);
            callback.onError(ErrorCode.ERROR);
            session.sanitizeData();
        }
    }


    /**
     * Checks a second-factor answer. It stores the answer upper-cased in savedResponse, replaces
     * it with a SHA-1 value for type "6", posts it to authUrl with the type version, and on
     * auth_res true runs isUserEnabled with this KeyListListener. It relies on
     * secondFactorTypeReturn having stored "sftype" and "challenge". Without them, get throws
     * JSONException and the catch reports ERROR.
     */
    void secondFactor3(boolean verbose, boolean isAdditionalUser, String userName, String secondFactorResult, KeyEdition sfType, boolean complete, ApiLogger logger, KeyListListener callback) {
        if (verbose) logger.log("IBKey Core", 1, "secondFactor() called");
        // A null type is rejected before savedResponse is touched.
        if (sfType == null) {
            logger.log("IBKey Core", 4, "secondFactor() called with sftype=null");
            callback.onError(ErrorCode.ERROR);
            session.sanitizeData();
        } else {
            try {
                // A null answer throws here and ends in the catch.
                session.savedResponse.put("challengeResponse", secondFactorResult.toUpperCase());
                // Exact, case-sensitive compare on the stored edition text. For "6", the value
                // sent is sha1Hex of the space-free challenge and the upper-cased answer, not the
                // answer itself.
                if (session.savedResponse.get("sftype").equals("6")) {
                    if (verbose)
                        logger.log("IBKey Core", 2, "IBTK challenge: " + session.savedResponse.getString("challenge").replaceAll(" ", "") + ", IBTK response: " + session.savedResponse.getString("challengeResponse"));

                    session.savedResponse.put("challengeResponse", CryptoUtil.sha1Hex(session.savedResponse.getString("challenge").replaceAll(" ", ""), session.savedResponse.getString("challengeResponse")));
                    if (verbose)
                        logger.log("IBKey Core", 2, "IBTK calculated challengeResponse: " + session.savedResponse.get("challengeResponse"));
                }

                    // The version sent comes from sfType, not from the stored sftype, so the two
                    // differ if the caller passes another type.
                    String httpCompleteTwoFactResponse = httpClient.postTwoFactorResponse(verbose, isAdditionalUser, userName, session.savedResponse.getString("challengeResponse"), sfType.getVersion(), session.authUrl, logger);
                    if (verbose)
                        logger.log("IBKey Core", 2, "httpCompleteTwoFactResponse: " + httpCompleteTwoFactResponse);



                    // Server errors and a false auth_res report without calling sanitizeData, so
                    // savedResponse keeps the challenge.
                    if (session.hasErrorResponse(httpCompleteTwoFactResponse)) {
                        final String errorString = session.getErrorMessage(httpCompleteTwoFactResponse);
                        final ErrorCode errorCode = IbKeyClient.parseErrorCode(errorString);
                        logger.log("IBKey Core", 4, "httpCompleteTwoFactResponse: " + httpCompleteTwoFactResponse);
                        callback.onError(errorCode);
                    } else {
                        // auth_res counts as true only for the text "true" in any case; a missing
                        // value or any other text fails the check.
                        Boolean authenticationResult = Boolean.parseBoolean(ServerClient.extractValue(httpCompleteTwoFactResponse, "auth_res", logger));
                        if (!authenticationResult) {
                            logger.log("IBKey Core", 4, "Challenge response is invalid, auth_res is false. Error: " + ServerClient.extractValue(httpCompleteTwoFactResponse, "error", logger));
                            callback.onError(ErrorCode.SECOND_FACTOR_AUTH_FAILED);
                        } else {
                            if (verbose)
                                logger.log("IBKey Core", 2, "Challenge response is valid. Calling isUserEnabled()");
                            // isSecondFactor true makes isUserEnabled and getCellPhoneData cast to
                            // KeyListListener; complete skips the phone request.
                            isUserEnabled(verbose, callback, true, complete, logger);
                        }
                    }

            } catch (Exception e) {

                logger.log("IBKey Core", 4, "secondFactor() hit an exception in execution");
                logger.logException("IBKey Core", "Exception: ", e);
                callback.onError(ErrorCode.ERROR);
                session.sanitizeData();
            }
        }
    }

    /**
     * Sends a phone number, the enum constant name of phoneType and callerId to mgmtUrl. Success
     * needs SET_PHONE_DATA to parse as true, while IS_VALID_PHONE and FORMATTED_NUMBER are just
     * passed through. So a number the server stores but marks invalid still reports through
     * onStatus, with false as the second argument.
     */
    void sendCellPhoneData3(boolean verbose, String cellPhone, PhoneType phoneType, String callerId, ApiLogger logger, StatusCallback callback) {
        try {
            if (verbose) logger.log("IBKey Core", 1, "sendCellPhoneData() called");
            String httpCellPhoneResponse = httpClient.postSetCellPhone(verbose, cellPhone, phoneType.name(), callerId, session.mgmtUrl, logger);
            if (verbose) logger.log("IBKey Core", 2, "sendCellPhoneData() response: " + httpCellPhoneResponse);

            if (session.hasErrorResponse(httpCellPhoneResponse)) {
                final String errorString = session.getErrorMessage(httpCellPhoneResponse);
                final ErrorCode errorCode = IbKeyClient.parseErrorCode(errorString);
                logger.log("IBKey Core", 4, "httpSetPhoneDataResponse: " + httpCellPhoneResponse);
                callback.onError(errorCode);
                session.sanitizeData();
            } else if (!Boolean.parseBoolean(ServerClient.extractValue(httpCellPhoneResponse, "SET_PHONE_DATA", logger))) {
                logger.log("IBKey Core", 4, "httpSetPhoneDataResponse is invalid. Failed to send cell phone data.");
                callback.onError(ErrorCode.PHONE_DATA_NOT_SET);
                session.sanitizeData();
            } else {
                logger.log("IBKey Core", 2, "sendCellPhoneData() succeeded for phone number: " + cellPhone);
                // The first argument is true on this branch, because the branch above already
                // rejected every other SET_PHONE_DATA value.
                callback.onStatus(
                        Boolean.parseBoolean(ServerClient.extractValue(httpCellPhoneResponse, "SET_PHONE_DATA", logger)),
                        Boolean.parseBoolean(ServerClient.extractValue(httpCellPhoneResponse, "IS_VALID_PHONE", logger)),
                        ServerClient.extractValue(httpCellPhoneResponse, "FORMATTED_NUMBER", logger));
            }
        } catch (Exception e) {
            logger.log("IBKey Core", 4, "sendCellPhoneData() hit an exception in execution");
            logger.logException("IBKey Core", "Exception: ", e);
            callback.onError(ErrorCode.ERROR);
            session.sanitizeData();
        }
    }

    /**
     * Checks a server challenge against an OCRA verifier, using the SHA-1 hash of uuid. On any
     * exception it logs, clears the state and returns false, so a failure and a non-matching
     * verifier look the same to the caller.
     */
    boolean verifyChallenge2(boolean verbose, String challenge, String ocraVerifier, String uuid, ApiLogger logger) {
        if (verbose)
            logger.log("IBKey Core", 2, "Using verifier " + ocraVerifier + " to verify challenge: " + challenge);
        boolean verifiedTws = false;
        try {
            verifiedTws = PhoneAuthUtils.verifyTwsChallenge(verbose, challenge, EncryptedDataUtils.hashString("SHA-1", uuid), ocraVerifier, logger);
        } catch (Exception e) {
            logger.log("IBKey Core", 4, "verifyChallenge() hit an exception in execution");
            logger.logException("IBKey Core", "Exception: ", e);
            session.sanitizeData();
        }
        return verifiedTws;
    }


    /**
     * Produces an OCRA code for a challenge. It strips spaces, converts the challenge to hex, and
     * requires an unchanged UUID and an activated app. It optionally verifies a server test value,
     * then reads the stored keys and calculates with the fixed suite and a SHA-1 PIN hash. The
     * code reaches the callback only after the keys are saved again.
     */
    void generate3(boolean verbose, boolean skipTest, String keychainPin, String challenge, String validTwsChallenge, String uuid, ApiLogger logger, PreferenceStore storemanger, ClientDelegate prefs, ChallengeListener callback) {
        try {
        if (verbose) logger.log("IBKey Core", 1, "generate() called");
        logger.log("IBKey Core", 2, "UUID given: " +uuid);
        // The space-free decimal challenge is used for the test verification, and the hex form for
        // the OCRA calculation.
        String strippedChallenge = challenge.replaceAll(" ", "");
        String hexchallenge = SrpCalculator.decimalToHex(strippedChallenge).toUpperCase();
        if (ActivationManager.checkUuidUnchangedOrFail(verbose, uuid, logger, session, storemanger, callback)) {
            if (ActivationManager.checkActivated(verbose, logger, session, prefs, callback)) {
                // verify OCRA
                if ((validTwsChallenge != null) && !validTwsChallenge.isEmpty()) {
                    // A null or empty validTwsChallenge skips this test; a failed test stops
                    // before the key store is read.
                    if (verbose)
                        logger.log("IBKey Core", 2, "Using verifier to verify test OCRA");
                    boolean verifiedTwsTest = PhoneAuthUtils.verifyTwsChallenge(verbose, strippedChallenge, EncryptedDataUtils.hashString("SHA-1", uuid), validTwsChallenge, logger);
                    if (!verifiedTwsTest) {
                        logger.log("IBKey Core", 4, "Test OCRA challenge could not be verified.");
                        callback.onError(ErrorCode.COULD_NOT_VERIFY_CHALLENGE);
                        session.sanitizeData();
                        return;
                    } else {
                        logger.log("IBKey Core", 2, "Successfully verified server's test OCRA challenge");
                    }
                }


                // A null result takes the else branch below, where skipTest decides between a
                // random code and FAILED_TO_READ_DATA.
                JSONObject localEncryptedStore = PhoneAuthUtils.readKeys(verbose, keychainPin, uuid, prefs, storemanger, logger);
                if(localEncryptedStore != null) {
                    //Hash PIN
                    String hashedPin = SrpCalculator.hashStringsHex("SHA-1", keychainPin).toUpperCase();

                    //Generate OCRA
                    String ocraResponse = OcraCalculator.calculate("OCRA-1:HOTP-SHA1-8:C-QN06-PSHA1", localEncryptedStore.getString("ocraKey"), Integer.toHexString(localEncryptedStore.getInt("counter")), hexchallenge, hashedPin, null, null);

                    // The response is computed before saving but handed out only if saveKeys
                    // succeeds. The object passed is the one just read, unchanged by this method.
                    if (PhoneAuthUtils.saveKeys(verbose, keychainPin, uuid, localEncryptedStore, prefs, storemanger, logger)) {
                        try {
                            logger.log("IBKey Core", 2, "Resaved keys to update counter.");
                            logger.log("IBKey Core", 2, "Successfully generated response to challenge " + strippedChallenge);
                            // false marks a real OCRA code, as opposed to the random one below.
                            callback.onChallenge(ocraResponse, false);
                        } catch (Exception e) {
                            logger.log("IBKey Core", 4, "generate()'s inner function hit an exception in execution");
                            logger.logException("IBKey Core", "Exception: ", e);
                            callback.onError(ErrorCode.FAILED_TO_SAVE_DATA);
                            session.sanitizeData();
                        }
                    } else {
                        logger.log("IBKey Core", 2,"PhoneAuthUtils.phoneAuthSaveKeys failed");
                        callback.onError(ErrorCode.FAILED_TO_SAVE_DATA);
                        session.sanitizeData();
                    }
                } else {
                    // With skipTest and no readable keys, an 8-digit random code flagged true is
                    // returned instead of an error; sanitizeData follows in both cases.
                    if (skipTest) {
                        callback.onChallenge(randomCode(), true);
                    } else {
                        callback.onError(ErrorCode.FAILED_TO_READ_DATA);
                    }
                    session.sanitizeData();
                }
            }
        }
    } catch (Exception e) {
        logger.log("IBKey Core", 4, "generate() hit an exception in execution");
        logger.logException("IBKey Core", "Exception: ", e);
        callback.onError(ErrorCode.ERROR);
        session.sanitizeData();
    }
    }

    /**
     * Moves keys from migrated data into this app's store. It requires an unchanged UUID hash for
     * newUuid and newUuid equal to migrationUuid. It decrypts with the PIN, passphrase and UUID,
     * requires Serial, K and Counter, and checks that serial and counter are numeric. It then
     * resaves the keys, marks the app activated, saves the hashed UUID and hands reporting to
     * ServerReporter. The keys are resaved with migrationPassphrase in the PIN position, not
     * keychainPin.
     */
    @Deprecated
    void migrate2(boolean verbose, String keychainPin, String migrationPassphrase, String migrationUuid, String newUuid, ApiLogger logger, PreferenceStore storemanger, ClientDelegate prefs, AccountDataCallback callback) {
        try {
            if (verbose) logger.log("IBKey Core", 1, "migrate() called");
            if (ActivationManager.checkUuidUnchangedOrFail(verbose, newUuid, logger, session, storemanger, callback)) {
                // A uuid that differs from the migration UUID reports UUID_CHANGED without
                // clearing state.
                if (!newUuid.equals(migrationUuid)) {
                    callback.onError(ErrorCode.UUID_CHANGED);
                } else {
                    JSONObject localEncryptedStore = PhoneAuthUtils.decryptMigratedKeys(verbose, keychainPin, migrationPassphrase, migrationUuid, storemanger, logger);

                    // All three fields must be present. Null and partial data both end in
                    // FAILED_TO_READ_DATA, and the log tells them apart.
                    if(localEncryptedStore != null && localEncryptedStore.has("Serial") && localEncryptedStore.has("K") && localEncryptedStore.has("Counter")) {
                        String serialNum = localEncryptedStore.getString("Serial");
                        String k = localEncryptedStore.getString("K");
                        String counter = localEncryptedStore.getString("Counter");

                        if (simulateBrokenSerial) {
                            logger.log("IBKey Core", 4, "simulating broken SerialNumber");
                            serialNum = "null";
                        }

                        // serial number and counter must both be numeric
                        if(!(serialNum.matches("-?\\d+(\\.\\d+)?"))){
                            // The pattern accepts an optional minus, digits and an optional
                            // decimal part. "42", "-7" and "3.14" pass, while "", "1e5", " 42" and
                            // "null" fail.
                            logger.log("IBKey Core", 4, "the serial number from standalone IB Key is not a number: " + serialNum);
                            callback.onError(ErrorCode.ERROR);
                            session.sanitizeData();
                        } else if (!(counter.matches("-?\\d+(\\.\\d+)?"))) {
                            logger.log("IBKey Core", 4, "the counter from standalone IB Key is not a number: " + counter);
                            callback.onError(ErrorCode.ERROR);
                            session.sanitizeData();
                        } else {
                            // Stored under the names serialNo, ocraKey and counter that generate3
                            // and the additional-user path read. The counter stays a string here,
                            // while constructChallengeResponse stores an int; org.json's getInt
                            // accepts both.
                            JSONObject encryptedJSON = new JSONObject();
                            encryptedJSON.put("serialNo", serialNum);
                            encryptedJSON.put("ocraKey", k);
                            encryptedJSON.put("counter", counter);

                            // Saved with migrationPassphrase and newUuid as the key inputs.
                            if (PhoneAuthUtils.saveKeys(verbose, migrationPassphrase, newUuid, encryptedJSON, prefs, storemanger, logger)) {
                                logger.log("IBKey Core", 2, "Successfully saved migration data. Reporting to server now.");
                                storemanger.putString("IBK_APP_ACTIVATED", "true");
                                try {
                                    PhoneAuthUtils.saveHashedUuid(verbose, newUuid, storemanger, logger);
                                } catch (Exception e) {
                                    logger.log("IBKey Core", 4, "phoneAuthSaveHUUID() hit an exception in execution");
                                    logger.logException("IBKey Core", "Exception: ", e);
                                    callback.onError(ErrorCode.ERROR);
                                }

                                // This method sends no success callback itself. reportToServer3 on
                                // a new ServerReporter built on the same client receives the
                                // passphrase, the new UUID and the callback.
                                ServerReporter migrationListener = new ServerReporter(session);
                                migrationListener.reportToServer3(verbose, migrationPassphrase, newUuid, callback);

                            } else {
                                logger.log("IBKey Core", 4, "Failed to save migration data as our own.");
                                callback.onError(ErrorCode.FAILED_TO_SAVE_DATA);
                                session.sanitizeData();
                            }
                        }
                    } else {
                        if(localEncryptedStore == null) {
                            logger.log("IBKey Core", 4, "Could not decrypt migration data with input PIN and UUID.");
                        } else {
                            logger.log("IBKey Core", 4, "The decrypted migration data is missing either Serial, K, or Counter.");
                        }
                        callback.onError(ErrorCode.FAILED_TO_READ_DATA);
                        session.sanitizeData();
                    }
                }
            }
        } catch (Exception e) {
            logger.log("IBKey Core", 4, "migrate() hit an exception in execution");
            logger.logException("IBKey Core", "Exception: ", e);
            callback.onError(ErrorCode.ERROR);
            session.sanitizeData();
        }
    }

    /**
     * Fetches a help message after the CUSTOM_HELP init. The request carries the SHA-1 hash of
     * uuid and, when pin is given and the keys can be read, the stored serial; an unreadable store
     * falls back to the generic request. A RESULT in the reply goes to onMessage. Without it, the
     * callback gets SERVER_ERROR and the state is not cleared.
     */
    void getContactInfo2(boolean verbose, String pin, ServerEnvironment listener, String uuid, String understand_topic, ApiLogger logger, PreferenceStore storemanger, ClientDelegate prefs, StringCallback callback) {
        try {
            if (listener == null) {
                logger.log("IBKey Core", 4, "getContactInfo(): No Server Environment.");
                callback.onError(ErrorCode.NO_SERVER_ENVIRONMENT);
                session.sanitizeData();
            } else if (checkNetwork(logger, callback)
                    && requestInit(verbose, "CUSTOM_HELP", logger, httpClient, session, callback)) {

                String httpCustomHelpResponse;
                // A null pin skips reading keys and sends the generic request.
                if (pin != null) {
                    JSONObject localEncryptedStore = PhoneAuthUtils.readKeys(verbose, pin, uuid, prefs, storemanger, logger);
            		if(localEncryptedStore != null) {
                        final String serial = localEncryptedStore.getString("serialNo");
                    	httpCustomHelpResponse = httpClient.postCustomHelp(verbose, IbKeyClient.verbose, EncryptedDataUtils.hashString("SHA-1", uuid), serial, null, understand_topic, session.mgmtUrl, logger);
            		} else {
                        logger.log("IBKey Core", 3, "Failed to read data with PIN. Defaulting to generic help.");
            			httpCustomHelpResponse = httpClient.postCustomHelp(verbose, IbKeyClient.verbose, EncryptedDataUtils.hashString("SHA-1", uuid), null, null, understand_topic, session.mgmtUrl, logger);
            		}
                } else {
                	httpCustomHelpResponse = httpClient.postCustomHelp(verbose, IbKeyClient.verbose, EncryptedDataUtils.hashString("SHA-1", uuid), null, null, understand_topic, session.mgmtUrl, logger);
                }
                if (verbose)
                    logger.log("IBKey Core", 2, "httpCustomHelpResponse: " + httpCustomHelpResponse);
                if (session.hasErrorResponse(httpCustomHelpResponse)) {
                    final String errorString = session.getErrorMessage(httpCustomHelpResponse);
                    final ErrorCode errorCode = IbKeyClient.parseErrorCode(errorString);
                    logger.log("IBKey Core", 4, "httpCustomHelpResponse: " + httpCustomHelpResponse);
                    callback.onError(errorCode);
                    session.sanitizeData();
                } else {
                    // The reply is parsed as a JSON object; text that is not one throws into the
                    // catch as ERROR.
                    JSONObject mailto = new JSONObject(httpCustomHelpResponse);
                    if (mailto.has("RESULT")) {
                        callback.onMessage(mailto.getString("RESULT"));
                    } else {
                        logger.log("IBKey Core", 4, "GET_CUSTOM_HELP missing necessary parameters: " + httpCustomHelpResponse);
                        callback.onError(ErrorCode.SERVER_ERROR);
                    }
                }
            }
        } catch (Exception e) {
            logger.log("IBKey Core", 4, "getUrl() failed");
            logger.logException("IBKey Core", "Exception: ", e);
            callback.onError(ErrorCode.ERROR);
            session.sanitizeData();
        }
    }

    /**
     * Requests a test push for this device. It needs an unchanged UUID, an activated app and
     * readable keys, then runs the PUSH_TEST init and posts the serial and SHA-1 UUID hash.
     * onResult(true) is sent only when the reply has no error message and RESULT is true. Unlike
     * the other entry points, its catch does not call sanitizeData.
     */
    void pushNotificationTest2(boolean verbose, String keychainPin, String uuid, ApiLogger logger, PreferenceStore storemanger, ClientDelegate prefs, SeamlessListener callback) {
        try {
            logger.log("IBKey Core", 2, "pushNotificationTest start");
            logger.log("IBKey Core", 2, "UUID given: " +uuid);
            if (checkUuidUnchangedOrFail(verbose, uuid, logger, session, storemanger, callback)) {
            	if (checkActivated(verbose, logger, session, prefs, callback)) {
                    JSONObject localEncryptedStore = PhoneAuthUtils.readKeys(verbose, keychainPin, uuid, prefs, storemanger, logger);
                    if(localEncryptedStore != null) {
                        final String serial = localEncryptedStore.getString("serialNo");
                        final String uudcHash = EncryptedDataUtils.hashString("SHA-1", uuid);
                        // On false, requestInit has already reported the error, so nothing more is
                        // sent.
                        if(ActivationManager.requestInit(verbose, "PUSH_TEST", logger, httpClient, session, callback)) {
                            String callbackString = httpClient.postPushTest(verbose, serial, uudcHash, session.mgmtUrl, logger);
                            logger.log("IBKey Core", 1, "sendTestPushResponse: " + callbackString);
                            Boolean postSuccess;
                            JSONObject jsonInitResponse = new JSONObject(callbackString);
                            final String errormessage = session.extractErrorMessage(jsonInitResponse);
                            if(errormessage != null){
                                final ErrorCode errorCode = IbKeyClient.parseErrorCode(errormessage);
                                logger.log("IBKey Core", 4, "sendTestPushResponse: " + callbackString);
                                callback.onError(errorCode);
                            } else {
                                // A missing RESULT counts as false; org.json's getBoolean also
                                // accepts the strings "true" and "false".
                                postSuccess = jsonInitResponse.has("RESULT") ? jsonInitResponse.getBoolean("RESULT") : false;
                                if(postSuccess){
                                    callback.onResult(true);
                                } else {
                                    callback.onError(ErrorCode.ERROR);
                                }
                            }
                        }
                    } else{
                        callback.onError(ErrorCode.FAILED_TO_READ_DATA);
                    }
            	}
            }
        } catch (Exception e) {
            logger.log("IBKey Core", 4, "pushNotificationTest() hit an exception in execution");
            logger.logException("IBKey Core", "Exception: ", e);
            callback.onError(ErrorCode.ERROR);
        }
    }


    //----------------Static Helper Methods
    private static final String[] hostUrls = new String[]{
            "https://www.authhost-one.example/sso/AuthenticatorMgr",
            "https://qa.authhost-one.example/sso/AuthenticatorMgr",
            "https://gdcdyn.authhost-one.example/sso/AuthenticatorMgr",
            "https://cdcdyn.authhost-one.example/sso/AuthenticatorMgr",
            "https://www.authhost-hk.example/sso/AuthenticatorMgr",
            "https://www.authhost-two.example/sso/AuthenticatorMgr",
            "https://www.authhost-two-hk.example/sso/AuthenticatorMgr",
            "https://203.0.113.10/sso/AuthenticatorMgr",
            "https://www.authhost-cn.example/sso/AuthenticatorMgr"
    };

    /**
     * Checks each host in hostUrls one after another and returns a summary such as "Passed 7/9",
     * where the denominator is the array length.
     */
    static String pingHosts(ApiLogger logger) {
        int good = 0;
        logger.log("IBKey Core", 2, "******INITIATING HOST PINGS******");
        for (String hostUrl : hostUrls) {
            if (ServerClient.isHostReachable(hostUrl, logger)) {
                good++;
            }
        }
        String output = "Passed " + good + "/" + hostUrls.length;
        logger.log("IBKey Core", 2, output);
        return output;
    }

    /**
     * True only for a non-null, non-empty string; a single space counts as non-empty.
     */
    static boolean isNonEmpty(String uuid) {
        return uuid != null && !uuid.isEmpty();
    }

    /**
     * Returns false when the stored UUID hash no longer matches uuid. In that case it also resets
     * activation data and clears the state, since the log reports the encrypted contents as
     * unreadable. NoSuchAlgorithmException from the hash check propagates to the caller.
     */
    static boolean isUuidUnchanged(boolean verbose, String uuid, ApiLogger logger, IbKeyClient ibKeyClient, PreferenceStore preferenceStore) throws NoSuchAlgorithmException {
        if (PhoneAuthUtils.isHashedUuidChanged(verbose, uuid,preferenceStore, logger)) {
            logger.log("IBKey Core", 4, "UUID changed. Encrypted contents no longer readable.");
            ibKeyClient.resetActivationData(verbose);
            ibKeyClient.sanitizeData();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Wraps isUuidUnchanged for callers with a listener. A changed UUID reports UUID_CHANGED, and
     * a hash failure reports ERROR and clears the state. Both return false so the caller stops.
     */
    static boolean checkUuidUnchangedOrFail(boolean verbose, String uuid, ApiLogger logger, IbKeyClient ibKeyClient, PreferenceStore preferenceStore, ErrorListener callback) {
        try {
            boolean unchanged = isUuidUnchanged(verbose, uuid, logger, ibKeyClient, preferenceStore);
            if (unchanged) {
                return true;
            } else {
                callback.onError(ErrorCode.UUID_CHANGED);
                return false;
            }
        } catch (NoSuchAlgorithmException e) {
            logger.log("IBKey Core", 4, "NoSuchAlgorithmException exception while calling PhoneAuthUtils.phoneAuthHasUUIDChanged()");
            logger.logException("IBKey Core", "Exception: ", e);
            callback.onError(ErrorCode.ERROR);
            ibKeyClient.sanitizeData();
            return false;
        }
    }

    /**
     * Reports APP_NOT_ACTIVATED and clears the state when isAppActivated2 gives false; the caller
     * continues only on true.
     */
    static boolean checkActivated(boolean verbose, ApiLogger logger, IbKeyClient client, ClientDelegate delegate, ErrorListener callback) {
        Boolean isAppActivated = client.isAppActivated2(verbose, logger, delegate);
        if (!isAppActivated) {
            logger.log("IBKey Core", 4, "Error: an activated app is required.");
            callback.onError(ErrorCode.APP_NOT_ACTIVATED);
            client.sanitizeData();
            return false;
        } else {
            return true;
        }
    }

    /**
     * The gate is logger.isDebug(): false reports NO_NETWORK_CONNECTIVITY and returns false
     * without clearing state.
     */
    static boolean checkNetwork(ApiLogger logger, ErrorListener callback) {
        if (!logger.isDebug()) {
            logger.log("IBKey Core", 4, "Error: no network connectivity..");
            callback.onError(ErrorCode.NO_NETWORK_CONNECTIVITY);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Math.random() * 90000000 lies in [0, 90000000). After truncation and adding 10000000, the
     * result is 10000000 to 99999999: always 8 digits, with no leading zero.
     */
    static String randomCode() {
        int code = (int) (Math.random() * 90000000) + 10000000;
        return String.valueOf(code);
    }

    //httpInitResponse handler, returns true if successful
    static boolean requestInit(boolean verbose, String requestInitString, ApiLogger logger, ServerClient httpClient, IbKeyClient ibKeyClient, ErrorListener callback) throws JSONException {
        // Performs the init handshake and returns true only when the reply has no error message
        // and VALID_VERSION is true, after passing it to applyConfig. A null type becomes "". In
        // PROD, an empty reply or an error field triggers one retry against PROD_BACKUP_URL from
        // the logger's prefs, or a fixed backup URL when that pref is empty. That second reply is
        // parsed without the empty check, so empty text throws JSONException to the caller.
        if (requestInitString == null) {
            requestInitString = "";
        }
        String httpInitResponse = httpClient.postInit(verbose, requestInitString, ibKeyClient.listener, logger);
        // A null or empty reply becomes an empty object so the masking and checks below can run.
        JSONObject jsonInitResponse = (httpInitResponse == null || httpInitResponse.isEmpty()) ? new JSONObject() : new JSONObject(httpInitResponse);
        // hide the client IP before logging
        String ipAddress = jsonInitResponse.optString("CLIENT_IP");
        if (ipAddress != null) {
            jsonInitResponse.put("CLIENT_IP", maskClientIp(ipAddress));
        }
        logger.log("IBKey Core", 2, "httpInitResponse: " + jsonInitResponse.toString());
        // The fallback applies only to the PROD environment; other environments go straight to the
        // error checks with the first reply.
        if ((httpInitResponse == null || httpInitResponse.isEmpty() || ibKeyClient.hasErrorField(jsonInitResponse)) && ibKeyClient.listener == ServerEnvironment.PROD) {
            logger.log("IBKey Core", 2, "Received an error, but attempting to use backup URL since this is production.");
            String prodBackupUrl = logger.getPref("PROD_BACKUP_URL");
            if (prodBackupUrl == null || prodBackupUrl.isEmpty()) {
                prodBackupUrl = "https://cdcdyn.authhost-one.example/sso/AuthenticatorMgr";
                httpInitResponse = httpClient.postInitToUrl(verbose, requestInitString, prodBackupUrl, logger);
                logger.log("IBKey Core", 2, "Reverted to hardcoded backup URL. Note: Server may still have an error.");
            } else {
                httpInitResponse = httpClient.postInitToUrl(verbose, requestInitString, prodBackupUrl, logger);
                logger.log("IBKey Core", 2, "Reverted to backup URL in StoredPreferences. Note: Server may still have an error.");
            }
            jsonInitResponse = new JSONObject(httpInitResponse);
            // hide the client IP before logging
            ipAddress = jsonInitResponse.optString("CLIENT_IP");
            if (ipAddress != null) {
                jsonInitResponse.put("CLIENT_IP", maskClientIp(ipAddress));
            }

            logger.log("IBKey Core", 2, "httpInitResponse: " + jsonInitResponse.toString());
        }
        // Checked in order: the error message first, then VALID_VERSION via getBoolean, which
        // throws JSONException if the key is missing.
        final String errorString = ibKeyClient.extractErrorMessage(jsonInitResponse);
        if (errorString != null) {
            final ErrorCode errorCode = IbKeyClient.parseErrorCode(errorString);
            logger.log("IBKey Core", 4, "httpInitResponse: " + jsonInitResponse.toString());
            callback.onError(errorCode);
            return false;
        } else if (!jsonInitResponse.getBoolean("VALID_VERSION")) {
            logger.log("IBKey Core", 4, "Server reported an invalid version.");
            callback.onError(ErrorCode.SERVER_INVALID_VERSION);
            return false;
        } else {
            // Config is applied only after both checks pass, so values from a failed init never
            // reach applyConfig.
            ibKeyClient.applyConfig(jsonInitResponse);
            return true;
        }
    }

    /**
     * Declared final so a subclass cannot re-enable cloning.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }


    // replaces everything before the first '.' with '*'
    private static String maskClientIp(final String clientIp) {
        if (clientIp == null || clientIp.isEmpty()) {
            return clientIp;
        }
        final int firstOctetLength = clientIp.indexOf('.');
        if (firstOctetLength == -1 || firstOctetLength == 0) {
            return "";
        }
        String maskedString = clientIp;
        // A new char array of that length holds only '\0' characters, which replace turns into
        // that many '*'.
        String maskedPart = new String(new char[firstOctetLength]).replace('\0', '*');
        maskedString = maskedPart + maskedString.substring(firstOctetLength);
        return maskedString;
    }

    /**
     * Delegates to this manager's ServerClient.
     */
    String getEnvironmentUrl(ServerEnvironment environment) {
        return httpClient.getEnvironmentUrl(environment);
    }

}
