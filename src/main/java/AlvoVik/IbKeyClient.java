/*
 * Acts as the single entry point for an authenticator client: each public flow method logs its
 * start, prepares shared state, and hands the work to one of nine helper objects, each built in
 * the constructor with a reference back to this instance. Flows that begin a server exchange
 * (activation, additional user, PIN change, recovery) first record a session id from the logger's
 * preferences and make sure an SrpConfig session exists. Follow-up calls such as
 * secondFactorChosen and secondFactor read that id back, so the starting call must come first.
 * sanitizeData wipes the session id, SrpConfig, counters, flags and saved request/response, and
 * several flows call it once their last step returns. Static helpers read flags and lists straight
 * from a new PreferenceStore, and the package-level methods interpret server JSON error fields and
 * apply a server configuration object to URLs, release flags and the init message.
 */
package AlvoVik;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared final, and clone below always throws, so instances can be neither subclassed nor copied
 * through clone.
 */
public final class IbKeyClient {

    // Package Local Variables
    PreferenceStore store;
    /**
     * ClientDelegate set up around the constructor's ApiLogger; passed as the delegate argument to
     * the activation, PIN, recovery and debit card helpers.
     */
    ClientDelegate prefs;
    ApiLogger logger;
    /**
     * Scratch request and response objects; sanitizeData replaces both with new empty objects
     * rather than emptying them, so any holder of the old reference keeps its contents.
     */
    JSONObject savedResponse = new JSONObject();
    JSONObject savedRequest = new JSONObject();

    // Raw Server Urls
    String mgmtUrl;
    /**
     * Set only by applyConfig when the config carries MGMT_URL, AUTH_URL or RECOVERY_AUTH_URL;
     * otherwise each keeps its earlier value, null at first.
     */
    String authUrl;
    String recoveryAuthUrl;

    // Init message and store release flags
    String initMessage;
    /**
     * Boolean wrapper that stays null until applyConfig runs, then is true only for an
     * INIT_MESSAGE longer than one character.
     */
    Boolean hasInitMessage;
    /**
     * Each release flag stays null until a config with the matching key is applied; read them as
     * Boolean objects, since unboxing a null one throws NullPointerException.
     */
    public Boolean ibKeyGoogleStoreRelease;
    public Boolean ibKey360StoreRelease;
    public Boolean ibKeyBaiduStoreRelease;
    public Boolean ibKeyAppleStoreRelease;
    public Boolean ibKeyAmazonStoreRelease;
    public Boolean twsGoogleStoreRelease;
    public Boolean tws360StoreRelease;
    public Boolean twsBaiduStoreRelease;
    public Boolean twsAppleStoreRelease;
    public Boolean twsAmazonStoreRelease;

    // SRP session
    SrpConfig session;

    // Other Variables
    public static boolean verbose = false;
    /**
     * ServerEnvironment handed to helpers; several methods have a parameter also named listener
     * and reach this field through this.listener.
     */
    ServerEnvironment listener;
    int environmentId;

    /**
     * Read once from logger.getSessionId() in the constructor and sent with most helper calls; a
     * later change in the logger is not picked up by this field.
     */
    private String deviceToken;
    String appKey;
    String appName;
    String platform;
    String buildNumber;
    /**
     * Value from logger.getPrefValue, set by the flow-start methods and turned back through
     * logger.getMappedValue in the second-factor calls; null until a start method runs and again
     * after sanitizeData.
     */
    private String currentSessionId;
    /**
     * Reset to 0 by sanitizeData.
     */
    int attemptCount;

    boolean reportPending;
    String pendingMessage;

    /**
     * initDone and dataReadDone are both put back to false by sanitizeData.
     */
    boolean initDone = false;
    boolean dataReadDone = false;
    boolean useTestServer = false;

    /**
     * Each helper is built once in the constructor and receives this client, so helpers can read
     * and change its package-visible fields.
     */
    private ActivationManager activationHelper;
    private CustomerVerifier secondFactorHelper;
    private DataDeliveryReader dataReadHelper;
    private DebitCardManager debitCardHelper;
    private PinChangeHandler pinHelper;
    private RecoveryFlow recoveryHelper;
    private ServerReporter reportHelper;
    private SeamlessAuthHandler seamlessHelper;
    private WatchlistSource eventHelper;

    /**
     * Copies identity values out of the logger into fields once, then builds the helpers.
     */
    public IbKeyClient(ServerEnvironment env, ApiLogger log) {
        listener = env;
        store = new PreferenceStore();
        store.setStorage(log);
        prefs = new ClientDelegate();
        prefs.setDelegate(log);
        logger = log;

        // The getters feed fields whose names differ from the getter names (the session id becomes
        // deviceToken, the URL becomes appKey, the device id becomes appName); these pairings are
        // what every helper call receives.
        deviceToken = logger.getSessionId();
        appKey = logger.getUrl();
        appName = logger.getDeviceId();
        platform = logger.getAppName();
        buildNumber = logger.getVersion();
        useTestServer = logger.isActivated();
        environmentId = logger.getLevel();

        // Helpers are created after the field copies, so a helper constructor that reads
        // deviceToken or the other fields finds them already set.
        activationHelper = new ActivationManager(this);
        secondFactorHelper = new CustomerVerifier(this);
        dataReadHelper = new DataDeliveryReader(this);
        debitCardHelper = new DebitCardManager(this);
        pinHelper = new PinChangeHandler(this);
        recoveryHelper = new RecoveryFlow(this);
        reportHelper = new ServerReporter(this);
        seamlessHelper = new SeamlessAuthHandler(this);
        eventHelper = new WatchlistSource(this);
    }

