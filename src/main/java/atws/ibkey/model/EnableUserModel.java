/*
 * Runs the device activation flow: it signs in with a user name and password as either the first
 * or an additional user, gets or answers a second factor, can send a phone number for SMS, and
 * finishes with a code and PIN. Each public step starts an action on the api. The api callback
 * stores its outcome in one of the AtomicReference slots and calls notifyResult, or posts a
 * runnable to the main thread. The matching notify method then takes the slot with getAndSet(null)
 * and passes it to the registered DeviceAuthListener. While no listener is registered, outcomes
 * stay in their slots, and handleResult replays the login, phone and activation slots when a
 * listener arrives.
 */
package atws.ibkey.model;

import AlvoVik.ErrorCode;
import AlvoVik.ChallengeInfo;
import AlvoVik.StatusCallback;
import AlvoVik.KeyListListener;
import AlvoVik.KeyEdition;
import AlvoVik.AuthListener;
import AlvoVik.IbKeyClient;
import AlvoVik.SeamlessListener;
import AlvoVik.PhoneType;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.LogUtils;
import app2.NamedRunnable;
import app.login.SanitizedValue;
import app.login.LoginController;
import atws.ibkey.model.auth.DeviceAuthListener;
import atws.ibkey.model.auth.PhoneNumber;
import atws.shared.persistent.AppPreferences;
import com.connection.auth2.AuthToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Handles activation/login/registration logic.
 */
public class EnableUserModel extends IbKeyModel<DeviceAuthListener> {
    /**
     * Returned by getTagPrefix, so it prefixes this model's log tag.
     */
    public static String modelName = registerId("EU");
    // login
    private final AtomicReference<LoginResult> loginResult = new AtomicReference<LoginResult>();
    /**
     * Each slot holds at most one outcome that has not yet been delivered; a later set replaces
     * one that was never taken, and the notify methods clear a slot as they read it.
     */
    private final AtomicReference<SecondFactorPrompt> secondFactorResult = new AtomicReference<SecondFactorPrompt>();
    private final AtomicReference<SecondFactorTypesResult> multipleSecondFactorsResult = new AtomicReference<SecondFactorTypesResult>();
    private final AtomicReference<SmsResult> sendPhoneResult = new AtomicReference<SmsResult>();
    private final AtomicReference<BaseIbKeyModel.ActionResult> activateResult = new AtomicReference<BaseIbKeyModel.ActionResult>();

    /**
     * Filled by notifyLoginResult from a delivered login result; until then it is an empty list.
     */
    private List<PhoneNumber> secondFactorTypes = new ArrayList<>();
    /**
     * When this holds a value, ActivateAction calls the SMS variants of the finish calls and sends
     * this code in place of the entered code.
     */
    private SanitizedValue smsActivationCode = new SanitizedValue();
    /**
     * Read into a local by every notify method; null means outcomes wait in their slots.
     */
    private DeviceAuthListener listener;

    EnableUserModel(IbKeyModelManager modelManager, String snapshot) {
        super(modelManager, snapshot);
    }

    /**
     * Carries the result of sending a phone number: whether it was accepted as valid and how it
     * should be displayed.
     */
    public static class SmsResult extends BaseIbKeyModel.ActionResult {
        private final boolean validPhone;
        private final String formattedNumber;

        public boolean isValidPhone() {
            return validPhone;
        }

        public String getFormattedNumber() {
            return formattedNumber;
        }

        SmsResult(boolean validPhone, String formattedNumber) {
            super();
            this.validPhone = validPhone;
            this.formattedNumber = formattedNumber;
        }

        /**
         * On an error the phone is reported as invalid and no formatted number is given.
         */
        SmsResult(ErrorCode error) {
            super(error);
            validPhone = false;
            formattedNumber = null;
        }
    }

    /**
     * Carries the list of second-factor types offered when several are available;
     * notifyMultipleSecondFactorsResult turns it into auth tokens.
     */
    private static class SecondFactorTypesResult extends BaseIbKeyModel.ActionResult {
        private final List<KeyEdition> secondFactorTypes;

        List<KeyEdition> getSecondFactorTypes() {
            return secondFactorTypes;
        }

