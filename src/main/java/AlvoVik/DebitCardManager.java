/*
 * Runs debit card requests for an authenticator session: pre-authorizing a card transaction,
 * locking or unlocking a card, reading a card's spending balance, and refreshing a cached merchant
 * list. The three card requests follow the same order. They check the UUID and the activation,
 * hash the password with SHA-1, and read the stored keys. They copy ocraKey, serialNo and counter
 * into session.savedRequest, build an HMAC-SHA256 one-time value over the request data plus the
 * counter, and save the keys back. Only then do they send an init request, which is retried
 * against a backup URL in production, check VALID_VERSION, load the returned config and send the
 * real request to session.mgmtUrl. Results and failures go back only through the callback passed
 * in, and most failure paths also call session.sanitizeData().
 */
package AlvoVik;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every entry point reports through a callback and returns nothing, so callers must wait for
 * onError, onStatus, onResult or onSpendingInfo instead of a return value.
 */
final class DebitCardManager
{
	/**
	 * One ServerClient per manager, used for every HTTP call made here.
	 */
	private ServerClient serverClient;
	/**
	 * Shared client whose logger, prefs, store, savedRequest, listener and mgmtUrl all methods
	 * read, and whose savedRequest they write before saving keys.
	 */
	private IbKeyClient session;

	DebitCardManager(IbKeyClient client)
	{
		session = client;
		serverClient = new ServerClient();
	}

