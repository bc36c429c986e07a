/*
 * Runs a two-phase data-delivery read. initDataRead3 requires an activated app, then
 * processDDParameters runs at most once per session, guarded by session.dataReadDone. It makes an
 * init call tagged DATA_DELIVERY and then getSessionData, which returns the challenge and msg_type
 * through onPair. completeDataRead3 fetches the result, checks error fields and auth_res, and
 * delivers a LinkedAccount through onAccount. Most outcomes report through the callback and then
 * call session.sanitizeData(). The exceptions are the no-network branch and a repeated read, which
 * returns without any callback.
 */
package AlvoVik;

import org.json.JSONException;
import org.json.JSONObject;

/** Data-delivery init/read flow. */
final class DataDeliveryReader {
    /**
     * Shared controller state read for logger, listener, mgmtUrl and the dataReadDone flag, which
     * this class also sets.
     */
    private IbKeyClient session;
    private ServerClient serverApi;

    DataDeliveryReader(IbKeyClient s) { this.session = s; this.serverApi = new ServerClient(); }

    /**
     * JSONException from processDDParameters or getSessionData lands in this method's catch as
     * ErrorCode.ERROR.
     */
    void initDataRead3(boolean debug, String identity, PairCallback callback){
        // 1. Prepare reference to controller code, so I don't have to prefix with IbKeyClient.this. everywhere.
        final ApiLogger logger = session.logger;

        if(debug)
            logger.log("IBKey Data Delivery", 1, "initDataRead() called");

        // 2. An activated app is required
        if(!IbKeyClient.isAppActivatedLite2(debug, logger)) {
            logger.log("IBKey Data Delivery", 4, "Error: an activated app is required.");
            callback.onError(ErrorCode.APP_NOT_ACTIVATED);
            session.sanitizeData();
            return;
        }

        try {
            // 3. Check network connectivity

            if(logger.isDebug())
                processDDParameters(debug, identity, logger, callback);
            else {
                // This branch runs when logger.isDebug() is false; it reports
                // NO_NETWORK_CONNECTIVITY without calling sanitizeData.
                logger.log("IBKey Data Delivery", 4, "No network connectivity.");
                callback.onError(ErrorCode.NO_NETWORK_CONNECTIVITY);
            }
        } catch (Exception e) {
            logger.log("IBKey Data Delivery", 4, "initDataRead() hit an exception in execution");
            logger.logException("IBKey Data Delivery","Exception: ", e);
            callback.onError(ErrorCode.ERROR);
            session.sanitizeData();
        }

    }
    /**
     * If dataReadDone is already true, this method returns without invoking the callback at all.
     */
    private void processDDParameters(boolean debug, String userId, ApiLogger logger, PairCallback callback) throws JSONException {
        if(debug)
            logger.log("IBKey Data Delivery", 1, "processDDParameters() called");

        // 1. Data read can only take place once per session; if it has already done, don't do it again
        if(!session.dataReadDone){
            // The flag is set before the checks below, so an attempt that fails on a missing
            // environment or a failed init also counts as done.
            session.dataReadDone = true;

            // 2. Fail if no server environment is set
            if(session.listener==null){
                // A null session.listener is the condition reported as NO_SERVER_ENVIRONMENT.
                logger.log("IBKey Data Delivery", 4, "(dataDeliver) initialize(): No Server Environment.");
                callback.onError(ErrorCode.NO_SERVER_ENVIRONMENT);
                session.sanitizeData();
                return;
            }

            // 3. Make the init call and verify the response
            if(!ActivationManager.requestInit(debug, "DATA_DELIVERY", logger, serverApi, session, callback))
                return;

            // 4. Fetch the session data
            getSessionData(debug, userId, logger, callback);
        }
    }
    /**
     * The response is either an error response or a JSON object that must contain challenge and
     * msg_type.
     */
    private void getSessionData(boolean debug, String userId, ApiLogger logger, PairCallback callback) throws JSONException {
        if(debug)
            logger.log("IBKey Data Delivery", 1, "getSessionData() called");

        // 1. Make the server call
        String initDataReadResponse = serverApi.fetchSessionData(debug, userId, session.mgmtUrl, logger);

        if(debug)
            logger.log("IBKey Data Delivery", 2, "(dataDelivery) initDataReadResponse: "+initDataReadResponse);

        // 2. Check for errors
        if (session.hasErrorResponse(initDataReadResponse)){
            ErrorCode ibkError;
            // NO_MSG_FOUND is reported without logging, and other codes are mapped through
            // parseErrorCode and logged. A null message would throw on equals and end in
            // initDataRead3's catch as ERROR.
            if(session.getErrorMessage(initDataReadResponse).equals("NO_MSG_FOUND")) {
                ibkError = ErrorCode.NO_DATA_DELIVERY_MSG_FOUND;
                callback.onError(ibkError);
                session.sanitizeData();
            } else {
                ibkError = IbKeyClient.parseErrorCode(session.getErrorMessage(initDataReadResponse));
                logger.log("IBKey Data Delivery", 4, "(data delivery) initDataReadResponse: " + initDataReadResponse);
                callback.onError(ibkError);
                session.sanitizeData();
            }
        } else {
            // 3. If we are here, there were no errors; return the challenge and msg_type back to the caller
            JSONObject returnMsg = new JSONObject(initDataReadResponse);

            // getString throws if challenge is absent, which surfaces as ErrorCode.ERROR.
            String challenge = returnMsg.getString("challenge");
            // All spaces are removed, so "12 34 56" becomes "123456" before it is passed to
            // onPair.
            String ibkChallenge = challenge.replaceAll(" ", "");

            logger.log("IBKey Data Delivery", 2, "Data Delivery parameter fetch succeeded: " + returnMsg);
            callback.onPair(ibkChallenge, returnMsg.getString("msg_type"));
            session.sanitizeData();
        }
    }