        SecondFactorTypesResult(List<KeyEdition> secondFactorTypes) {
            super();
            this.secondFactorTypes = secondFactorTypes;
        }
    }

    /**
     * Describes one second factor to present to the user; challenge and bitmap are null unless the
     * callback supplied them, and only the BINGO case loads a bitmap.
     */
    private static class SecondFactorPrompt extends BaseIbKeyModel.ActionResult {
        private final KeyEdition secondFactorType;
        private final String challenge;
        private final Bitmap bitmap;

        KeyEdition getSecondFactorType() {
            return secondFactorType;
        }

        String getChallenge() {
            return challenge;
        }

        Bitmap getBitmap() {
            return bitmap;
        }

        SecondFactorPrompt(KeyEdition secondFactorType) {
            this(secondFactorType, null, null);
        }

        SecondFactorPrompt(KeyEdition secondFactorType, String challenge) {
            this(secondFactorType, challenge, null);
        }

        SecondFactorPrompt(KeyEdition secondFactorType, String challenge, Bitmap bitmap) {
            super();
            this.secondFactorType = secondFactorType;
            this.challenge = challenge;
            this.bitmap = bitmap;
        }
    }

    /**
     * Carries the second factors returned after sign-in or after a second factor was sent, or the
     * error that ended that step.
     */
    static class LoginResult extends BaseIbKeyModel.ActionResult {
        private final ArrayList<ChallengeInfo> secondFactors;

        ArrayList<ChallengeInfo> getSecondFactors() {
            return secondFactors;
        }

        LoginResult(ArrayList<ChallengeInfo> secondFactors) {
            super();
            this.secondFactors = secondFactors;
        }

        /**
         * An error result has no second factors, which notifyLoginResult treats like an empty
         * list.
         */
        LoginResult(ErrorCode error) {
            super(error);
            secondFactors = null;
        }
    }


    public String getSmsActivationCode() {
        return smsActivationCode.getValue();
    }

    public List<PhoneNumber> getSecondFactorTypes() {
        return secondFactorTypes;
    }

    /**
     * Setting a non-null code switches the finish step to the SMS calls; setting null switches it
     * back.
     */
    public void setSmsActivationCode(String smsActivationCode) {
        this.smsActivationCode.setValue(smsActivationCode);
    }

    @Override
    protected String getTagPrefix() {
        return modelName;
    }

    @Override
    public void storeValue(String userName, String password) {
        // Starts sign-in; the outcome comes back through the listener's onActionResult, possibly
        // preceded by a second-factor prompt or a device list.
        isReady();
        new LoginAction(getApi(), userName, password).start();
    }

    /**
     * Sends the user's answer for the given second factor; the outcome is delivered as a new login
     * result.
     */
    public void sendSecondFactor(KeyEdition secondFactorType, String value) {
        new SendSecondFactorAction(getApi(), secondFactorType, value).start();
    }

    /**
     * Expects a token taken from the list given to onDevicesLoaded; the token is turned back into
     * a KeyEdition before it is sent.
     */
    public void chooseSecondFactor(AuthToken authToken) {
        new SecondFactorChosenAction(getApi(), authToken).start();
    }

    /**
     * The outcome reaches the listener's onResult as an SmsResult.
     */
    public void sendSms(PhoneNumber phoneNumber) {
        new SendSmsAction(getApi(), phoneNumber).start();
    }

    /**
     * The code and PIN become ActivateAction's first and second values; the PIN is also passed to
     * reportNow after a successful finish.
     */
    @Override
    public void updateValue(String code, String pin) {
        new ActivateAction(getApi(), code, pin).start();
    }

    /**
     * Stores the listener only when isUsable() is false; passing null removes the current
     * listener, so later outcomes wait in their slots.
     */
    @Override
    public void handleResult(DeviceAuthListener listener) {
        if (isUsable()) {
            log.warn("Attempt to register to deactivated model!" + getTag());
        } else {
            this.listener = listener;
            // The replay calls each of the three notify methods even when nothing is pending, so
            // the listener may get null in onActionResult, onResult and onActivationResult.
            // Second-factor prompts and device lists are not replayed here.
            if (listener != null) {
                notifyLoginResult();
                notifySendPhoneResult();
                notifyActivateResult();
            }
        }
    }