	/**
	 * Ends in callback.onStatus from sendDebitCardAuthorization on success, or in callback.onError
	 * with a code from the step that failed.
	 */
	void preAuthorizeDebitCardTransaction3(final boolean verbose,  final boolean settle, final String tranID, final String merchID, final String curr, final VerificationMethod method, final String notes, final String userID, final String password, final StatusCallback2 callback) {
		final ApiLogger errorLogger = session.logger;
		final ClientDelegate pTran = session.prefs;
		final PreferenceStore PS = session.store;

		try{
			if (verbose)
				errorLogger.log("IBKey Debit Card", 1, "preAuthorizeDebitCardTransaction() called");

			// Each check gets the callback; when one returns false this method stops without
			// calling the callback itself.
			if(!ActivationManager.checkUuidUnchangedOrFail(verbose, password, errorLogger, session, PS, callback)) return;
			if(!ActivationManager.checkActivated(verbose, errorLogger, session, pTran, callback)) return;
			// The hex SHA-1 of the password is sent to the server later as pinHex.
			String pinHashHex = EncryptedDataUtils.hashString("SHA-1",password);

			JSONObject parsedKey = PhoneAuthUtils.readKeys(verbose, userID, password, pTran, PS, errorLogger);

			// A null result from readKeys means the keys could not be read, so no request is made.
			if(parsedKey==null)
			{
				callback.onError(ErrorCode.FAILED_TO_READ_DATA);
				session.sanitizeData();
				return;
			}
			// Copying the keys into savedRequest is required because saveKeys below writes
			// savedRequest back to storage.
			session.savedRequest.put("ocraKey",parsedKey.get("ocraKey"));
			session.savedRequest.put("serialNo",parsedKey.get("serialNo"));

			final String serialNumber = session.savedRequest.getString("serialNo");


			session.savedRequest.put("counter",parsedKey.get("counter"));
			final String hmacKey = session.savedRequest.getString("ocraKey");
			// For merchID "M1", tranID "T9", curr "USD" and stored counter "5", the data string is
			// "M1:T9:USD:5" before stripLeadingZeroHex is applied.
			String data = merchID+":"+tranID+":"+curr+":"+session.savedRequest.getString("counter");

			data = SrpCalculator.stripLeadingZeroHex(data);
			// The hex key is turned into bytes and stripped of a leading zero, then used as the
			// HMAC-SHA256 key over the data bytes in the platform default charset, and the digest
			// is hex-encoded as the one-time value.
			final String otp = CryptoUtil.toHex(SrpCalculator.hmacSha256(CryptoUtil.stripLeadingZero(CryptoUtil.hexToBytes(hmacKey)),data.getBytes()));

			// Keys are saved before any network traffic; if saving fails the request is abandoned
			// with FAILED_TO_SAVE_DATA.
			if(!PhoneAuthUtils.saveKeys(verbose, userID, password, session.savedRequest, pTran, PS, errorLogger)) {
				callback.onError(ErrorCode.FAILED_TO_SAVE_DATA);
				session.sanitizeData();
				return;
			}

			try
			{
				if(verbose) errorLogger.log("IBKey Debit Card", 2, "PhoneAuthUtils.phoneAuthSaveKeys() finished"
						+ " successfully, proceeding to init with server.");

				// Of the methods here, only this one checks the network before the init request.
				if(!ActivationManager.checkNetwork(errorLogger, callback)) return;

				// The init request names the operation "DC_PRE_AUTH" and goes to the environment
				// held in session.listener.
				String httpInitResponse = serverClient.sendRequest(verbose, "DC_PRE_AUTH", session.listener, errorLogger);
				if(verbose) errorLogger.log("IBKey Debit Card", 2, "(preauth DC) httpInitResponse: " + httpInitResponse);
				// The backup attempt is made only when session.listener is PROD; in other
				// environments an error response passes straight to the checks below.
				if((session.hasErrorResponse(httpInitResponse) ||
						httpInitResponse.isEmpty() || httpInitResponse == null)
						&& session.listener == ServerEnvironment.PROD){

					errorLogger.log("IBKey Debit Card", 2, "Received an error, but attempting to use backup URL since this is production.");
					// A non-empty PROD_BACKUP_URL preference wins; when it is null or empty, a
					// fixed fallback address is used.
					String backupUrl = errorLogger.getPref("PROD_BACKUP_URL");
					if(backupUrl==null || backupUrl.isEmpty()){
						httpInitResponse = serverClient.sendRequest(verbose, "DC_PRE_AUTH", "https://auth.example/sso/AuthenticatorMgr",errorLogger);
						errorLogger.log("IBKey Debit Card", 2, "Reverted to hardcoded backup URL. Note: Server may still have an error.");
					}
					else{
						httpInitResponse = serverClient.sendRequest(verbose, "DC_PRE_AUTH", backupUrl,errorLogger);
						errorLogger.log("IBKey Debit Card", 2, "Reverted to backup URL in StoredPreferences. Note: Server may still have an error.");
					}

				}
				// After any retry, the response leads to one of three outcomes: a server error, an
				// unsupported version, or going on to the authorization.
				if(session.hasErrorResponse(httpInitResponse))
				{
					// Init errors go through IbKeyClient.parseErrorCode, while errors from the
					// authorization request itself use mapServerErrorCode.
					ErrorCode code = IbKeyClient.parseErrorCode(session.getErrorMessage(httpInitResponse));
					errorLogger.log("IBKey Debit Card", 4, "(preauth DC) httpInitResponse() error: " + session.getErrorMessage(httpInitResponse));
                    callback.onError(code);
					session.sanitizeData();
				}
				else if(!Boolean.parseBoolean(ServerClient.extractValue(httpInitResponse, "VALID_VERSION", errorLogger))){
					errorLogger.log("IBKey Debit Card", 4, "initialize(): Server reported an invalid version.");
                    callback.onError(ErrorCode.SERVER_INVALID_VERSION);
					session.sanitizeData();
				}
				else
				{
					// The config from the init response is loaded before the authorization
					// request, which is sent to session.mgmtUrl.
					session.loadConfigFromString(httpInitResponse);
					sendDebitCardAuthorization(verbose, settle, pinHashHex, serialNumber, merchID, tranID, curr, method, notes,
							otp, errorLogger, callback);
				}
			}catch(Exception ex){
				errorLogger.log("IBKey Debit Card", 4, "preAuthorizeDebitCardTransaction()'s inner function hit an exception in execution");
				errorLogger.logException("IBKey Debit Card", "Exception: ", ex);
                callback.onError(ErrorCode.ERROR);
				session.sanitizeData();
			}

		}catch(Exception e){
			errorLogger.log("IBKey Debit Card", 4, "preAuthorizeDebitCardTransaction() hit an exception in execution");
			errorLogger.logException("IBKey Debit Card", "Exception: ", e);
			callback.onError(ErrorCode.ERROR);
			session.sanitizeData();
		}
	}