    /**
     * The second phase, called separately by the client. It does not check dataReadDone or
     * activation.
     */
    void completeDataRead3(boolean debug, String userId, AccountCallback callback){
        // 1. Prepare reference to controller code, so I don't have to prefix with IbKeyClient.this. everywhere.
        final ApiLogger logger = session.logger;
        try{
            if(debug)
                logger.log("IBKey Data Delivery", 1, "completeDataRead() called");

            // 2. Make the server call and verify the response
            String completeDataReadResponse = serverApi.fetchCompleteDataRead(debug, userId, session.mgmtUrl, logger);

            // The response is parsed before the error check, so a body that is not JSON throws and
            // is reported as ERROR even if it was an error response.
            JSONObject responseJson = new JSONObject(completeDataReadResponse);
            if(debug) {
                // The log copies value_2 replaced by logger.getStringPref(value_2), while
                // responseJson keeps the original value used later for the account.
                JSONObject responseJsonCopy = new JSONObject(responseJson.toString());
                if (responseJsonCopy.has("value_2"))
                    responseJsonCopy.put("value_2", logger.getStringPref(responseJsonCopy.getString("value_2")));
                logger.log("IBKey Data Delivery", 2, "(dataDelivery) completeDataReadResponse: " + responseJsonCopy);
            }

            // 3. Check for errors
            if (session.hasErrorResponse(completeDataReadResponse)) {
                ErrorCode ibkError;
                if(session.getErrorMessage(completeDataReadResponse).equals("NO_MSG_FOUND")) {
                    ibkError = ErrorCode.NO_DATA_DELIVERY_MSG_FOUND;
                    callback.onError(ibkError);
                    session.sanitizeData();
                } else {
                    ibkError = IbKeyClient.parseErrorCode(session.getErrorMessage(completeDataReadResponse));

                    // This copy is logged at level 2 even when debug is false.
                    JSONObject responseJsonCopy = new JSONObject(responseJson.toString());
                    if(responseJsonCopy.has("value_2"))
                        responseJsonCopy.put("value_2", logger.getStringPref(responseJsonCopy.getString("value_2")));
                    logger.log("IBKey Data Delivery", 2, "(dataDelivery) completeDataReadResponse: " + responseJsonCopy);
                    callback.onError(ibkError);
                    session.sanitizeData();
                }
            }
            // 4. Check auth_res parameter for success
            else if (!responseJson.getBoolean("auth_res")){
                // getBoolean throws when auth_res is missing or not boolean, which gives ERROR,
                // while an explicit false gives INVALID_CHALLENGE_RESPONSE.
                callback.onError(ErrorCode.INVALID_CHALLENGE_RESPONSE);
                session.sanitizeData();
            }
            else {
                // 5. We have valid data that can now be pushed to the user. Do so and return.
                String msgType = responseJson.getString("msg_type");
                // All five fields are required; any missing one throws before an account is built,
                // so no partial account is delivered.
                String nameCd1 = responseJson.getString("name_cd_1");
                String value1 = responseJson.getString("value_1");
                String nameCd2 = responseJson.getString("name_cd_2");
                String value2 = responseJson.getString("value_2");

                // The constructor order is msgType, nameCd1, nameCd2, value1, value2, which
                // differs from the order the fields are read in.
                LinkedAccount account = new LinkedAccount(msgType, nameCd1, nameCd2, value1, value2);
                logger.log("IBKey Data Delivery", 2, "Data delivery succeeded for msg_type: " + msgType);
                callback.onAccount(account);
                session.sanitizeData();
            }
        } catch (Exception e) {
            logger.log("IBKey Data Delivery", 4, "completeDataRead() hit an exception in execution");
            logger.logException("IBKey Data Delivery","Exception: ", e);
            callback.onError(ErrorCode.ERROR);
            session.sanitizeData();
        }
    }

    /** Prevent cloning. */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        // Always throws, so instances cannot be cloned.
        throw new CloneNotSupportedException();
    }
}