    private void notifyLoginResult() {
        // Copied to a local so a concurrent handleResult cannot swap it between the null check and
        // the call.
        DeviceAuthListener listener = this.listener;
        if (listener != null) {
            // May be null when nothing is pending, for example during a replay from handleResult.
            // The null is still passed to onActionResult.
            LoginResult result = loginResult.getAndSet(null);
            // Phone numbers are rebuilt only for a result that is not null and whose hasValue() is
            // false; other results leave the earlier list as it was.
            if (result != null && !result.hasValue()) {
                List<PhoneNumber> types = new ArrayList<>();
                ArrayList<ChallengeInfo> secondFactors = result.getSecondFactors();
                if (secondFactors != null) {
                    for (ChallengeInfo secondFactor : secondFactors) {
                        String number = secondFactor.number;
                        String locale = secondFactor.locale;
                        PhoneNumber.PhoneType phoneType = PhoneNumber.PhoneType.fromApiType(secondFactor.type);
                        types.add(new PhoneNumber(number, locale, phoneType));
                    }
                }
                // Each ChallengeInfo becomes one PhoneNumber in the same order, for example two
                // entries give a list of two; a null list gives an empty one.
                secondFactorTypes = types;
            }
            listener.onActionResult(result);
        } else if (loginResult.get() != null) {
            log.log("Login result notification skipped due to missing listener." + getTag(), true);
        }
    }

    /**
     * Delivers a pending second-factor prompt; unlike the login slot, nothing is sent to the
     * listener when the slot is empty.
     */
    private void notifySecondFactorResult() {
        DeviceAuthListener listener = this.listener;
        if (listener != null) {
            SecondFactorPrompt prompt = secondFactorResult.getAndSet(null);
            if (prompt != null) {
                LogUtils.logRecord("IbKeyEnableUserModel.notifySecondFactorResult() secondFactor=" + prompt.getSecondFactorType());
                // Challenge and bitmap may be null, for example for IBTK, SWTK and SMS prompts, or
                // for BINGO when the image could not be loaded.
                listener.onImageReady(prompt.getSecondFactorType(), prompt.getChallenge(), prompt.getBitmap());
            }
        } else if (secondFactorResult.get() != null) {
            log.log("notifySecondFactorResult notification skipped due to missing listener." + getTag(), true);
        }
    }

    /**
     * Turns each offered KeyEdition into an AuthToken, using its version string and the version
     * names from LoginController, and hands the list to onDevicesLoaded.
     */
    private void notifyMultipleSecondFactorsResult() {
        DeviceAuthListener listener = this.listener;
        if (listener != null) {
            SecondFactorTypesResult result = multipleSecondFactorsResult.getAndSet(null);
            if (result != null) {
                List<KeyEdition> secondFactorTypes = result.getSecondFactorTypes();
                log.log("notifyMultipleSecondFactorsResult. secondFactorTypes=" + secondFactorTypes + ", " + getTag(), true);

                Map<String, String> versionNames = LoginController.getVersionNames();
                // The token list keeps the size and order of the offered types, so the listener's
                // choice lines up with the api's list.
                ArrayList<AuthToken> authTokens = new ArrayList<>(secondFactorTypes.size());

                for (KeyEdition secondFactorType : secondFactorTypes) {
                    authTokens.add(AuthToken.parse(secondFactorType.getVersion(), versionNames));
                }
                listener.onDevicesLoaded(authTokens);
            }
        } else if (multipleSecondFactorsResult.get() != null) {
            log.log("notifyMultipleSecondFactorsResult notification skipped due to missing listener." + getTag(), true);
        }
    }

    /**
     * Passes whatever the slot holds, null included, so the listener must accept a null result.
     */
    private void notifySendPhoneResult() {
        DeviceAuthListener listener = this.listener;
        if (listener != null) {
            listener.onResult(sendPhoneResult.getAndSet(null));
        } else if (sendPhoneResult.get() != null) {
            log.log("notifySendPhoneResult notification skipped due to missing listener." + getTag(), true);
        }
    }