	/**
	 * Sends the authorization with the verification method as its enum constant name and reports
	 * the outcome. The session is sanitized on both the error and the success branch.
	 */
	private void sendDebitCardAuthorization(final boolean verbose, final boolean settle, final String pinHex, final String sn, final String merchID, final String tranID, final String curr, final VerificationMethod method, final String description, final String otpResponse, final ApiLogger errorLogger, final StatusCallback2 callback)
	{
		if (verbose) errorLogger.log("IBKey Debit Card", 1, "sendDebitCardAuthorization() called");
		String httpAuthorizeDCResponse = serverClient.sendAuthorization(verbose, settle, pinHex, sn, merchID, tranID, curr, method.name(), description, otpResponse, session.mgmtUrl, errorLogger);

		if (verbose) errorLogger.log("IBKey Debit Card", 2, "httpAuthorizeDCResponse: " + httpAuthorizeDCResponse);

		if(session.hasErrorResponse(httpAuthorizeDCResponse)) {
			// A server error string is mapped to a debit-card ErrorCode, so "01" becomes
			// DC_01_INSUFFCIENT_FUNDS.
			final ErrorCode code = mapServerErrorCode(session.getErrorMessage(httpAuthorizeDCResponse));
			errorLogger.log("IBKey Debit Card", 4, "sendDebitCardAuthorization() error: " + session.getErrorMessage(httpAuthorizeDCResponse));
            callback.onError(code);
			session.sanitizeData();
		} else {
			// RESULT is passed as a boolean, and a missing value parses to false; EXPIRATION is
			// passed through as raw text.
			callback.onStatus(Boolean.parseBoolean(ServerClient.extractValue(httpAuthorizeDCResponse, "RESULT", errorLogger)),
					ServerClient.extractValue(httpAuthorizeDCResponse, "EXPIRATION", errorLogger));
			session.sanitizeData();
		}
	}