    /**
     * Starts activation: remembers the session id for villageUrl, ensures an SrpConfig session,
     * then hands control to initialize2, passing the ServerEnvironment field and the caller's
     * AuthListener separately.
     */
    public void activate(boolean thread, String villageUrl, String userName, AuthListener listener) {
        logger.log("IBKey", 2, "Activation start");
        // Must run before secondFactorChosen and secondFactor, which look this value up again;
        // after sanitizeData they would pass the mapping of null.
        currentSessionId = logger.getPrefValue(villageUrl);
        // Keeps an existing session only when ActivationManager.isNonEmpty accepts its hash
        // algorithm; a missing session or one failing that check is replaced by a fresh SrpConfig
        // built from the logger. Every flow-start method repeats this check.
        if (session == null || !ActivationManager.isNonEmpty(session.getHashAlgorithm())) {
            session = new SrpConfig(logger);
        }
        activationHelper.initialize2(thread, verbose, villageUrl, userName, this.listener, logger, listener);
    }

    /**
     * Second step after activate or addAdditionalUser; depends on the currentSessionId they
     * stored.
     */
    public void secondFactorChosen(boolean thread, KeyEdition keyEdition, AuthListener callback) {
        logger.log("IBKey", 2, "secondFactorChosen() start");
        activationHelper.secondFactorChosen3(thread, verbose, logger.getMappedValue(currentSessionId), keyEdition, logger, callback);
    }


    public void secondFactor(boolean thread, String authCode, KeyEdition keyConfiguration, KeyListListener callback){
        logger.log("IBKey", 2, "secondFactor() start with " + keyConfiguration.toString());
        // The false flag sets this call apart from the SMS finish paths, which pass true to the
        // same helper method.
        activationHelper.secondFactor3(thread, verbose, logger.getMappedValue(currentSessionId), authCode, keyConfiguration, false, logger, callback);
    }

    public void sendCellPhoneData(boolean thread, String challengeId, PhoneType phoneType, String phoneNumber, StatusCallback callback) {
        logger.log("IBKey", 2, "sendCellPhoneData() start");
        activationHelper.sendCellPhoneData3(thread, challengeId, phoneType, phoneNumber, logger, callback);
    }

    public void activateFinish(boolean thread, String token, String challengeId, SeamlessListener listener) {
        logger.log("IBKey", 2, "activateFinish() start");
        // Uses challengeId and token as given; unlike activateFinishWithSMS, this path does not
        // call sanitizeData itself.
        activationHelper.activate(thread, challengeId, deviceToken, token, logger, listener);
    }

    /**
     * Chains two server steps: the SMS code is checked through secondFactor3, and only when the
     * key list loads does activation finish, with villageId as the challenge id and no token.
     */
    public void activateFinishWithSMS(boolean thread, final String authCode, final String villageId, final SeamlessListener callback) {
        logger.log("IBKey", 2, "activateFinishWithSMS() start");
        activationHelper.secondFactor3(thread, verbose, logger.getMappedValue(currentSessionId), authCode,
                KeyEdition.SMS, true, logger, new KeyListListener() {
                    @Override
                    public void onKeyListLoaded(ArrayList<ChallengeInfo> keys) {
                        activationHelper.activate(thread, villageId, deviceToken, null, logger, callback);
                        // sanitizeData runs in both callback branches, after the activation call
                        // returns or after the error is passed on, so session state is cleared
                        // whichever way the SMS check ends.
                        sanitizeData();
                    }

                    @Override
                    public void onError(ErrorCode error) {
                        callback.onError(error);
                        sanitizeData();
                    }
                });
    }


    /**
     * Hands the challenge and PIN, together with deviceToken and both stores, to generate3; no
     * client state is set or cleared here.
     */
    public void generate(boolean thread, boolean setPin, String villageUrl, String challenge, String pin, ChallengeListener callback) {
        logger.log("IBKey", 2, "generate() start");
        activationHelper.generate3(thread, setPin, villageUrl, challenge, pin, deviceToken, logger, store, prefs, callback);
    }

    public boolean verifyChallenge(boolean thread ,String response, String challenge) {
        // Returns the helper's verdict directly, with no logging or cleanup around it.
        return activationHelper.verifyChallenge2(thread, response, challenge, deviceToken, logger);
    }


    /**
     * Same preamble as activate but keyed by username and ending in start2; the separate userName
     * is passed on to the helper.
     */
    public void addAdditionalUser(boolean thread, String username, String userName, AuthListener listener) {
        logger.log("IBKey", 2, "addAdditionalUser() start");
        currentSessionId = logger.getPrefValue(username);
        if (session == null || !ActivationManager.isNonEmpty(session.getHashAlgorithm())) {
            session = new SrpConfig(logger);
        }
        activationHelper.start2(thread, verbose, username, userName, this.listener, logger, listener);
    }

    public void additionalUserFinish(boolean thread, String token, String challengeId, SeamlessListener listener) {
        logger.log("IBKey", 2, "additionalUserFinish() start");
        activationHelper.activateAdditionalUser(thread, deviceToken, challengeId, deviceToken, token, logger, prefs, listener);
    }


