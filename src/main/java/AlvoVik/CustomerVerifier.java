/*
 * Runs a customer-verification exchange. verifyCustomer checks the stored ID and activation, loads
 * stored key material into session.savedRequest, and derives an HMAC-SHA256 response from macTime,
 * nonce, ibKey and the stored counter. It then re-saves the keys, makes a network check and an
 * init call, and hands the hashed ID, serial number and response to verifyCustomerIdentity.
 * verifyCustomerIdentity posts them to the server and reports through the listener. Every failure
 * caught or detected in this class reports one ErrorCode and then calls session.sanitizeData().
 */
package AlvoVik;

import org.json.JSONObject;

/** Customer-verification flow. */
class CustomerVerifier {
    /**
     * Shared controller state: logger, prefs, store, savedRequest and mgmtUrl are all read from
     * it, and savedRequest is written here.
     */
    private IbKeyClient session;
    private ServerClient serverApi;

    /**
     * Each verifier builds its own ServerClient but works on the caller's session.
     */
    CustomerVerifier(IbKeyClient s) { this.session = s; this.serverApi = new ServerClient(); }

    // ---------- flow ----------
    /**
     * Customer verification.
     */
    void verifyCustomer(boolean debug, boolean prod, String identity, String storId, String macTime, String nonce, String ibKey, SeamlessListener listener){
        // 1. Prepare reference to controller code, so I don't have to prefix with IbKeyClient.this. everywhere.
        final ApiLogger logger = session.logger;
        final ClientDelegate prefs = session.prefs;
        final PreferenceStore store = session.store;

        try{
            if(debug)
                logger.log("IBKey Customer Verify", 1, "custVerify() called");

            // 2. Check the stored ID and that the app is activated
            if(!ActivationManager.checkUuidUnchangedOrFail(debug, storId, logger, session, store, listener))
                return;   // clean abort; see ActivationManager.checkUuidUnchangedOrFail
            // A false result from either check ends the flow here with no listener call or
            // sanitizeData in this method.
            if(!ActivationManager.checkActivated(debug, logger, session, prefs, listener))
                return;

            // 3. Hash the ID
            String hashedId = EncryptedDataUtils.hashString("SHA-1", storId);

            // A null result means the stored keys could not be read, so the flow stops before
            // savedRequest is touched.
            JSONObject initParams = PhoneAuthUtils.readKeys(debug, identity, storId, prefs, store, logger);
            if(initParams==null){
                listener.onError(ErrorCode.FAILED_TO_READ_DATA);
                session.sanitizeData();
                return;
            }

            // 4. Copy the OCRA key and serial number
            session.savedRequest.put("ocraKey", initParams.get("ocraKey"));
            // initParams.get throws JSONException when a key is absent; the outer catch then
            // reports ErrorCode.ERROR and sanitizes.
            session.savedRequest.put("serialNo", initParams.get("serialNo"));
			String serialNo = session.savedRequest.getString("serialNo");

            // 5. Copy the counter
            session.savedRequest.put("counter", initParams.get("counter"));

            // 6. Generate the OCRA response
            String ocraKey = session.savedRequest.getString("ocraKey");
            
			// The HMAC message is the colon-joined string after stripLeadingZeroHex; for example,
			// macTime "120", nonce "ab", ibKey "K1" and counter "5" give "120:ab:K1:5" before
			// stripping.
			String hexContent = SrpCalculator.stripLeadingZeroHex(macTime+":"+nonce+":"+ibKey+":"+session.savedRequest.getString("counter"));
			
            // The key is the hex-decoded ocraKey with stripLeadingZero applied, and the message
            // bytes come from getBytes() with the platform charset. The hex of the HMAC is later
            // sent as the otp.
            String ocraResponse =  CryptoUtil.toHex(SrpCalculator.hmacSha256(CryptoUtil.stripLeadingZero(CryptoUtil.hexToBytes(ocraKey)),  hexContent.getBytes()));
            
            // 7. Re-save all of the keys
            if(PhoneAuthUtils.saveKeys(debug, identity, storId, session.savedRequest, prefs, store, logger)){
                // The keys are persisted before any network call, so a later server failure leaves
                // them saved.
                if(debug)
                    logger.log("IBKey Customer Verify", 1, "PhoneAuthUtils.phoneAuthSaveKeys() finished successfully, proceeding to init with server.");

                // 8. Make a second init call to the server
                try{
                    if(!ActivationManager.checkNetwork(logger, listener)) return;
                    // The "CUST_VERIFY" tag goes to the shared init request; a false result aborts
                    // without further handling here.
                    if(!ActivationManager.requestInit(debug, "CUST_VERIFY", logger, serverApi, session, listener))
                        return;

                    // 9. Verify the customer with the server
                    verifyCustomerIdentity(debug, prod, hashedId, serialNo, macTime, nonce, ibKey, ocraResponse,
                            logger, listener);
                } catch (Exception e) {
                    // This catch covers the network, init and verify steps. It gives the same
                    // ERROR outcome as the outer catch, and only the log text differs.
                    logger.log("IBKey Customer Verify", 4, "custVerify()'s inner method hit an exception in execution");
                    logger.logException("IBKey Customer Verify","Exception: ", e);
                    listener.onError(ErrorCode.ERROR);
                    session.sanitizeData();
                }
            } else {
                // A failed saveKeys skips the server entirely.
                listener.onError(ErrorCode.FAILED_TO_SAVE_DATA);
                session.sanitizeData();
            }
        } catch (Exception e) {
            logger.log("IBKey Customer Verify", 4, "custVerify() hit an exception in execution");
            logger.logException("IBKey Customer Verify","Exception: ", e);
            listener.onError(ErrorCode.ERROR);
            session.sanitizeData();
        }
    }
    /**
     * identity and corpId receive the SHA-1 hashed stored ID and the serial number from
     * verifyCustomer.
     */
    private void verifyCustomerIdentity(boolean debug, boolean prod, String identity, String corpId, String macTime, String nonce, String ibKey, String otp,
                                        ApiLogger logger, SeamlessListener listener) {
        if(debug)
            logger.log("IBKey Customer Verify", 1, "verifyCustomerIdentity() called");

        // Do the webcall to the server
        String httpVerifyCustomerResponse = serverApi.verifyCustomer(debug, prod, identity, corpId, macTime, nonce,
                ibKey, otp, session.mgmtUrl, logger);

        if(debug)
            logger.log("IBKey Customer Verify", 2, "httpVerifyCustomerResponse: "+httpVerifyCustomerResponse);

        // Check for errors
        if (session.hasErrorResponse(httpVerifyCustomerResponse)) {
            String errorCode = session.getErrorMessage(httpVerifyCustomerResponse);
            // A null error message would throw NullPointerException in the string switch, and that
            // reaches the inner catch in verifyCustomer as ErrorCode.ERROR.
            ErrorCode ibkError = toCustomerVerifyError(errorCode);

            logger.log("IBKey Customer Verify", 4, "httpVerifyCustomerResponse: "+httpVerifyCustomerResponse);
            listener.onError(ibkError);
            session.sanitizeData();
        } else {
            logger.log("IBKey Customer Verify", 2, "Customer Verification Succeeded: "+httpVerifyCustomerResponse);
            // Boolean.parseBoolean gives false for null or any text other than "true" (case
            // ignored), so a missing RESULT is reported as false, not as an error.
            listener.onResult(Boolean.parseBoolean(ServerClient.extractValue(httpVerifyCustomerResponse, "RESULT", logger)));
            session.sanitizeData();
        }
    }

    // Maps a customer-verification server error code to an ErrorCode.
    private static ErrorCode toCustomerVerifyError(String errorCode) {
        switch(errorCode) {
            case "WEB_SERVER_ERROR":
                return ErrorCode.SE_WEB_SERVER_ERROR;
            case "100":
                return ErrorCode.CV_100_SERVER_EXCEPTION;
            case "101":
                return ErrorCode.CV_101_INVALID_IB_KEY;
            case "103":
                return ErrorCode.CV_103_HMAC_FAILED;
            // Any code not listed, including other numeric codes, becomes SERVER_ERROR.
            default:
                return ErrorCode.SERVER_ERROR;
        }
    }
}