    private void notifyActivateResult() {
        DeviceAuthListener listener = this.listener;
        if (listener != null) {
            listener.onActivationResult(activateResult.getAndSet(null));
        } else if (activateResult.get() != null) {
            log.log("notifyActivateResult notification skipped due to missing listener." + getTag(), true);
        }
    }

    /**
     * Sends the user's chosen second-factor type; the shared activation callback may answer with a
     * login result, another prompt or an error.
     */
    private class SecondFactorChosenAction extends StartActivationAction {
        private final AuthToken authToken;

        SecondFactorChosenAction(IbKeyClient api, AuthToken authToken) {
            super("SecondFactorChosenAction", api);
            this.authToken = authToken;
        }

        /**
         * Only login results and errors reach this notifier, because the other callback branches
         * post their own runnables.
         */
        @Override
        protected final NamedRunnable createNotifier() {
            return new NamedRunnable("SecondFactorChosenAction notify") {
                @Override
                public void run() {
                    notifyLoginResult();
                }
            };
        }

        @Override
        protected void execute(IbKeyClient api) {
            log.log("SecondFactorChosenAction started", true);

            // Turns the chosen token back into a version id and then a KeyEdition, the reverse of
            // the parse in notifyMultipleSecondFactorsResult.
            String twoFactorVersoin = authToken.toIdString();

            KeyEdition secondFactorType = KeyEdition.fromVersion(twoFactorVersoin);

            LogUtils.logRecord("SecondFactorChosenAction.run() secondFactorChosen() secondFactorType=" + secondFactorType);

            api.secondFactorChosen(BaseIbKeyModel.isOnline(), secondFactorType, createActivationCallback());
        }

    }


    /**
     * Answers a second factor; both success and failure go into loginResult, so the listener sees
     * them through onActionResult.
     */
    private class SendSecondFactorAction extends BaseIbKeyModel.IbKeyAction {
        private final KeyEdition secondFactorType;
        /**
         * Holds the answer in a SanitizedValue until the api call reads it.
         */
        private final SanitizedValue value = new SanitizedValue();

        SendSecondFactorAction(IbKeyClient api, KeyEdition secondFactorType, String value) {
            super("SendSecondFactorAction", api);
            this.secondFactorType = secondFactorType;
            this.value.setValue(value);
        }

        @Override
        protected final NamedRunnable createNotifier() {
            return new NamedRunnable("SendSecondFactorAction notify") {
                @Override
                public void run() {
                    notifyLoginResult();
                }
            };
        }

        @Override
        protected void execute(IbKeyClient api) {
            log.log("SendSecondFactorAction started", true);

            api.secondFactor(BaseIbKeyModel.isOnline(), value.getValue(), secondFactorType, new KeyListListener() {
                @Override
                public void onKeyListLoaded(ArrayList<ChallengeInfo> secondFactors) {
                    log.log("activator.secondFactor.success()", true);
                    loginResult.set(new LoginResult(secondFactors));
                    notifyResult();
                }

                @Override
                public void onError(ErrorCode error) {
                    log.warn("activator.secondFactor.fail(): " + error);
                    loginResult.set(new LoginResult(error));
                    notifyResult();
                }

            });
        }
    }

    /**
     * Sends a phone number so that an SMS can be delivered for activation.
     */
    private class SendSmsAction extends BaseIbKeyModel.IbKeyAction {
        private final PhoneNumber phoneNumber;

        SendSmsAction(IbKeyClient api, PhoneNumber phoneNumber) {
            super("SendSmsAction", api);
            this.phoneNumber = phoneNumber;
        }

        @Override
        protected final NamedRunnable createNotifier() {
            return new NamedRunnable("SendSmsAction notify") {
                @Override
                public void run() {
                    notifySendPhoneResult();
                }
            };
        }