    /**
     * Mirrors activateFinishWithSMS but finishes through activateAdditionalUser with villageId and
     * a null token, clearing state in both callback branches.
     */
    public void additionalUserFinishWithSMS(boolean thread, final String authCode, final String villageId, final SeamlessListener callback) {
        logger.log("IBKey", 2, "additionalUserFinishWithSMS() start");
        activationHelper.secondFactor3(thread, verbose, logger.getMappedValue(currentSessionId), authCode,
                KeyEdition.SMS, true, logger, new KeyListListener() {
                    @Override
                    public void onKeyListLoaded(ArrayList<ChallengeInfo> keys) {
                        activationHelper.activateAdditionalUser(thread, deviceToken,villageId, deviceToken, null, logger, prefs, callback);
                        sanitizeData();
                    }

                    @Override
                    public void onError(ErrorCode error) {
                        callback.onError(error);
                        sanitizeData();
                    }
                });
    }

    /**
     * PIN change also opens a session first, then checkUuid receives both PINs plus deviceToken;
     * this method itself never calls sanitizeData.
     */
    public void changePin(boolean thread, String villageUrl, String originalPin, String newPin, String userName, final SeamlessListener callback) {
        logger.log("IBKey", 2, "changePIN() start");
        currentSessionId = logger.getPrefValue(villageUrl);
        if (session == null || !ActivationManager.isNonEmpty(session.getHashAlgorithm())) {
            session = new SrpConfig(logger);
        }
        pinHelper.checkUuid(thread, verbose, villageUrl, originalPin, newPin, deviceToken, userName, logger, prefs, callback);
    }

    public void custVerify(boolean thread, String token, String newPin, String userName, String endPoint, SeamlessListener listener) {
        logger.log("IBKey", 2, "custVerify() start");
        secondFactorHelper.verifyCustomer(thread, verbose, token, deviceToken, newPin, userName, endPoint, listener);
        // Cleanup runs as soon as verifyCustomer returns, not when the listener is called back; if
        // the helper reports back later, the fields are already cleared by then.
        sanitizeData();
    }


    /**
     * Rejects an empty PIN locally, then delegates the authorization to DebitCardManager with
     * deviceToken appended.
     */
    public void preAuthorizeDebitCardTransaction(boolean thread, String requestJson, String serialNumber, String cardSerialNumber, VerificationMethod method,
                                                  String transactionType, String pin, StatusCallback2 callback) {
        logger.log("IBKey", 2, "preAuthorizeDebitCardTransaction() start");
        // The method returns after the error callback, so no authorization request is sent
        // once NO_INPUT_PIN is reported.
        if (pin == null || pin.isEmpty()) {
            logger.log("IBKey", 4, "PIN is empty or null.");
            callback.onError(ErrorCode.NO_INPUT_PIN);
            return;
        }
        debitCardHelper.preAuthorizeDebitCardTransaction3(thread, verbose, requestJson, serialNumber, cardSerialNumber, method, transactionType, pin, deviceToken, callback);
        // Reached only with a non-empty PIN, so the early NO_INPUT_PIN exit leaves the session
        // fields untouched.
        sanitizeData();
    }


    public void debitCardLockOrUnlock(boolean thread, String pin, String serialNumber, boolean lock, SeamlessListener listener) {
        logger.log("IBKey", 2, "debitCardLockOrUnlock() start");
        // As in the debit card authorization, execution stops after the error callback and no
        // request is made.
        if (pin == null || pin.isEmpty()) {
            logger.log("IBKey", 4, "PIN is empty or null.");
            listener.onError(ErrorCode.NO_INPUT_PIN);
            return;
        }
        debitCardHelper.debitCardLockOrUnlock3(thread, pin, deviceToken, serialNumber, lock, listener);
        // As with authorization, only the request path clears state.
        sanitizeData();
    }


    /**
     * Does not call sanitizeData; clearing for the seamless flow happens only in
     * finishSeamlessOutsideSource.
     */
    public void startSeamless(boolean thread, String serialNumber, Date sessionExpiration, MessageListener listener) {
        logger.log("IBKey", 2, "startSeamless() start");
        seamlessHelper.startSeamless2(thread, serialNumber, sessionExpiration, deviceToken, listener);
    }


    public void finishSeamlessOutsideSource(boolean thread, String pin, SeamlessListener listener) {
        logger.log("IBKey", 2, "finishSeamlessOutsideSource() start");
        seamlessHelper.finishSeamless2(thread, pin, listener);
        // Clears session state right after finishSeamless2 returns.
        sanitizeData();
    }


    public void checkRecoveryEligibility(boolean thread, ToggleListener listener) {
        logger.log("IBKey", 2, "checkRecoveryEligibility() start");
        // Passes only deviceToken and the listener; no session id or SrpConfig is set up for this
        // check.
        recoveryHelper.checkRecoveryEligibility3(thread, deviceToken, listener);
    }


    public void startRecovery(boolean thread, String newId, String userName, SeamlessListener listener) {
        logger.log("IBKey", 2, "startRecovery() start");
        // Opens a session like activate, keyed by newId, before the recovery helper starts.
        currentSessionId = logger.getPrefValue(newId);
        if (session == null || !ActivationManager.isNonEmpty(session.getHashAlgorithm())) {
            session = new SrpConfig(logger);
        }
        recoveryHelper.startRecovery3(thread, verbose, newId, userName, deviceToken, this.listener, logger, store, prefs, listener);
    }