	/**
	 * Reports success or failure through onResult, or a failure code through onError. Only a
	 * RESULT of true updates the locally stored lock states.
	 */
	void debitCardLockOrUnlock3(final boolean verbose, final String userID, final String password, final String prn, final boolean lock, final SeamlessListener callback) {
		final ApiLogger errorLogger = session.logger;
		final ClientDelegate pTran = session.prefs;
		final PreferenceStore PS = session.store;
		try{
			if (verbose) errorLogger.log("IBKey Debit Card", 1, "debitCardLockOrUnlock() called with lock = " + lock);
			if(!ActivationManager.checkUuidUnchangedOrFail(verbose, password, errorLogger, session, PS, callback)) return;
			if(!ActivationManager.checkActivated(verbose, errorLogger, session, pTran, callback)) return;
			String pinHashHex = EncryptedDataUtils.hashString("SHA-1",password);

			JSONObject parsedKey = PhoneAuthUtils.readKeys(verbose, userID, password, pTran, PS, errorLogger);

			if(parsedKey==null)
			{
				callback.onError(ErrorCode.FAILED_TO_READ_DATA);
				session.sanitizeData();
				return;
			}
			session.savedRequest.put("ocraKey",parsedKey.get("ocraKey"));
			session.savedRequest.put("serialNo",parsedKey.get("serialNo"));

			final String serialNumber = session.savedRequest.getString("serialNo");


			session.savedRequest.put("counter",parsedKey.get("counter"));
			final String hmacKey = session.savedRequest.getString("ocraKey");
			// The one-time value covers only the PRN and the counter, for example "P7:12", and not
			// the lock direction.
			String data = prn+":"+session.savedRequest.getString("counter");

			data = SrpCalculator.stripLeadingZeroHex(data);
			final String otp = CryptoUtil.toHex(SrpCalculator.hmacSha256(CryptoUtil.stripLeadingZero(CryptoUtil.hexToBytes(hmacKey)),data.getBytes()));

			if(!PhoneAuthUtils.saveKeys(verbose, userID, password, session.savedRequest, pTran, PS, errorLogger)) {
				callback.onError(ErrorCode.FAILED_TO_SAVE_DATA);
				session.sanitizeData();
				return;
			}

			// The init request goes out directly with "DC_LOCK", using the same production backup
			// rule as the pre-authorization.
			try{
				String httpInitResponse = serverClient.sendRequest(verbose, "DC_LOCK", session.listener, errorLogger);
				if(verbose) errorLogger.log("IBKey Debit Card", 2, "(DC lock/unlock) httpInitResponse: " + httpInitResponse);
				if((session.hasErrorResponse(httpInitResponse) || httpInitResponse.isEmpty() || httpInitResponse == null)
						&& session.listener == ServerEnvironment.PROD){

					errorLogger.log("IBKey Debit Card", 2, "Received an error, but attempting to use backup URL since this is production.");
					String backupUrl = errorLogger.getPref("PROD_BACKUP_URL");
					if(backupUrl==null || backupUrl.isEmpty()){
						httpInitResponse = serverClient.sendRequest(verbose, "DC_LOCK", "https://auth.example/sso/AuthenticatorMgr",errorLogger);
						errorLogger.log("IBKey Debit Card", 2, "Reverted to hardcoded backup URL. Note: Server may still have an error.");
					}
					else{
						httpInitResponse = serverClient.sendRequest(verbose, "DC_LOCK", backupUrl,errorLogger);
						errorLogger.log("IBKey Debit Card", 2, "Reverted to backup URL in StoredPreferences. Note: Server may still have an error.");
					}

				}
				if(session.hasErrorResponse(httpInitResponse))
				{
					ErrorCode code = IbKeyClient.parseErrorCode(session.getErrorMessage(httpInitResponse));
					errorLogger.log("IBKey Debit Card", 4, "(DC lock/unlock) httpInitResponse() error: " + session.getErrorMessage(httpInitResponse));
					callback.onError(code);
					session.sanitizeData();
				}
				else if(!Boolean.parseBoolean(ServerClient.extractValue(httpInitResponse, "VALID_VERSION", errorLogger))){
					errorLogger.log("IBKey Debit Card", 4, "initialize(): Server reported an invalid version.");
					callback.onError(ErrorCode.SERVER_INVALID_VERSION);
					session.sanitizeData();
				}
				else
				{
					session.loadConfigFromString(httpInitResponse);
					if(verbose) errorLogger.log("IBKey Debit Card", 2, "PhoneAuthUtils.phoneAuthSaveKeys() finished"
						+ " successfully, proceeding to lockOrUnlock debit card with lock: " + lock);

					// Passes both the caller's verbose flag and the static IbKeyClient.verbose
					// flag to the server client.
					String lockDebitCardResponse = serverClient.sendDebitCardLock(verbose, IbKeyClient.verbose, pinHashHex, serialNumber, prn, lock, otp, session.mgmtUrl, errorLogger);
					if (verbose) errorLogger.log("IBKey Debit Card", 2, "debitCardLockResponse: " + lockDebitCardResponse);


					if (session.hasErrorResponse(lockDebitCardResponse)) {
						final ErrorCode code = mapServerErrorCode(session.getErrorMessage(lockDebitCardResponse));
						errorLogger.log("IBKey Debit Card", 4, "checkDebitCardResponse() error: " + session.getErrorMessage(lockDebitCardResponse));
						callback.onError(code);
						session.sanitizeData();
					} else if (Boolean.parseBoolean(ServerClient.extractValue(lockDebitCardResponse, "RESULT", errorLogger))) {

						// getStoredDebitCards2 may return null, so both loops below are guarded
						// and a null list stores an empty array.
						ArrayList<DebitCard> cards = session.getStoredDebitCards2(verbose, errorLogger);
						if(verbose && IbKeyClient.verbose) errorLogger.log("IBKey Debit Card", 2, "pre, debit card pref string: " + PS.getString("DEBIT_CARDS"));

						// Each stored card is checked against the PRN; a match has its locked flag
						// set to the requested state when it differs.
						if(cards != null) for(int i=0; i < cards.size(); i++) {
							if (cards.get(i).prn.equals(prn)) {
								errorLogger.log("IBKey Debit Card", 4, (lock ? "locking" : "unlocking") + " for PRN: " + errorLogger.getStringPref(prn));
								if (cards.get(i).locked != lock) {
									cards.get(i).locked = lock;
								}
								else {
									errorLogger.log("IBKey Debit Card", 3, "Debit card " + prn + " lock status is already " + (lock ? "locked" : "unlocked") + ". Failing now.");
								}
							} else {
								errorLogger.log("IBKey Debit Card", 3, "Could not find the specified debit card " + errorLogger.getStringPref(prn) + "in local storage");
							}
						}

						// Rebuilds DEBIT_CARDS as an array of [prn, locked] pairs, for example
						// [["P7",true],["P8",false]], and writes it back whether or not a card
						// matched.
						JSONArray debitCards = new JSONArray();

						if (cards != null) for (int i = 0; i < cards.size(); i++) {
							JSONArray debitCard = new JSONArray();
							debitCard.put(0, cards.get(i).prn);
							debitCard.put(1, cards.get(i).locked);
							debitCards.put(debitCard);
						}
						PS.putString("DEBIT_CARDS",debitCards.toString());

						if(verbose && IbKeyClient.verbose) errorLogger.log("IBKey Debit Card", 2, "post, debit card pref string: " + PS.getString("DEBIT_CARDS"));
						callback.onResult(true);

					} else {
						// The server answered without error but RESULT was not true, so the caller
						// gets onResult(false) and the cache is left unchanged.
						errorLogger.log("IBKey Debit Card", 3, "Server reported that the " + (lock ? "lock" : "unlock") + " attempt for card " + errorLogger.getStringPref(prn) + " failed.");
						callback.onResult(false);
						session.sanitizeData();
					}
				}
			}catch(Exception ex){
				errorLogger.log("IBKey Debit Card", 4, "debitCardLockOrUnlock()'s inner function hit an exception in execution");
				errorLogger.logException("IBKey Debit Card", "Exception: ", ex);
				callback.onError(ErrorCode.ERROR);
				session.sanitizeData();
			}


		} catch (Exception e) {
			errorLogger.log("IBKey Debit Card", 4, "debitCardLockOrUnlock() hit an exception in execution");
			errorLogger.logException("IBKey Debit Card", "Exception: ", e);
			callback.onError(ErrorCode.ERROR);
			session.sanitizeData();
		}
	}