        @Override
        protected void execute(IbKeyClient api) {
            log.log("SendSmsAction started", true);
            String number = phoneNumber.getNumber();
            // The app's phone type is mapped back to the api's PhoneType before the call.
            PhoneType type = phoneNumber.getPhoneType().getApiType();
            String locale = phoneNumber.getLocale();

            api.sendCellPhoneData(BaseIbKeyModel.isOnline(), number, type, locale, new StatusCallback() {
                @Override
                public void onStatus(boolean status, boolean isValid, String displayNumber) {
                    log.log("***sendCellPhoneData() success***  Cell Data Result: " + status + "; isValidPhone=" + isValid + "; formattedNumber=" + displayNumber, true);
                    sendPhoneResult.set(new SmsResult(isValid, displayNumber));
                    notifyResult();
                }

                @Override
                public void onError(ErrorCode error) {
                    log.warn("***sendCellPhoneData() fail*** error: " + error);
                    sendPhoneResult.set(new SmsResult(error));
                    notifyResult();
                }
            });
        }
    }

    /**
     * Finishes activation with the entered code and PIN; the outcome is stored in activateResult
     * and delivered through onActivationResult.
     */
    private class ActivateAction extends BaseIbKeyModel.IbKeyAction {
        private final SanitizedValue first = new SanitizedValue();
        private final SanitizedValue second = new SanitizedValue();

        ActivateAction(IbKeyClient api, String first, String second) {
            super("ActivateAction", api);
            this.first.setValue(first);
            this.second.setValue(second);
        }

        @Override
        protected final NamedRunnable createNotifier() {
            return new NamedRunnable("ActivateAction notify") {
                @Override
                public void run() {
                    notifyActivateResult();
                }
            };
        }

        /**
         * Picks one of four api calls, by whether this is the first user and whether an SMS code
         * has been set.
         */
        @Override
        protected void execute(IbKeyClient api) {
            boolean firstUser = isFirstUser();
            log.log("ActivateAction started; firstUser=" + firstUser + "; smsActivationCode=" + String.valueOf(smsActivationCode), true);

            SeamlessListener callback = new SeamlessListener() {
                @Override
                public void onResult(boolean hasUpdate) {
                    log.log("***activateFinish() success*** Result: " + hasUpdate, true);
                    // The slot is filled before reportNow runs, so the listener is notified even
                    // if reporting takes time.
                    finish(new BaseIbKeyModel.ActionResult());
                    BaseIbKeyModel.reportNow(second.getValue(), log);
                }

                @Override
                public void onError(ErrorCode error) {
                    log.warn("***activateFinish() fail*** error: " + error);
                    finish(new BaseIbKeyModel.ActionResult(error));
                }

                void finish(BaseIbKeyModel.ActionResult actionResult) {
                    activateResult.set(actionResult);
                    notifyResult();
                }
            };

            // Example: a first user with no SMS code calls activateFinish with the code and PIN;
            // once an SMS code is set, it calls activateFinishWithSMS with that code and the PIN,
            // and the entered code is not sent.
            String first = this.first.getValue();
            String second = this.second.getValue();
            String smsCode = smsActivationCode.getValue();
            boolean isOnline = BaseIbKeyModel.isOnline();
            if (firstUser) {
                if (smsCode == null) {
                    // first user
                    api.activateFinish(isOnline, first, second, callback);
                } else {
                    // first user with sms
                    api.activateFinishWithSMS(isOnline, smsCode, second, callback);
                }
            } else {
                if (smsCode == null) {
                    // additional user
                    api.additionalUserFinish(isOnline, first, second, callback);
                } else {
                    // additional user with sms
                    api.additionalUserFinishWithSMS(isOnline, smsCode, second, callback);
                }
            }

        }
    }

    /**
     * Signs in with user name and password; the name passed to the base class is used for the
     * notifier and the posted runnable names.
     */
    private class LoginAction extends StartActivationAction {
        private final SanitizedValue user = new SanitizedValue();
        private final SanitizedValue password = new SanitizedValue();

        LoginAction(IbKeyClient api, String user, String password) {
            super("LoginUserAction", api);
            this.user.setValue(user);
            this.password.setValue(password);
        }

        @Override
        protected final NamedRunnable createNotifier() {
            return new NamedRunnable("LoginUserAction notify") {
                @Override
                public void run() {
                    notifyLoginResult();
                }
            };
        }