    public void finishRecovery(boolean thread, String newId, String userName, SeamlessListener listener) {
        logger.log("IBKey", 2, "finishRecovery() start");
        // Finishing recovery neither sets nor clears session fields in this method.
        recoveryHelper.validateRecovery2(thread, userName, deviceToken, newId, logger, store, prefs, listener);
    }


    public void reportStatus(boolean thread, String villageUrl, AccountDataCallback callback) {
        logger.log("IBKey", 2, "reportToServer() start");
        // The helper called is reportToServer3, matching the log text rather than the method name.
        reportHelper.reportToServer3(thread, villageUrl, deviceToken, callback);
    }


    public void initDataRead(boolean thread, String serialNumber, PairCallback callback) {
        logger.log("IBKey", 2, "initDataRead() start");
        dataReadHelper.initDataRead3(thread, serialNumber, callback);
        // Clearing after the first step also resets dataReadDone and the saved request and
        // response before completeDataRead runs.
        sanitizeData();
    }

    public void completeDataRead(boolean thread, String cardId, AccountCallback callback) {
        logger.log("IBKey", 2, "completeDataRead() start");
        dataReadHelper.completeDataRead3(thread, cardId, callback);
        sanitizeData();
    }

    public void startUuidRecovery(boolean thread, String newId, String userName, SeamlessListener listener) {
        logger.log("IBKey", 2, "startUUIDRecovery() start");
        currentSessionId = logger.getPrefValue(newId);
        if (session == null || !ActivationManager.isNonEmpty(session.getHashAlgorithm())) {
            session = new SrpConfig(logger);
        }
        // Same preamble as startRecovery, but this helper receives no ClientDelegate.
        recoveryHelper.startUUIDRecovery2(thread, verbose, newId, userName, deviceToken, this.listener, logger, store, listener);
    }

    public boolean resetActivationData(boolean thread) {
        logger.log("IBKey", 2, "resetActivationData() start");
        // Returns whatever PhoneAuthUtils.resetStorage reports.
        return PhoneAuthUtils.resetStorage(thread, store, prefs, logger);
    }


    public void resetReportTime() {
        logger.log("IBKey", 2, "resetReportTime() start");
        PhoneAuthUtils.resetReportStorage(store, logger);
    }

    /**
     * Answers from the IBK_APP_ACTIVATED preference when present; only when it is absent does it
     * look up the encryptedTestStorage entry through delegate and write the outcome back, so the
     * lookup runs at most once until the preference is removed. It uses the logger argument, not
     * the field.
     */
    boolean isAppActivated2(boolean thread, ApiLogger logger, ClientDelegate delegate) {
        logger.log("IBKey", 2, "isAppActivated() called");
        boolean result;
        PreferenceStore store = new PreferenceStore();
        store.setStorage(logger);
        String isActivatedPref = store.getString("IBK_APP_ACTIVATED");

        if (isActivatedPref != null) {
            // parseBoolean ignores case and treats anything other than "true" as false: "TRUE"
            // gives true, "yes" gives false.
            result = Boolean.parseBoolean(isActivatedPref);
            logger.log("IBKey", 2, "isAppActivated returns " + result + " (saved value)");
        } else {
            try {
                String fileData = delegate.lookup("encryptedTestStorage", null);
                if (fileData != null && fileData.length() > 0) {
                    logger.log("IBKey", 2, "Activation file exists, setting IBK_APP_ACTIVATED preference to true");
                    store.putString("IBK_APP_ACTIVATED", "true");
                    result = true;
                } else {
                    logger.log("IBKey", 2, "Activation file is null or length < 1, setting IBK_APP_ACTIVATED preference to false");
                    store.putString("IBK_APP_ACTIVATED", "false");
                    result = false;
                }
            } catch (Exception e) {
                // Any failure in the lookup is stored as false, so later calls return false
                // without retrying the lookup.
                logger.log("IBKey", 2, "Exception while reading activation file, setting IBK_APP_ACTIVATED preference to false");
                store.putString("IBK_APP_ACTIVATED", "false");
                result = false;
            }
        }
        return result;
    }

    /**
     * Reads the same preference but never consults the delegate or writes anything; an absent
     * preference means false.
     */
    public static boolean isAppActivatedLite2(boolean thread, ApiLogger logger) {
        logger.log("IBKey", 2, "isAppActivatedLite() called");
        boolean result;
        PreferenceStore store = new PreferenceStore();
        store.setStorage(logger);
        String isActivatedPref = store.getString("IBK_APP_ACTIVATED");

        if (isActivatedPref != null && Boolean.parseBoolean(isActivatedPref)) {
            result = true;
        } else {
            result = false;
        }
        logger.log("IBKey", 2, "isAppActivatedLite returns " + result);
        return result;
    }

    public static boolean hasAssociatedDebitCard(boolean thread, ApiLogger logger) {
        PreferenceStore pref = new PreferenceStore();
        pref.setStorage(logger);
        String dcPref = pref.getString("HAS_ASSOCIATED_DEBIT_CARD");
        boolean hasDebitCard;
        // A missing or empty HAS_ASSOCIATED_DEBIT_CARD yields false; any other text goes through
        // parseBoolean.
        if (dcPref == null || dcPref.isEmpty()) {
            logger.log("IBKey", 2, "No preference with key hasAssociatedDebitCard was found, returning false");
            hasDebitCard = false;
        } else {
            hasDebitCard = Boolean.parseBoolean(dcPref);
        }
        return hasDebitCard;
    }