	/**
	 * Decides whether the merchant list is stale, using a second-resolution timestamp stored under
	 * MERCHANT_LIST_UPDATED_AT. It reads that value from a new PreferenceStore bound to the
	 * logger's storage, not from session.store.
	 */
	private boolean isMerchantListUpdateNeeded(final ApiLogger errorLogger){
		errorLogger.log("IBKey Debit Card", 1, "updateMerchantListNeeded start");

		final PreferenceStore PS = new PreferenceStore();
		PS.setStorage(errorLogger);

		final String P = "MERCHANT_LIST_UPDATED_AT";

		boolean response;
		String dateOfLastResult = PS.getString(P);

		// With no recorded time, an update is always needed.
		if(dateOfLastResult==null || dateOfLastResult.isEmpty()) {
			errorLogger.log("IBKey Debit Card", 2, "No date for when we last reported to the server. Update needed.");
			response = true;
		} else {

			// The stored value must be a decimal number of seconds; text that is not numeric makes
			// Long.parseLong throw NumberFormatException to the caller.
			long lastResultTime = Long.parseLong(dateOfLastResult);	//Should be the last time it got a result
			long currentTime = System.currentTimeMillis()/1000;	//Seconds
			// A recorded time later than the present clock forces an update rather than waiting
			// for the interval.
			if (currentTime < lastResultTime) {
				errorLogger.log("IBKey Debit Card", 3, "Current date passed in to updateNeeded() is earlier than the" +
						" recorded date of last update");
				response = true;
			} else {
				final int UPDATE_INTERVAL_SECONDS = 72000; //20 hours
				//If it hasn't been more than 20 hours, no need to update
				if (lastResultTime + UPDATE_INTERVAL_SECONDS  < currentTime) {
					response = true;
				} else {
					response = false;
				}

				errorLogger.log("IBKey Debit Card", 1, "updateMerchantListNeeded response: " + response);
			}
		}
		return response;
	}