        @Override
        protected void execute(IbKeyClient api) {
            boolean firstUser = isFirstUser();
            log.log("LoginUserAction started; firstUser=" + firstUser, true);
            AuthListener callback = createActivationCallback();

            String user = this.user.getValue();
            String password = this.password.getValue();
            // The first user starts activation with activate; any other user is added with
            // addAdditionalUser. Both use the same activation callback.
            if (firstUser) {
                api.activate(BaseIbKeyModel.isOnline(), user, password, callback);
            } else {
                api.addAdditionalUser(BaseIbKeyModel.isOnline(), user, password, callback);
            }
        }
    }


    /**
     * Base for the actions that can produce second-factor outcomes; it builds the api callback
     * that fills the login, device-list and prompt slots.
     */
    private abstract class StartActivationAction extends BaseIbKeyModel.IbKeyAction {

        StartActivationAction(String name, IbKeyClient api) {
            super(name, api);
        }


        /**
         * Each branch stores its result before notifying. Login results and errors go through
         * notifyResult, while device lists and prompts are posted to the main thread as runnables
         * named after the action.
         */
        AuthListener createActivationCallback() {
            return new AuthListener() {
                @Override
                public void onKeysLoaded(ArrayList<ChallengeInfo> secondFactors) {
                    log.log("activationStart.onNoSecondFactor()", true);
                    loginResult.set(new LoginResult(secondFactors));
                    notifyResult();                }

                // Several second-factor types are offered; the listener receives them as
                // AuthTokens and answers through chooseSecondFactor.
                @Override
                public void onKeyTypesLoaded(ArrayList<KeyEdition> secondFactorTypes) {
                    log.log("activationStart.onMultipleSecondFactors() secondFactorTypes=" + secondFactorTypes, true);
                    multipleSecondFactorsResult.set(new SecondFactorTypesResult(secondFactorTypes));
                    postToMainThread(new NamedRunnable(getName() + "_multiple") {
                        @Override
                        public void run() {
                            notifyMultipleSecondFactorsResult();
                        }
                    });
                }

                @Override
                public void onResult(boolean canBeAuthentication, String challenge, String bingoUrl) {
                    log.log("activationStart.onSecondFactorBingo() hasDynamicAuthenticator=" + canBeAuthentication + "; challenge=" + challenge + "; bingoUrl=" + bingoUrl, true);
                    // The image is downloaded on the callback's own thread before the post, so the
                    // prompt is delayed until the download ends or fails.
                    Bitmap bitmap = loadBingoImage(bingoUrl);
                    secondFactorResult.set(new SecondFactorPrompt(KeyEdition.BINGO, challenge, bitmap));
                    postNotify("_bingo");
                }

                @Override
                public void onStatusChanged(boolean hasDynamicAuthenticator) {
                    log.log("activationStart.onSecondFactorIBTK() hasDynamicAuthenticator=" + hasDynamicAuthenticator, true);
                    secondFactorResult.set(new SecondFactorPrompt(KeyEdition.IBTK));
                    postNotify("_ibtk");
                }

                @Override
                public void onBusyChanged(boolean hasDynamicAuthenticator) {
                    log.log("activationStart.onSecondFactorSWTK() hasDynamicAuthenticator=" + hasDynamicAuthenticator, true);
                    secondFactorResult.set(new SecondFactorPrompt(KeyEdition.SWTK));
                    postNotify("_swtk");
                }

                // Unlike the fixed-type branches, this one stores the KeyEdition and the challenge
                // the api supplies.
                @Override
                public void onKeyTypeResult(boolean hasDynamicAuthenticator, String challenge, KeyEdition version) {
                    log.log("activationStart.onSecondFactorSWCR() hasDynamicAuthenticator=" + hasDynamicAuthenticator + "; challenge=" + challenge + "; secondFactorType=" + version, true);
                    secondFactorResult.set(new SecondFactorPrompt(version, challenge));
                    postNotify("_swcr");
                }

                @Override
                public void onCancelled(boolean hasDynamicAuthenticator) {
                    log.log("activationStart.onSecondFactorSMS() hasDynamicAuthenticator=" + hasDynamicAuthenticator, true);
                    secondFactorResult.set(new SecondFactorPrompt(KeyEdition.SMS));
                    postNotify("_sms");
                }

                // Errors go into loginResult, so they reach the listener through onActionResult
                // like a normal sign-in result.
                @Override
                public void onError(ErrorCode error) {
                    log.warn("activationStart fail: " + error);
                    loginResult.set(new LoginResult(error));
                    notifyResult();
                }

                // The runnable name is the action name plus the suffix, for example
                // "LoginUserAction_bingo".
                private void postNotify(final String suffix) {
                    postToMainThread(new NamedRunnable(getName() + suffix) {
                        @Override
                        public void run() {
                            notifySecondFactorResult();
                        }
                    });
                }
            };
        }