    public static boolean isDirectDebitEnabled2(boolean thread, ApiLogger logger) {
        // Only this first log line depends on thread; the missing-preference message below is
        // logged either way.
        if (thread) {
            logger.log("IBKey", 1, "isDirectDebitEnabled() called");
        }
        boolean ddEnabled = false;
        final String directDebitsPref = "DIRECT_DEBIT_AVAILABLE";
        PreferenceStore pref = new PreferenceStore();
        pref.setStorage(logger);
        String ddStatusPref = pref.getString(directDebitsPref);
        if (ddStatusPref != null && !ddStatusPref.isEmpty()) {
            ddEnabled = Boolean.parseBoolean(ddStatusPref);
        } else {
            logger.log("IBKey", 2, "No preference with key " + directDebitsPref + " was found, returning false");
        }
        return ddEnabled;
    }

    public void debitCardRequest(boolean thread, SeamlessListener listener) {
        // Delegates the merchant list refresh to DebitCardManager.updateMerchantList.
        debitCardHelper.updateMerchantList(thread, listener);
    }


    /**
     * Reads DC_MERCHANTS as a JSON array of objects, each needing NAME (string), TIMEOUT (int) and
     * TRANSLATE_NAME (boolean); [{"NAME":"Shop","TIMEOUT":30,"TRANSLATE_NAME":false}] yields one
     * merchant. An absent or empty preference gives an empty list, while any parse or missing-key
     * failure gives null, not a partial list.
     */
    public ArrayList<DebitCardMerchant> getDcMerchantsLocal(boolean thread, ApiLogger logger) {
        try {
            if (thread) {
                logger.log("IBKey", 1, "getDCMerchantsLocal() called");
            }
            PreferenceStore pref = new PreferenceStore();
            pref.setStorage(logger);
            ArrayList<DebitCardMerchant> merchants = new ArrayList<DebitCardMerchant>();
            String merchantsJSON = pref.getString("DC_MERCHANTS");
            if (merchantsJSON != null && !merchantsJSON.isEmpty()) {
                JSONArray jsonMerchants = new JSONArray(merchantsJSON);
                for (int i = 0; i < jsonMerchants.length(); i++) {
                    JSONObject jsonMerchant = jsonMerchants.getJSONObject(i);
                    merchants.add(new DebitCardMerchant(jsonMerchant.getString("NAME"),
                            jsonMerchant.getInt("TIMEOUT"),
                            jsonMerchant.getBoolean("TRANSLATE_NAME")));
                }
            } else {
                logger.log("IBKey", 4, "No debit card merchants found in storage.");
            }
            return merchants;
        } catch (Exception e) {
            logger.log("IBKey", 4, "getDCMerchantsLocal() hit an exception in execution");
            // Exception details go to the instance's logger field, while the message just before
            // goes to the logger argument.
            this.logger.logException("IBKey", "exception", e);
            return null;
        }
    }

    public boolean checkRecoveryState(boolean thread, ApiLogger logger) {
        // Delegates entirely to ServerReporter.isReportNeeded.
        return reportHelper.isReportNeeded(thread, logger);
    }

    /**
     * Returns the debit cards kept in storage, or an empty list if there are none.
     *
     * @return the stored debit cards, or null if reading them failed
     */
    public ArrayList<DebitCard> getStoredDebitCards2(boolean thread, ApiLogger logger) {
        try {
            if (thread) {
                logger.log("IBKey", 1, "getStoredDebitCards() called");
            }
            PreferenceStore pref = new PreferenceStore();
            pref.setStorage(logger);

            String cardsStr = pref.getString("DEBIT_CARDS");
            ArrayList<DebitCard> cardsList = new ArrayList<DebitCard>();
            if (cardsStr != null && !cardsStr.isEmpty()) {
                // DEBIT_CARDS holds an array of two-element arrays, string then boolean:
                // [["A1",true],["B2",false]] becomes two DebitCard objects. An entry that is not
                // an array or lacks either item throws, and the whole method returns null.
                JSONArray cards = new JSONArray(cardsStr);

                for (int i = 0; i < cards.length(); i++) {
                    JSONArray card = cards.getJSONArray(i);
                    DebitCard dc = new DebitCard(card.getString(0), card.getBoolean(1));
                    cardsList.add(dc);
                }
            } else {
                logger.log("IBKey", 4, "No debit cards found in storage. getStoredPRNs() should not be called unless you have ensured that hasAssociatedDebitCard = true");
            }
            return cardsList;
        } catch (Exception e) {
            logger.log("IBKey", 4, "getStoredDebitCards() hit an exception in execution");
            this.logger.logException("IBKey", "Exception: ", e);
            return null;
        }
    }

    @Deprecated
    public void migrate(boolean thread, String srpKey, String envScheme, String envNumber, AccountDataCallback callback) {
        activationHelper.migrate2(thread, srpKey, envNumber, envScheme, deviceToken, logger, store, prefs, callback);
    }

    public void fetchSettings(boolean thread, String envScheme, String envNumber, StringCallback settings) {
        // Passes the ServerEnvironment field, not a parameter, to getContactInfo2; results arrive
        // through settings.
        activationHelper.getContactInfo2(thread, envScheme, listener, deviceToken, envNumber, logger, store, prefs, settings);
    }

    public boolean hasUuidChanged(boolean thread) {
        boolean uuidChanged = false;
        try {
            // Inverts ActivationManager.isUuidUnchanged. If that call throws
            // NoSuchAlgorithmException, state is cleared and false is returned, so a failed check
            // reads as unchanged.
            uuidChanged = !ActivationManager.isUuidUnchanged(thread, deviceToken, logger, this, store);
        } catch (NoSuchAlgorithmException e) {
            logger.logException("IBKey", "NoSuchAlgorithmException exception while calling IBKeyCore.uuidStatus()", e);
            sanitizeData();
        }
        return uuidChanged;
    }


