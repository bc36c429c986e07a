/*
 * Sends a device report to a management server and turns the server's banking reply into stored
 * flags and account data for an AccountDataCallback. reportToServer3 checks the UUID, the network
 * and init, then has savePushNotificationDetails record the push endpoint. Only that call's
 * onResult continues with phone info, an optional security-feature call and checkBankingResponse.
 * checkBankingResponse parses the reply, writes its flags to the PreferenceStore and passes the
 * parsed data to onAccountData. Every server call goes through the one ServerClient and the shared
 * IbKeyClient configuration. isReportNeeded reads the LAST_REPORTED_AT value that a successful
 * banking check writes and wants a new report once it is more than 20 hours old.
 */
package AlvoVik;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ServerReporter {

    /**
     * A single client made in the constructor carries every server call this reporter makes.
     */
    private ServerClient serverClient;
    /**
     * Supplies the logger, prefs, store, server URL, app details and error parsing used by every
     * step; sanitizeData on it is called after some failures.
     */
    private IbKeyClient context;

    ServerReporter(IbKeyClient context) {
        this.context = context;
        this.serverClient = new ServerClient();
    }

    /**
     * Report data to the server
     *
     * @param verbose  display debug errors if true
     * @param deviceid customer specified device ID
     * @param prn       customer specified PRN
     * @param listener     listener to show result to customer
     */
    void reportToServer3(final boolean verbose, final String deviceid,
                         final String prn, final AccountDataCallback listener) {

        // Catches anything thrown before or during the synchronous part of the report, reports
        // ERROR and calls sanitizeData.
        try {
            final ApiLogger logger = context.logger;
            final ClientDelegate prefs = context.prefs;
            final PreferenceStore storage = context.store;

            // Each guard is given the listener and returns false on failure, so this method just
            // returns without reporting a second time; the order is UUID, then network, then init.
            if (!ActivationManager.checkUuidUnchangedOrFail(verbose, prn, logger, context, storage, listener)) {
                return;
            }
            if (!ActivationManager.checkNetwork(logger, listener)) {
                return;
            }

            logger.log("IBKey Reporting", 2, "Reporting start");

            if (!ActivationManager.requestInit
                    (verbose, "REPORT", logger, serverClient, context, listener))
                return;


            if (verbose) {
                logger.log("IBKey Reporting", 1, "reportToServer() called");
            }

            // The rest of the report runs only in onResult; an error from saving push details goes
            // to the caller's listener unchanged through onError.
            savePushNotificationDetails(verbose, deviceid, prn, logger, storage, prefs, new SeamlessListener() {

                @Override
                public void onResult(boolean success) {
                    try {

                        // A null context.listener stops the report with NO_SERVER_ENVIRONMENT
                        // before any further server call.
                        if (context.listener == null) {
                            logger.log("IBKey Reporting", 4, "(report) initialize(): No Server Environment.");
                            listener.onError(ErrorCode.NO_SERVER_ENVIRONMENT);
                        } else {
                            // The UUID is checked again inside the callback, and activation is
                            // checked only here, right before the keys are read.
                            if (!ActivationManager.checkUuidUnchangedOrFail(verbose, prn, logger, context, storage, listener)) {
                                return;
                            }
                            if (!ActivationManager.checkActivated(verbose, logger, context, prefs, listener)) {
                                return;
                            }

                            // The stored keys supply the serial number; a null result means they
                            // could not be read, and no server call is made.
                            JSONObject keyJSONDetails = PhoneAuthUtils.readKeys(verbose, deviceid, prn, prefs, storage, logger);
                            if (keyJSONDetails == null) {
                                listener.onError(ErrorCode.FAILED_TO_READ_DATA);
                                return;
                            }

                            String serial = keyJSONDetails.getString("serialNo");
                            // The PRN is sent to the server only as its SHA-1 hash, here and in
                            // the later calls.
                            String hashedPRN = EncryptedDataUtils.hashString("SHA-1", prn);

                            String infoResponse = serverClient.recordPhoneInfo2(verbose, IbKeyClient.verbose, serial,
                                    context.appKey, context.appName, context.platform, context.buildNumber, hashedPRN, context.environmentId,
                                    context.mgmtUrl, logger);

                            if (verbose) {
                                logger.log("IBKey Reporting", 2, "recordPhoneInfo2Response: " + infoResponse);
                            }

                            // An error reply is turned into an ErrorCode and stops the report
                            // before the banking check.
                            if (context.hasErrorResponse(infoResponse)) {
                                ErrorCode code = IbKeyClient.parseErrorCode(context.getErrorMessage
                                        (infoResponse));
                                logger.log("IBKey Reporting", 4, "(reporting) recordPhoneInfo2Response: " + infoResponse);
                                listener.onError(code);
                                return;
                            }


                            // The security-feature call is made only when useTestServer is set; an
                            // error reply ends the report, but a jailbroken result is only logged.
                            if (context.useTestServer) {
                                String securityFeatureResponse = serverClient.recordSecurityFeature(verbose, IbKeyClient.verbose,
                                        hashedPRN, serial, "T", context.mgmtUrl, logger);

                                if (verbose) {
                                    logger.log("IBKey Reporting", 2, "recordSecurityFeatureResponse: " + securityFeatureResponse);
                                }

                                if (context.hasErrorResponse(securityFeatureResponse)) {
                                    ErrorCode code = IbKeyClient.parseErrorCode(context.getErrorMessage
                                            (securityFeatureResponse));
                                    logger.log("IBKey Reporting", 4, "(reporting) recordSecurityFeatureResponse: " + securityFeatureResponse);
                                    listener.onError(code);
                                    return;
                                }

                                JSONObject jsonObject = new JSONObject(securityFeatureResponse);
                                if (jsonObject.has("RESULT")) {
                                    String isJailbroken_str = jsonObject.getString("RESULT");
                                    // Boolean.parseBoolean is true only for "true" in any letter
                                    // case, so a missing or other RESULT value counts as not
                                    // jailbroken.
                                    boolean isJailbroken = Boolean.parseBoolean(isJailbroken_str);
                                    if (isJailbroken) {
                                        logger.log("IBKey Reporting", 4, "sendSecurityFeature(): Server reported that the app is jailbroken. This is not a breaking error.");
                                    }
                                }
                            }


                            // Last step; on success it stores the banking data and calls
                            // onAccountData.
                            checkBankingResponse(verbose, hashedPRN, serial, logger, storage, listener);
                        }
                    } catch (Exception e) {
                        logger.log("IBKey Reporting", 4, "reportToServer() inner hit an exception in execution");
                        logger.logException("IBKey Reporting", "Exception: ", e);
                        listener.onError(ErrorCode.ERROR);
                    }
                }

                @Override
                public void onError(ErrorCode result) {
                    listener.onError(result);
                }
            });
        } catch (Exception e) {
            context.logger.log("IBKey Reporting", 4, "reportToServer() hit an exception in execution");
            context.logger.logException("IBKey Reporting", "Exception: ", e);
            listener.onError(ErrorCode.ERROR);
            context.sanitizeData();
        }
    }

    /**
     * Check for presence of banking and debit card details in the server
     * response.
     *
     * @param verbose   display debug errors if true
     * @param hashedPRN hashed PRN
     * @param serial    serial
     * @param logger    - utility for logging
     * @throws JSONException an exception, if any, that was thrown during the operation
     */
    private void checkBankingResponse(boolean verbose, String hashedPRN,
                                      String serial, ApiLogger logger, PreferenceStore storage, AccountDataCallback resultListener
                                      ) throws JSONException {

        logger.log("IBKey Reporting", 2, "Check Debit Card for Reporting start");
        String bankingResponse = serverClient.checkBanking(verbose, hashedPRN, serial, context.mgmtUrl, logger);
        // A null or empty reply is reported as SERVER_ERROR before any parsing, so nothing is
        // stored and LAST_REPORTED_AT is not updated.
        if (bankingResponse == null || bankingResponse.isEmpty()) {
            logger.log("IBKey Reporting", 4, "(reporting) checkBankingResponse is empty");
            resultListener.onError(ErrorCode.SERVER_ERROR);
            return;
        }

        JSONObject jsonObject = new JSONObject(bankingResponse);

        // The masked copy is built only when it will be logged, that is when verbose is set or the
        // reply holds ERROR; otherwise it stays empty.
        String encryptedBankingResponse = "";
        if (verbose || jsonObject.has("ERROR")) {
            encryptedBankingResponse = encryptBankingIds(bankingResponse, logger);
        }
        if (verbose) {
            logger.log("IBKey Reporting", 2, "(reporting) checkBankingResponse: " + encryptedBankingResponse);
        }
        // An ERROR reply writes nothing to storage and passes the parsed code to the listener.
        if (jsonObject.has("ERROR")) {
            String error = jsonObject.getString("ERROR");
            ErrorCode code = IbKeyClient.parseErrorCode(error);
            logger.log("IBKey Reporting", 4, "(reporting) checkBankingResponse: " + encryptedBankingResponse);
            resultListener.onError(code);
        } else {

            ArrayList<DebitCard> debitCards = null;
            ArrayList<DebitCardMerchant> debitCardMerchants = null;
            AccountRequest[] accounts = null;
            boolean hasAssociatedDebitCard;
            boolean directDebitAvailable = false;

            // A missing BANKING field counts as false; the flag is stored as the text "true" or
            // "false".
            boolean banking = jsonObject.optBoolean("BANKING", false);
            storage.putString("BANKING_AVAILABLE", String.valueOf(banking));

            JSONObject services = jsonObject.optJSONObject("SERVICES");

            // Without SERVICES, only BANKING_AVAILABLE and LAST_REPORTED_AT are written, so the
            // direct-debit, debit-card and HAS_ASSOCIATED_DEBIT_CARD keys keep their earlier
            // values.
            if (services != null) {
                JSONObject directDebit = services.optJSONObject("DIRECT_DEBIT");
                JSONObject debitCard = services.optJSONObject("DEBIT_CARD");

                if (directDebit != null) {
                    JSONArray acctList = directDebit.optJSONArray("ACCOUNT_LIST");

                    // Every list element must be a JSON object, or getJSONObject throws
                    // JSONException, which the caller's catch reports as ERROR; direct debit
                    // counts as available only when the list has at least one account.
                    if (acctList != null) {
                        final int size = acctList.length();
                        accounts = new AccountRequest[size];

                        for (int i = 0; i < size; i++) {
                            JSONObject dataObject = acctList.getJSONObject(i);
                            accounts[i] = AccountRequest.fromJson(dataObject);
                        }

                        directDebitAvailable = size > 0;
                    }

                    // When ACCOUNT_LIST is missing, String.valueOf of the null array stores the
                    // text "null", and the availability flag is stored as "false".
                    storage.putString("DIRECT_DEBIT_ACCOUNTS", String.valueOf(acctList));
                    storage.putString("DIRECT_DEBIT_AVAILABLE", Boolean.toString(directDebitAvailable));
                }
                if (debitCard != null) {
                    // Each DC_PRN entry is a two-element array, PRN first and enabled flag second;
                    // for example an entry of a PRN and true becomes a DebitCard for that PRN,
                    // enabled.
                    JSONArray prnList = debitCard.optJSONArray("DC_PRN");
                    debitCards = new ArrayList<>();

                    if (prnList != null && prnList.length() > 0) {
                        for (int i = 0; i < prnList.length(); i++) {
                            JSONArray array = prnList.getJSONArray(i);
                            String prn = array.getString(0);
                            boolean enabled = array.getBoolean(1);

                            debitCards.add(new DebitCard(prn, enabled));
                        }
                        // DEBIT_CARDS is written only when the list is non-empty, so an empty or
                        // missing list leaves the earlier stored value in place.
                        storage.putString("DEBIT_CARDS", prnList.toString());

                        hasAssociatedDebitCard = true;
                    } else {
                        hasAssociatedDebitCard = false;
                        logger.log("IBKey Reporting", 2, "No debit cards reported by server");
                    }

                    // Each merchant must have NAME, TIMEOUT and TRANSLATE_NAME, or the strict
                    // getters throw; the list and its update time in epoch seconds are stored only
                    // when it has entries.
                    if (debitCard.has("DC_MERCHANTS")) {
                        JSONArray merchants = debitCard.optJSONArray("DC_MERCHANTS");
                        debitCardMerchants = new ArrayList<>();

                        if (merchants.length() > 0) {
                            for (int i = 0; i < merchants.length(); i++) {
                                JSONObject merchant = merchants.getJSONObject(i);
                                String merchantName = merchant.getString("NAME");
                                int timeout = merchant.getInt("TIMEOUT");
                                boolean translateName = merchant.getBoolean("TRANSLATE_NAME");

                                debitCardMerchants.add(new DebitCardMerchant
                                        (merchantName, timeout, translateName));
                            }
    
                            storage.putString("DC_MERCHANTS", merchants.toString());
                            storage.putString
                                    ("MERCHANT_LIST_UPDATED_AT",
                                            String.valueOf(System.currentTimeMillis() / 1000));
                        } else {
                            logger.log("IBKey Reporting", 2, "No debit card merchants reported by server.");
                        }
                    }
                } else {
                    // A SERVICES object without DEBIT_CARD still stores HAS_ASSOCIATED_DEBIT_CARD
                    // as false below.
                    hasAssociatedDebitCard = false;
                    logger.log("IBKey Reporting", 2, "No debit cards reported by server");
                }

                storage.putString("HAS_ASSOCIATED_DEBIT_CARD",
                        String.valueOf(hasAssociatedDebitCard));
            } else {
                hasAssociatedDebitCard = false;
            }


            // Stored in epoch seconds; isReportNeeded compares this value with the current time.
            storage.putString("LAST_REPORTED_AT", String.valueOf(System.currentTimeMillis() / 1000));
            // A null part of the summary prints as "null", which shows which sections the reply
            // lacked.
            logger.log("IBKey Reporting", 2, "" +
                    "Report to server successful: "
                    + banking + " | " + hasAssociatedDebitCard + " | " + (debitCards != null ? debitCards.size() + " debit card" : null) + " | "
                    + (debitCardMerchants != null ? debitCardMerchants.toString() : null) + " | "
                    + (accounts != null ? accounts.length + " account" : null));

            // debitCards is null when DEBIT_CARD is absent and an empty list when it has no PRNs;
            // accounts is null when there is no ACCOUNT_LIST; merchants is null unless
            // DC_MERCHANTS is present.
            resultListener.onAccountData(hasAssociatedDebitCard, debitCards, debitCardMerchants, banking, directDebitAvailable, accounts);
        }
    }

    /**
     * Encrypt the account ids and PRNs in the server response so that it can be logged.
     *
     * @param serverResponse Server response a JSON string
     * @return Encrypted JSON string
     * @throws JSONException an exception, if any, that was thrown during the operation
     */
    private String encryptBankingIds(String serverResponse, ApiLogger logger) throws JSONException {
        // The reply is parsed again, so the JSONObject the caller already parsed is left unchanged
        // by the replacements below.
        JSONObject servResp = new JSONObject(serverResponse);

        JSONObject serv = servResp.optJSONObject("SERVICES");

        if (serv != null) {
            JSONObject dd = serv.optJSONObject("DIRECT_DEBIT");

            if (dd != null) {
                JSONArray accountList = dd.optJSONArray("ACCOUNT_LIST");

                if (accountList != null) {
                    for (int i = 0; i < accountList.length(); i++) {
                        JSONObject account = accountList.getJSONObject(i);
                        // A missing id becomes an empty string before it is passed to
                        // logger.getStringPref, and the value returned replaces the id in the
                        // copy.
                        String acctId = account.optString("acct_id", "");
                        String ibId = account.optString("ib_acct_id", "");
                        String acctIdEncryption = logger.getStringPref(acctId);
                        String ibIdEncryption = logger.getStringPref(ibId);

                        account.put("acct_id", acctIdEncryption);
                        account.put("ib_acct_id", ibIdEncryption);

                        // Only acct_id and ib_acct_id are replaced; all other account fields are
                        // kept as they are.
                        accountList.put(i, account);
                    }

                    dd.put("ACCOUNT_LIST", accountList);
                    serv.put("DIRECT_DEBIT", dd);
                }
            }

            JSONObject dc = serv.optJSONObject("DEBIT_CARD");

            if (dc != null) {
                JSONArray prnList = dc.optJSONArray("DC_PRN");

                if (prnList != null) {

                    for (int i = 0; i < prnList.length(); i++) {
                        JSONArray prnAndStatus = prnList.getJSONArray(i);
                        // Only the PRN in each pair is replaced; the enabled flag at index 1 stays
                        // as it is.
                        String prn = prnAndStatus.optString(0, "");
                        String prnEncryption = logger.getStringPref(prn);
                        prnAndStatus.put(0, prnEncryption);

                        prnList.put(i, prnAndStatus);
                    }

                    dc.put("DC_PRN", prnList);
                    serv.put("DEBIT_CARD", dc);
                }
            }

            servResp.put("SERVICES", serv);
        }

        // A reply without SERVICES comes back re-serialized but otherwise unchanged.
        return servResp.toString();
    }

    /**
     * Save Push Notification Details to the Server
     *
     * @param verbose  display debug errors if true
     * @param deviceid customer specified deviceid
     * @param prn      customer specified PRN
     */
    private void savePushNotificationDetails(final boolean verbose, final String deviceid,
                                              final String prn, final ApiLogger logger, final PreferenceStore storage,
                                              final ClientDelegate prefs, final SeamlessListener resultListener) {

        logger.log("IBKey Reporting", 2, "savePushNotificationDetails() called");

        try {

            // The UUID check gets resultListener, so on failure this method returns without making
            // a server call.
            if (!ActivationManager.checkUuidUnchangedOrFail(verbose, prn, logger, context, storage, resultListener))
                return;

            JSONObject keyDetails = PhoneAuthUtils.readKeys(verbose, deviceid, prn, prefs, storage, logger);
            if (keyDetails != null) {
                String serial = keyDetails.getString("serialNo");
                String hashedPRN = EncryptedDataUtils.hashString("SHA-1", prn);

                String pushEndpoint = logger.getSerial();

                final int idx = pushEndpoint == null ? -1 : pushEndpoint.indexOf("://");
                String protocol = idx == -1 ? "gcm" : pushEndpoint.substring(0, idx);
                // This timestamp is in milliseconds, unlike the epoch-second values this class
                // writes to storage.
                String timestamp = String.valueOf(new Date().getTime());

                if (verbose) {
                    logger.log("IBKey Reporting", 2, "endpoint URL: " + pushEndpoint + "; protocol=" + protocol);
                }
                String response = serverClient.recordPushDetails(verbose, IbKeyClient.verbose, serial,
                        hashedPRN, protocol, pushEndpoint, timestamp, context.mgmtUrl, logger);

                if (verbose) {
                    logger.log("IBKey Reporting", 2, "(reporting) recordPushDetailsResponse: " + response);
                }

                // An error reply is sent to resultListener as a parsed ErrorCode, and sanitizeData
                // is then called on the context.
                if (context.hasErrorResponse(response)) {
                    String errorMsg = context.getErrorMessage(response);
                    ErrorCode code = IbKeyClient.parseErrorCode(errorMsg);
                    logger.log("IBKey Reporting", 4, "(reporting) recordPushDetailsResponse: " + response);
                    resultListener.onError(code);
                    context.sanitizeData();
                } else {
                    // Records when the details were saved, in epoch seconds, then passes on the
                    // reply's RESULT; a missing or non-"true" RESULT gives false.
                    storage.putString("PUSH_LAST_SAVED_AT",
                            String.valueOf(System.currentTimeMillis() / 1000));
                    logger.log("IBKey Reporting", 2, "Push notification details saved: " + response);
                    resultListener.onResult(Boolean.parseBoolean(ServerClient.extractValue(response, "RESULT", logger)));
                }
            } else {
                // Unreadable keys end the step with FAILED_TO_READ_DATA and call sanitizeData,
                // with no server call.
                resultListener.onError(ErrorCode.FAILED_TO_READ_DATA);
                context.sanitizeData();
            }
        } catch (Exception e) {
            logger.log("IBKey Reporting", 4, "savePushNotificationDetails() hit an exception in execution");
            logger.logException("IBKey Reporting", "Exception: ", e);
            resultListener.onError(ErrorCode.ERROR);
            context.sanitizeData();
        }

    }

    /**
     * Decides whether reportToServer3 should run: never before activation, always when no report
     * has been recorded or the clock is earlier than the last report, and otherwise only once more
     * than 20 hours have passed.
     */
    boolean isReportNeeded(boolean verbose, ApiLogger logger) {
        logger.log("IBKey Reporting", 1, "ReportNeeded start");
        // A fresh PreferenceStore bound to the logger is used here, not the session's store, so this works
        // without a IbKeyClient.
        final PreferenceStore storage = new PreferenceStore();
        storage.setStorage(logger);

        // Activation is checked before the timestamp, so an app that is not activated returns
        // false even if it has never reported.
        if (!IbKeyClient.isAppActivatedLite2(verbose, logger)) {
            logger.log("IBKey Reporting", 3,
                    "App is not activated, we should not report until app is activated.");
            return false;
        }

        String lastReportedAt = storage.getString("LAST_REPORTED_AT");
        if (lastReportedAt == null || lastReportedAt.isEmpty()) {
            logger.log("IBKey Reporting", 3, "No date for when we last reported to the server. Report needed.");
            return true;
        } else {
            boolean status = false;

            // The stored value must be decimal epoch seconds; a non-numeric value makes
            // Long.parseLong throw NumberFormatException, which is not caught here.
            long last = Long.parseLong(lastReportedAt);
            long currentTimestamp = System.currentTimeMillis() / 1000;
            // report again once 20 hours have passed
            long difference = 20 * 60 * 60;

            // A current time earlier than the stored time, as after a clock change, asks for a new
            // report at once and does not wait out the window.
            if (currentTimestamp < last) {
                logger.log("IBKey Reporting", 3,
                        "Current date passed in to reportNeeded() is earlier than the recorded date of last report");
                return true;
            }

            // The comparison is strict: with last = 1000 the window ends at 73000, so a time of
            // 73000 gives false and 73001 gives true.
            if (last + difference < currentTimestamp) {
                status = true;
            }

            logger.log("IBKey Reporting", 1, "ReportNeeded response: " + status);
            return status;
        }
    }
}