	/**
	 * Calls onResult(true) only when a new, non-empty list that differs from the cached one has
	 * been stored. It calls onResult(false) when the check says no update is due, or when the
	 * server sends no list, the same list or an empty list.
	 */
	void updateMerchantList(final boolean verbose, final SeamlessListener callback) {

		final ApiLogger errorLogger = session.logger;

		//Should it actually get the new list again
		if(!isMerchantListUpdateNeeded(errorLogger)) {
			errorLogger.log("IBKey Debit Card", 1, "updateMerchantList will not start");
			callback.onResult(false);
			return;
		}

		errorLogger.log("IBKey Debit Card", 2, "updateMerchantList start");

		try {
			// Does the init step for "DC_MERCHANTS"; when requestInit returns false, this method
			// returns without calling the callback itself.
			if(!ActivationManager.requestInit(verbose, "DC_MERCHANTS", errorLogger,serverClient,session,callback))
				return;

			String merchantListResponse = serverClient.fetchMerchantList(verbose, session.mgmtUrl, errorLogger);
			errorLogger.log("IBKey Debit Card", 1, "merchantListResponse: " + merchantListResponse);

			// The list response is parsed as JSON, and a non-null error message ends the call with
			// onError and no sanitizing.
			JSONObject response = new JSONObject(merchantListResponse);
			String errorMessage = session.extractErrorMessage(response);
			if (errorMessage != null) {
				final ErrorCode code = IbKeyClient.parseErrorCode(errorMessage);
				errorLogger.log("IBKey Debit Card", 4, "merchantListResponse() error: " + errorMessage);
                callback.onError(code);
                return;
            }

            if (!response.has("DC_MERCHANTS")) {
                errorLogger.log("IBKey Debit Card", 2, "No merchants reported by server.");
                callback.onResult(false);
                return;
            }

			// Compares with the cached list without regard to case; on a match only the timestamp
			// is refreshed, so the next fetch waits another 20 hours.
			String newMerchants = response.getString("DC_MERCHANTS");
			String oldMerchants = errorLogger.getPref("DC_MERCHANTS");
			if (oldMerchants != null && oldMerchants.equalsIgnoreCase(newMerchants)) {
				errorLogger.log("IBKey Debit Card", 2, "No change in the merchant list");
				long currentTime = System.currentTimeMillis()/1000;	//Seconds
				errorLogger.matchesPref("MERCHANT_LIST_UPDATED_AT", String.valueOf(currentTime));
				callback.onResult(false);
				return;
			}

			// An empty array leaves both the cached list and the timestamp as they were.
			JSONArray merchantsJsonArray = new JSONArray(newMerchants);
			if (merchantsJsonArray.length() == 0) {
				errorLogger.log("IBKey Debit Card", 2, "Empty merchant list reported by server.");
				callback.onResult(false);
				return;
			}
			// The new list is passed to matchesPref before the timestamp, under the same key that
			// the comparison above reads with getPref.
			errorLogger.matchesPref("DC_MERCHANTS", newMerchants);

			long currentTime = System.currentTimeMillis()/1000;	//Seconds
			String timeString = String.valueOf(currentTime);

			errorLogger.matchesPref("MERCHANT_LIST_UPDATED_AT", timeString);
			errorLogger.log("IBKey Debit Card", 2, "Merchant list updated");

			callback.onResult(true);


		} catch(HTTPExchangeException ex) {
			ex.printStackTrace();
			callback.onError(ErrorCode.ERROR);
		} catch(JSONException e){
			e.printStackTrace();
			callback.onError(ErrorCode.ERROR);
		} catch(Exception ex) {
			errorLogger.logException("IBKey Debit Card", "Exception: ", ex);
			callback.onError(ErrorCode.ERROR);
		}
	}