    public void debitCardSetup(boolean thread, String userId, String hashAlgorithm, String password, FailureCallback settings) {
        // Hands the credentials, with deviceToken and both stores, to
        // DebitCardManager.checkDebitCardBalance; results come back through settings.
        debitCardHelper.checkDebitCardBalance(thread, userId, hashAlgorithm, password, deviceToken, logger, store, prefs, settings);
    }

    public void finishUpdate(boolean thread, String newId, SeamlessListener listener) {
        activationHelper.pushNotificationTest2(thread, newId, deviceToken, logger, store, prefs, listener);
    }

    public void sendTimedEvent(boolean thread, String envNumber, int envScheme, int taskIdLong, AccountRequestsCallback callback) {
        // The methods taking envNumber call the plain WatchlistSource methods; the ones without it
        // call the Cached variants.
        eventHelper.getTransactions(thread, envNumber, envScheme, taskIdLong, callback);
    }

    public void sendEvent(boolean thread, int envScheme, int taskIdLong, AccountRequestsCallback callback) {
        eventHelper.getTransactionsCached(thread, envScheme, taskIdLong, callback);
    }

    public void sendLongEvent(boolean thread, String envNumber, long taskIdLong, RequestCallback callback) {
        // Long ids are sent as decimal text, e.g. Long.toString(42L) gives "42".
        eventHelper.getRequestById(thread, envNumber, Long.toString(taskIdLong), callback);
    }

    public void sendTimestamp(boolean thread, long taskIdLong, RequestCallback callback) {
        eventHelper.getRequestByIdCached(thread, Long.toString(taskIdLong), callback);
    }

    public void sendLongArrayEvent(boolean thread, String envNumber, long requestId, long[] taskIdLongArray, SeamlessListener callback) {
        // Only requestId is converted to text; the array of ids goes to approveTransaction as it
        // is.
        eventHelper.approveTransaction(thread, envNumber, Long.toString(requestId), taskIdLongArray, callback);
    }

    public void sendLongValue(boolean thread, String envNumber, long requestId, SeamlessListener callback) {
        eventHelper.rejectTransaction(thread, envNumber, Long.toString(requestId), callback);
    }

    public String getStatusMessage(boolean thread){
        // Ignores thread and returns the helper's URL for the ServerEnvironment field.
        return activationHelper.getEnvironmentUrl(listener);
    }


    /**
     * Resets the per-flow fields to their starting values; deviceToken, configuration, stores and
     * helpers are kept, so the client can begin a new flow right away.
     */
    void sanitizeData() {
        logger.log("IBKey", 1, "Sanitize data");
        currentSessionId = null;
        session = null;
        attemptCount = 0;
        initDone = false;
        dataReadDone = false;
        savedResponse = new JSONObject();
        savedRequest = new JSONObject();
    }

    public static String getDeviceUuid(ApiLogger logger) {
        // Static, so no client instance is needed; returns the value of
        // ActivationManager.pingHosts.
        return ActivationManager.pingHosts(logger);
    }

    /**
     * Keeps protocol, authority and only the first path segment: for a path "/sso/Auth/x",
     * split("/") gives "", "sso", "Auth", "x", so the result ends in "/sso/". An empty path or
     * just "/" leaves no index 1 and throws ArrayIndexOutOfBoundsException; a malformed URL throws
     * MalformedURLException.
     */
    static String getBaseUrl(String fullUrl) throws MalformedURLException {
        URL url = new URL(fullUrl);
        return url.getProtocol() + "://" + url.getAuthority() + "/" + url.getPath().split("/")[1] + "/";
    }

    /**
     * Unparsable text counts as an error. Otherwise the first key present among ERROR, error,
     * ERROR_CD and error_cd decides alone, so {"ERROR":"NONE","error_cd":"X"} gives false; a
     * response with none of these keys gives false too.
     */
    @Deprecated
    boolean hasErrorResponse(String response) {
        try {
            new JSONObject(response);
        } catch (JSONException e) {
            // A response that is not valid JSON counts as an error
            return true;
        }

        boolean errorValue = false;

        if (ServerClient.hasKey(response, "ERROR", logger)) {
            errorValue = behaviorErrorCheck(response, "ERROR");
        } else if (ServerClient.hasKey(response, "error", logger)) {
            errorValue = behaviorErrorCheck(response, "error");
        } else if (ServerClient.hasKey(response, "ERROR_CD", logger)) {
            errorValue = behaviorErrorCheck(response, "ERROR_CD");
        } else if (ServerClient.hasKey(response, "error_cd", logger)) {
            errorValue = behaviorErrorCheck(response, "error_cd");
        }

        return errorValue;
    }

    /**
     * An empty value means no error; otherwise anything but "none" in any case is an error, so
     * "None" gives false and "LOCKED_OUT" gives true.
     */
    private boolean behaviorErrorCheck(String response, String keyType) {
        boolean errorValue;
        //is the error value empty?
        if (ServerClient.extractValue(response, keyType, logger).isEmpty()) {
            errorValue = false;
        } else {
            //is the error value returned as none?
            errorValue = !ServerClient.extractValue(response, keyType, logger).toUpperCase().equals("NONE");
        }
        return errorValue;
    }