        /**
         * Downloads and decodes the image synchronously. Any exception from connecting, reading or
         * decoding is logged, and the method returns null.
         */
        private Bitmap loadBingoImage(String bingoImageUri) {
            try {
                log.debug("loadBitmap() address=" + bingoImageUri);

                HttpURLConnection urlConnection = (HttpURLConnection) new URL(bingoImageUri).openConnection();
                try {
                    // Asks servers and caches along the way not to return a stored copy, so each
                    // challenge gets a fresh image.
                    urlConnection.setRequestProperty("Cache-Control", "no-cache");

                    // The connect timeout is 10000 ms, which is ten seconds.
                    urlConnection.setConnectTimeout(10000);


                    int responseCode = urlConnection.getResponseCode();
                    log.warn(" ResponseCode=" + responseCode);

                    // A 404 and any other code that is not 200 both end in an IOException that the
                    // outer catch logs.
                    if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        throw new IOException("HTTP_NOT_FOUND for: " + bingoImageUri);
                    }

                    String contentType;
                    int contentLength;
                    int totalBytesRead = 0;
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream in = urlConnection.getInputStream();
                        try {
                            // The header dump and the byte count are logged only when extended
                            // logging is turned on.
                            boolean isExtendedLog = AppPreferences.INSTANCE.isExtendedLog();
                            if (isExtendedLog) {
                                Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
                                Set<Map.Entry<String, List<String>>> headers = headerFields.entrySet();
                                for (Map.Entry<String, List<String>> header : headers) {
                                    String headerName = header.getKey();
                                    log.log(" header[" + headerName + "]=" + header.getValue());
                                }
                            }

                            contentType = urlConnection.getContentType();
                            contentLength = urlConnection.getContentLength();
                            log.debug(" ContentType=" + contentType + "; ContentLength=" + contentLength);

                            ByteArrayOutputStream out = new ByteArrayOutputStream();

                            // Reads in chunks of up to 1024 bytes until end of stream; for
                            // example, 2500 bytes might arrive as 1024, 1024 and 452, which makes
                            // totalBytesRead 2500.
                            int bufferSize = 1024;
                            byte[] buffer = new byte[bufferSize];

                            int len = 0;
                            while ((len = in.read(buffer, 0, bufferSize)) != -1) {
                                if (len > 0) {
                                    totalBytesRead += len;
                                    out.write(buffer, 0, len);
                                }
                            }

                            if (isExtendedLog) {
                                log.log("Image totalBytesRead=" + totalBytesRead);
                            }

                            // An empty body throws so that the caller gets null rather than an
                            // empty image; the message includes the length the header reported.
                            if (totalBytesRead > 0) {
                                byte[] imageData = out.toByteArray();
                                Bitmap imageBitmap = BitmapFactory.decodeByteArray(imageData, 0, totalBytesRead);
                                log.log("bingo image loaded=" + imageBitmap + "; width=" + imageBitmap.getWidth() + "; height=" + imageBitmap.getHeight());

                                return imageBitmap;
                            } else {
                                throw new IOException("Empty content (len=" + contentLength + ") for " + bingoImageUri);
                            }
                        } finally {
                            // The stream is closed before the connection is disconnected, whether
                            // the read succeeded or threw.
                            in.close();
                        }
                    } else {
                        throw new IOException("HTTP response code: " + responseCode + " for " + bingoImageUri);
                    }
                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                // After logging, execution falls through to return null, so a BINGO prompt is
                // still posted, only without an image.
                log.log("load image error: " + e, e);
            }
            return null;
        }
    }
}