	/**
	 * Unlike the other card requests, this one takes the logger, store and prefs as arguments
	 * instead of reading them from the session. Success is delivered through
	 * callback.onSpendingInfo.
	 */
	void checkDebitCardBalance(final boolean verbose, final String userID, final String prn, String currency,
							   final String password, final ApiLogger errorLogger, final PreferenceStore PS,
							   final ClientDelegate pTran, final FailureCallback callback) {

		try {
			if (verbose) errorLogger.log("IBKey Debit Card", 1, "checkDCBalance() called for PRN: " + prn);
			if(!ActivationManager.checkUuidUnchangedOrFail(verbose, password, errorLogger, session, PS, callback)) return;
			if(!ActivationManager.checkActivated(verbose, errorLogger, session, pTran, callback)) return;

			// A null currency defaults to "USD"; the currency is sent with the balance request but
			// is not part of the HMAC data.
			if (currency == null) {
				currency = "USD";
				errorLogger.log("IBKey Debit Card", 3, "input currency is null, setting to USD");
			}
			String pinHashHex = EncryptedDataUtils.hashString("SHA-1",password);

			JSONObject parsedKey = PhoneAuthUtils.readKeys(verbose, userID, password, pTran, PS, errorLogger);

			if(parsedKey == null) {
				callback.onError(ErrorCode.FAILED_TO_READ_DATA);
				session.sanitizeData();
				return;
			}

			session.savedRequest.put("ocraKey", parsedKey.get("ocraKey"));
			session.savedRequest.put("serialNo", parsedKey.get("serialNo"));

			final String serialNumber = session.savedRequest.getString("serialNo");

			session.savedRequest.put("counter", parsedKey.get("counter"));
			final String hmacKey = session.savedRequest.getString("ocraKey");
			// The HMAC data is the PRN and the counter, in the same form as the lock request, for
			// example "P7:12".
			String data = prn+":"+ session.savedRequest.getString("counter");

			data = SrpCalculator.stripLeadingZeroHex(data);
			final String otp = CryptoUtil.toHex(SrpCalculator.hmacSha256(CryptoUtil.stripLeadingZero(CryptoUtil.hexToBytes(hmacKey)),data.getBytes()));

			if(!PhoneAuthUtils.saveKeys(verbose, userID, password, session.savedRequest, pTran, PS, errorLogger)) {
				callback.onError(ErrorCode.FAILED_TO_SAVE_DATA);
				session.sanitizeData();
				return;
			}

			try{
				String httpInitResponse = serverClient.sendRequest(verbose, "DC_BALANCE", session.listener, errorLogger);
				if(verbose) errorLogger.log("IBKey Debit Card", 2, "(DC balance check) httpInitResponse: " + httpInitResponse);
				if((session.hasErrorResponse(httpInitResponse) ||
						httpInitResponse.isEmpty() || httpInitResponse == null)
						&& session.listener == ServerEnvironment.PROD){

					errorLogger.log("IBKey Debit Card", 2, "Received an error, but attempting to use backup URL since this is production.");
					String backupUrl = errorLogger.getPref("PROD_BACKUP_URL");
					if(backupUrl==null || backupUrl.isEmpty()){
						httpInitResponse = serverClient.sendRequest(verbose, "DC_BALANCE", "https://auth.example/sso/AuthenticatorMgr",errorLogger);
						errorLogger.log("IBKey Debit Card", 2, "Reverted to hardcoded backup URL. Note: Server may still have an error.");
					}
					else{
						httpInitResponse = serverClient.sendRequest(verbose, "DC_BALANCE", backupUrl,errorLogger);
						errorLogger.log("IBKey Debit Card", 2, "Reverted to backup URL in StoredPreferences. Note: Server may still have an error.");
					}

				}
				if(session.hasErrorResponse(httpInitResponse))
				{
					ErrorCode code = IbKeyClient.parseErrorCode(session.getErrorMessage(httpInitResponse));
					errorLogger.log("IBKey Debit Card", 4, "(DC balance check) httpInitResponse() error: " + session.getErrorMessage(httpInitResponse));
					callback.onError(code);
					session.sanitizeData();
				}
				else if(!Boolean.parseBoolean(ServerClient.extractValue(httpInitResponse, "VALID_VERSION", errorLogger))){
					errorLogger.log("IBKey Debit Card", 4, "(DC balance check) initialize(): Server reported an invalid version.");
					callback.onError(ErrorCode.SERVER_INVALID_VERSION);
					session.sanitizeData();
				}
				else
				{
					session.loadConfigFromString(httpInitResponse);
					if(verbose) errorLogger.log("IBKey Debit Card", 2, "PhoneAuthUtils.phoneAuthSaveKeys() finished successfully, proceeding to obtain balance for PRN: " + prn);

					String debitCardResponse = serverClient.sendDebitCardBalance(verbose, IbKeyClient.verbose, pinHashHex, serialNumber, prn, currency, otp, session.mgmtUrl, errorLogger);
					if (verbose) errorLogger.log("IBKey Debit Card", 2, "debitCardBalanceResponse: " + debitCardResponse);

					if (session.hasErrorResponse(debitCardResponse)) {
						final ErrorCode code = mapServerErrorCode(session.getErrorMessage(debitCardResponse));
						errorLogger.log("IBKey Debit Card", 4, "checkDebitCardResponse() error: " + session.getErrorMessage(debitCardResponse));
						callback.onError(code);
						session.sanitizeData();
					} else {

						// The success body must hold a DEBIT_CARD object; if it is missing,
						// getJSONObject throws and the inner catch reports ERROR.
						JSONObject response = new JSONObject(debitCardResponse);
						JSONObject responseFields = response.getJSONObject("DEBIT_CARD");

						// All three spending fields must be present; otherwise SERVER_ERROR is
						// reported without sanitizing the session.
						if (responseFields.has("SPENDING_INFO_TIMESTAMP") &&
								responseFields.has("SPENDING_CURRENCY") &&
								responseFields.has("SPENDING_AMOUNT"))
							callback.onSpendingInfo(responseFields.getInt("SPENDING_AMOUNT"),
									responseFields.getString("SPENDING_CURRENCY"),
									responseFields.getLong("SPENDING_INFO_TIMESTAMP"));
						else {
							errorLogger.log("IBKey Debit Card", 4, "missing response param in: " + response);
							callback.onError(ErrorCode.SERVER_ERROR);
						}
					}
				}
			}catch(Exception ex){
				errorLogger.log("IBKey Debit Card", 4, "debitCardLockOrUnlock()'s inner function hit an exception in execution");
				errorLogger.logException("IBKey Debit Card", "Exception: ", ex);
				callback.onError(ErrorCode.ERROR);
				session.sanitizeData();
			}
		} catch (Exception e) {
			errorLogger.log("IBKey Debit Card", 4, "checkDCBalance() hit an exception in execution");
			errorLogger.logException("IBKey Debit Card", "Exception: ", e);
			callback.onError(ErrorCode.ERROR);
			session.sanitizeData();
		}
	}
	/**
	 * Matches the exact server code string, so "01" gives DC_01_INSUFFCIENT_FUNDS while "1" falls
	 * to SERVER_ERROR. A null argument makes the string switch throw NullPointerException.
	 */
	private static ErrorCode mapServerErrorCode(String errorCode) {
		ErrorCode code;
		switch(errorCode) {
			case "WEB_SERVER_ERROR":
				code = ErrorCode.SE_WEB_SERVER_ERROR;
				break;
			case "100":
                code = ErrorCode.DC_100_SYSTEM_ERROR;
                break;
            case "99":
                code = ErrorCode.DC_99_UNABLE_TO_CREDIT_CHECK;
                break;
            case "01":
                code = ErrorCode.DC_01_INSUFFCIENT_FUNDS;
                break;
            case "101":
                code = ErrorCode.DC_101_INVALID_IB_KEY;
                break;
            case "102":
                code = ErrorCode.DC_102_INVALID_PRN;
                break;
            case "103":
                code = ErrorCode.DC_103_INVALID_HMAC;
                break;
            default:
                code = ErrorCode.SERVER_ERROR;
				break;
		}
		return code;
	}
}