    /**
     * Unlike hasErrorResponse, a key holding NONE does not end the check: any of ERROR, error or
     * ERROR_CD with another value gives true, so {"ERROR":"NONE","ERROR_CD":"X"} gives true.
     * error_cd is not examined, and a null object gives false.
     */
    boolean hasErrorField(JSONObject json) throws JSONException {
        boolean errorValue = false;
        if (json != null) {
            if (json.has("ERROR") &&
                    !json.getString("ERROR").equalsIgnoreCase("NONE")) {
                errorValue = true;
            } else if (json.has("error") &&
                    !json.getString("error").equalsIgnoreCase("NONE")) {
                errorValue = true;
            } else if (json.has("ERROR_CD") &&
                    !json.getString("ERROR_CD").equalsIgnoreCase("NONE")) {
                errorValue = true;
            }
        }
        return errorValue;
    }

    /**
     * Returns the value of the first key found, in the same order as hasErrorResponse; unparsable
     * text gives "INVALID_JSON_RESPONSE", which parseErrorCode maps to
     * ErrorCode.INVALID_JSON_RESPONSE, and no key gives a fixed sentence that parseErrorCode would
     * map to SERVER_ERROR.
     */
    @Deprecated
    String getErrorMessage(String response) {

        String message = "INVALID_JSON_RESPONSE";
        try {
            new JSONObject(response);
        } catch (JSONException e) {
            return message;
        }

        if (ServerClient.hasKey(response, "ERROR", logger)) {
            message = ServerClient.extractValue(response, "ERROR", logger);
        } else if (ServerClient.hasKey(response, "error", logger)) {
            message = ServerClient.extractValue(response, "error", logger);
        } else if (ServerClient.hasKey(response, "ERROR_CD", logger)) {
            message = ServerClient.extractValue(response, "ERROR_CD", logger);
        } else if (ServerClient.hasKey(response, "error_cd", logger)) {
            message = ServerClient.extractValue(response, "error_cd", logger);
        } else {
            message = "This function should not be called without first calling checkResponseForErrors";
        }

        return message;
    }

    /**
     * All three keys are read in turn and later ones overwrite earlier ones, so ERROR_CD beats
     * error beats ERROR: {"ERROR":"A","error":"B"} gives "B". If the winning value is NONE in any
     * case the result is null, even when an earlier key held a code. A null object gives
     * "INVALID_JSON_RESPONSE", not null.
     */
    String extractErrorMessage(JSONObject json) throws JSONException {

        String message = null;
        if (json == null) {
            message = "INVALID_JSON_RESPONSE";
        } else {
            if (json.has("ERROR")) {
                message = json.getString("ERROR");
            }
            if (json.has("error")) {
                message = json.getString("error");
            }
            if (json.has("ERROR_CD")) {
                message = json.getString("ERROR_CD");
            }
            if (message != null && message.equalsIgnoreCase("NONE")) {
                message = null;
            }
        }
        return message;
    }

    /**
     * Exact, case-sensitive match on the server string; anything unlisted becomes SERVER_ERROR, so
     * "locked_out" lands there, not on SE_USER_LOCKED_OUT. A null argument makes the String switch
     * throw NullPointerException.
     */
    static ErrorCode parseErrorCode(String error) {
        ErrorCode tokenResult;

        switch (error) {
            case "UNKNOWN_USER":
                tokenResult = ErrorCode.SE_UNKNOWN_USER;
                break;

            case "WEB_SERVER_ERROR":
                tokenResult = ErrorCode.SE_WEB_SERVER_ERROR;
                break;

            case "SMS_NOT_VALIDATED":
                tokenResult = ErrorCode.SE_SMS_NOT_VALIDATED;
                break;

            case "APP_NOT_CURRENTLY_ACTIVE":
                tokenResult = ErrorCode.APP_NOT_ACTIVE;
                break;

            case "LOCKED_OUT":
                tokenResult = ErrorCode.SE_USER_LOCKED_OUT;
                break;

            case "INVALID_TOKEN_FOR_USER":
                tokenResult = ErrorCode.INVALID_USER_TOKEN;
                break;

            case "CONNECTION_TIMED_OUT":
                tokenResult = ErrorCode.CONNECTION_TIMED_OUT;
                break;

            case "HTTP_CONNECTION_FAILED":
                tokenResult = ErrorCode.HTTP_CONNECTION_FAILED;
                break;

            case "INVALID_JSON_RESPONSE":
                tokenResult = ErrorCode.INVALID_JSON_RESPONSE;
                break;

            default:
                tokenResult = ErrorCode.SERVER_ERROR;
                break;
        }
        return tokenResult;
    }

    void loadConfigFromString(String configuration) throws JSONException {
        // Parses first, so text that is not a JSON object throws JSONException before any field
        // changes.
        applyConfig(new JSONObject(configuration));
    }


    /**
     * Each key is optional; an absent key leaves the field's previous value, so successive configs
     * merge. A release flag that cannot be read as a boolean throws JSONException part-way,
     * leaving fields set above it already changed.
     */
    void applyConfig(JSONObject configObject) throws JSONException {
        if (configObject.has("MGMT_URL")) {
            mgmtUrl = configObject.getString("MGMT_URL");
        }

        if (configObject.has("AUTH_URL")) {
            authUrl = configObject.getString("AUTH_URL");
        }

        if (configObject.has("RECOVERY_AUTH_URL")) {
            recoveryAuthUrl = configObject.getString("RECOVERY_AUTH_URL");
        }

        // Runs after MGMT_URL, so the comparison uses the management URL from this same config
        // when it has one. The backup is forwarded to logger.matchesPref under PROD_BACKUP_URL
        // only when it differs from both the management URL and the fixed default string.
        if (configObject.has("BACKUP_URL")) {
            String backup = configObject.getString("BACKUP_URL");
            if (!Objects.equals(backup, mgmtUrl) && !Objects.equals(backup, "https://backup.example/sso/AuthenticatorMgr")) {
                logger.matchesPref("PROD_BACKUP_URL", backup);
            }
        }

        if (configObject.has("IBKEY_GOOGLE_STORE_RELEASE")) {
            ibKeyGoogleStoreRelease = configObject.getBoolean("IBKEY_GOOGLE_STORE_RELEASE");
        }

        if (configObject.has("IBKEY_360_STORE_RELEASE")) {
            ibKey360StoreRelease = configObject.getBoolean("IBKEY_360_STORE_RELEASE");
        }

        if (configObject.has("IBKEY_BAIDU_STORE_RELEASE")) {
            ibKeyBaiduStoreRelease = configObject.getBoolean("IBKEY_BAIDU_STORE_RELEASE");
        }

        if (configObject.has("IBKEY_APPLE_STORE_RELEASE")) {
            ibKeyAppleStoreRelease = configObject.getBoolean("IBKEY_APPLE_STORE_RELEASE");
        }

        if (configObject.has("IBKEY_AMAZON_STORE_RELEASE")) {
            ibKeyAmazonStoreRelease = configObject.getBoolean("IBKEY_AMAZON_STORE_RELEASE");
        }

        if (configObject.has("TWS_GOOGLE_STORE_RELEASE")) {
            twsGoogleStoreRelease = configObject.getBoolean("TWS_GOOGLE_STORE_RELEASE");
        }

        if (configObject.has("TWS_360_STORE_RELEASE")) {
            tws360StoreRelease = configObject.getBoolean("TWS_360_STORE_RELEASE");
        }

        if (configObject.has("TWS_BAIDU_STORE_RELEASE")) {
            twsBaiduStoreRelease = configObject.getBoolean("TWS_BAIDU_STORE_RELEASE");
        }

        if (configObject.has("TWS_APPLE_STORE_RELEASE")) {
            twsAppleStoreRelease = configObject.getBoolean("TWS_APPLE_STORE_RELEASE");
        }

        if (configObject.has("TWS_AMAZON_STORE_RELEASE")) {
            twsAmazonStoreRelease = configObject.getBoolean("TWS_AMAZON_STORE_RELEASE");
        }

        // A message needs at least two characters: "Hi" is stored and flagged, while "X" or ""
        // counts as none. With no message only HAS_INIT_MESSAGE is written as 0; a previously
        // saved INIT_MESSAGE preference and the initMessage field are left as they were.
        if (configObject.has("INIT_MESSAGE")) {
            String message = configObject.getString("INIT_MESSAGE");
            if (message != null && message.length() > 1) {
                initMessage = message;
                hasInitMessage = true;
                store.putString("INIT_MESSAGE", initMessage);
                store.putInt("HAS_INIT_MESSAGE", 1);
            } else {
                hasInitMessage = false;
                store.putInt("HAS_INIT_MESSAGE", 0);
            }
        } else {
            hasInitMessage = false;
            store.putInt("HAS_INIT_MESSAGE", 0);
        }
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Returns the stored hashed uid, creating and saving it first when it is missing.
     */
    public static String getOrCreateUid(ApiLogger logger) {
        // TextUtils.isEmpty treats null and "" alike, so either one triggers creation from
        // logger.getSessionId(). The value is read again after saving; if saving throws, the
        // original null or empty value is returned.
        String randomString = logger.getPref("HASHED_1_UUID");
        if (TextUtils.isEmpty(randomString)) {
            try {
                PreferenceStore store = new PreferenceStore();
                store.setStorage(logger);
                PhoneAuthUtils.saveHashedUuid(false, logger.getSessionId(), store, logger);
                randomString = logger.getPref("HASHED_1_UUID");
            } catch (Exception e) {
                logger.log("IBKey.getOrCreateIbKeyUid", 4, "phoneAuthSaveHUUID() hit an exception in execution");
                logger.logException("IBKey.getOrCreateIbKeyUid", "Exception: ", e);
            }
        }
        return randomString;
    }

    /**
     * Whether the authenticator's debug screen is offered: on a platform, in the app's IB Key
     * debug mode; the model may not be made yet (none before the first flow).
     */
    public static boolean isEligible(atws.ibkey.model.BaseIbKeyModel model, ApiLogger platform) {
        // The && stops at a null platform and returns false without consulting the debug flag;
        // otherwise the static BaseIbKeyModel.isDebugLogging() alone decides.
        return platform != null && atws.ibkey.model.BaseIbKeyModel.isDebugLogging();
    }

    /**
     * Toggles the use of a simulated broken Serial Number for testing
     *
     * @return Whether the Serial Number is broken after calling the method
     */
    public static boolean toggleTestMode() {
        // Flips a static flag on ActivationManager, so it affects every client in the process; two
        // calls restore the starting value, e.g. false to true to false.
        ActivationManager.simulateBrokenSerial = !ActivationManager.simulateBrokenSerial;
        return ActivationManager.simulateBrokenSerial;
    }
}
