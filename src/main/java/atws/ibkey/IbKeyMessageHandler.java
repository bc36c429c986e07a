/*
 * Routes IB Key push traffic: it registers the device for push until unregisterFromPush re-arms
 * it, clears that registration, and turns incoming seamless-login, card-preauthorization,
 * customer-verification and generic messages into Android notifications or a directly started
 * challenge screen. A static AtomicBoolean shared by registerForPushIfNeeded and
 * unregisterFromPush decides whether the next registration call really registers. Registration ids
 * are read and written through a new IbKeyPlatformAccessor each time, so every call works on the
 * same preference storage. Seamless messages choose between startChallengeActivity and
 * sendChallengeNotification from platform state and TradingControl's last challenge time; the
 * other processors pull fields out of JSON and pass them to the matching send method.
 */
package atws.ibkey;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import app.LogUtils;

import atws.ibkey.model.BaseIbKeyModel;
import atws.ibkey.model.IbKeyPlatformAccessor;
import atws.push.PushRegistrationManager;
import atws.shared.AppResources.StringRes;
import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.raltara.RaltaRaManager;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;
import atws.shared.util.AppLog;
import atws.shared.util.NotificationUtil;

import pricing.TradingControl;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class IbKeyMessageHandler {

    /**
     * True means the next registerForPushIfNeeded call registers; getAndSet(false) lets exactly
     * one caller through even when calls race, and unregisterFromPush sets it back to true.
     */
    private static AtomicBoolean pushRegistrationPending = new AtomicBoolean(true);

    /**
     * 5000 ms; a seamless push arriving less than this long after the last recorded challenge is
     * dropped.
     */
    private static final long doubleChallengeWindowMs = TimeUnit.SECONDS.toMillis(5L);

    public static void registerForPushIfNeeded() {
        // register only on the first call
        if (pushRegistrationPending.getAndSet(false)) {
            if (AppPreferences.instance.isRaltaRaDebugInNotificationBar())
                NotificationUtil.notifyDebug("registerForPushIfNeeded", "registerForPushIfNeeded", "registerForPushIfNeeded...");
            // A newly built accessor starts active, so the preference writes in onRegistered are
            // not refused.
            final IbKeyPlatformAccessor accessor = new IbKeyPlatformAccessor(ComponentLocator.getAppHost().getApplication());

            PushRegistrationManager manager = new PushRegistrationManager();
            PushRegistrationManager.RegistrationCallback callback = new PushRegistrationManager.RegistrationCallback() {
                @Override
                public String getSenderId() {
                    return "YOUR_GCM_SENDER_ID";
                }

                @Override
                public String getClientId() {
                    // getClientId and getClientSecret read back what onRegistered stores, so
                    // before the first successful registration both return null.
                    return accessor.getPref("GcmSenderId");
                }

                @Override
                public String getClientSecret() {
                    return accessor.getPref("GcmRegistrationId");
                }

                @Override
                public void onRegistered(PushRegistrationManager.RegistrationResult result) {
                    boolean isNewlyRegistered = result.isNewRegistration();
                    String registrationId = result.getEndpoint();
                    // The endpoint is compared with the stored id so that a changed endpoint is
                    // saved even when the manager reports an existing registration.
                    String storedRegistrationId = getClientSecret();

                    if (AppPreferences.instance.isRaltaRaDebugInNotificationBar())
                        NotificationUtil.notifyDebug("registerForPushIfNeeded", "register OK. new=" + isNewlyRegistered, "id=" + registrationId);

                    if (BaseIbKeyModel.isOnline())
                        LogUtils.log(String.format("IbKeyPushManager.registerForPushIfNeeded.onOk() isNewlyRegistered=%s; registrationId=%s, stored registrationId=%s", isNewlyRegistered, registrationId, storedRegistrationId), true);

                    // Example: stored id "a", endpoint "b", isNewRegistration false; the ids
                    // differ, so the sender id literal and "b" are both written.
                    if (isNewlyRegistered || !LogUtils.equalsIgnoreEmpty(registrationId, storedRegistrationId)) {
                        accessor.matchesPref("GcmSenderId", "YOUR_GCM_SENDER_ID");
                        accessor.matchesPref("GcmRegistrationId", registrationId);
                    }
                }

                @Override
                public void onRegistrationError(String reason) {
                    // The error is only logged; the pending flag stays false, so no new attempt is
                    // made until unregisterFromPush resets it.
                    LogUtils.log("IbKeyPushManager.registerForGcmService.error() " + reason);
                }
            };

            manager.register(callback);
        }
    }

    public static void unregisterFromPush() {
        // Re-arms registration so the next registerForPushIfNeeded call registers again; the
        // previous value is not used.
        pushRegistrationPending.getAndSet(true);
        final RaltaRaManager pushManager = BaseClient.instance().getRaltaRaManager();
        // onAuthFailed is called only when the manager has initial token data loaded.
        if (pushManager.loadInitialTokenData() != null) pushManager.onAuthFailed();
        final IbKeyPlatformAccessor accessor = new IbKeyPlatformAccessor(ComponentLocator.getAppHost().getApplication());
        // Writes null under the registration id key through a fresh, therefore active, accessor.
        accessor.matchesPref("GcmRegistrationId", null);
    }

    public static void processSeamlessMessage(String authUrl) {
        AppLog.logInfo("processIbKeySeamlessMessage() authUrl=" + authUrl);
        // Nothing is shown unless BaseIbKeyModel.needsReportFresh() is true; otherwise the push is
        // logged as an error and dropped.
        if (BaseIbKeyModel.needsReportFresh()) {
            BaseTwsPlatform twsPlatform = BaseTwsPlatform.getCurrent();
            // An offline-capable platform that is not currently enabled gets the challenge screen
            // at once; a null platform or any other state gets a notification instead.
            if (twsPlatform != null && twsPlatform.isOfflineCapable() && !BaseTwsPlatform.isCurrentEnabled()) {
                // check if this is second SDSA push arrived within seamless time out
                final TradingControl tc = TradingControl.getInstance();
                final String lastSdsaChallenge = tc.getLastChallenge();
                // With no recorded challenge the duplicate check is skipped and the screen always
                // opens.
                if (LogUtils.isNotEmpty(lastSdsaChallenge)) {
                    long lastSdsaChallengeTime = tc.getLastChallengeTime();
                    long passed = System.currentTimeMillis() - lastSdsaChallengeTime;
                    LogUtils.debug("processIbKeySeamlessMessage() lastSdsaChallenge=" + lastSdsaChallenge + "; passed=" + passed);
                    // Example: last challenge at 10000 ms, now 13000 ms, passed 3000 < 5000, so
                    // the method returns with neither screen nor notification; at 16000 ms passed
                    // is 6000 and the screen opens.
                    if (passed < doubleChallengeWindowMs) {
                        LogUtils.debug(" DOUBLE_CHALLENGE passed=" + passed + "; ignoring seamless");
                        return;
                    }
                }
                startChallengeActivity(authUrl);
            } else
                sendChallengeNotification(authUrl);
        } else {
            AppLog.logError("Seamless Push arrived but DSA (IB Key) is not activated. This Push is ignored.", null);
        }
    }

    public static void processPreauthMessage(JSONObject jsonObject) {
        AppLog.logInfo("processIbKeyPreauth() jsonObject=" + jsonObject);
        try {
            // Any missing key makes getString throw JSONException; the catch logs it and no
            // notification is posted.
            String amount = jsonObject.getString("debitcard.AMOUNT");
            String currency = jsonObject.getString("debitcard.CURRENCY");
            String merchant = jsonObject.getString("debitcard.MERCHANT_NAME");
            String prn = jsonObject.getString("debitcard.PRN");
            String timeSent = jsonObject.getString("debitcard.TIME_SENT");
            AppLog.logInfo("amount=" + amount + "; currency=" + currency + "; merchant=" + merchant + "; prn=" + prn + "; timeSent=" + timeSent);
            sendDebitCardNotification(merchant, currency, amount, prn, timeSent);
        } catch (Exception e) {
            AppLog.logError("error in processIbKeyPreauth : " + e, e);
        }
    }


    public static void processCustomerVerificationMessage(JSONObject jsonObject) {
        AppLog.logInfo("processIbKeyCustomerVerification() jsonObject=" + jsonObject);
        try {
            // As with the preauth message, one missing field aborts the whole notification.
            final String timestampForHash = jsonObject.getString("custVerify.timestampForHash");
            final String userId = jsonObject.getString("custVerify.user_id");
            final String custVerifyCode = jsonObject.getString("custVerify.custVerifyCode");
            AppLog.logInfo( " custVerifyCode=" + custVerifyCode + " timestampForHash=" + timestampForHash + " userId=" + userId);
            sendCustomerVerificationNotification(timestampForHash, userId, custVerifyCode);
        } catch (Exception e) {
            AppLog.logError("error in processIbKeyCustomerVerification : " + e, e);
        }
    }

    public static void processGeneralMessage(JSONObject jsonObject, String pushDataJsonId ) {
        AppLog.logInfo("processGeneralMessage() jsonObject=" + jsonObject);
        try {
            final Application app = ComponentLocator.getAppHost().getApplication();
            final String packageName = app.getApplicationContext().getPackageName();
            // The app's own launch intent, so tapping the notification just opens the app.
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(packageName);
            final String message = jsonObject.getString("genericmessage.generic_message");
            // Uses the same id string as customer verification notifications, with the caller's
            // pushDataJsonId as the second identifier and the message as both title and text.
            NotificationUtil.notifyWithDefaultIcon(app, intent, "IbKeyCustomerVerificationNotificationId", pushDataJsonId, message, message, "processGeneralMessage");
        } catch (JSONException e) {
            AppLog.logError("error in processGeneralMessage : " + e, e);
        }
    }




    public static void sendCustomerVerificationNotification(String timestampForHash, String userId, String custCode) {
        Application app = ComponentLocator.getAppHost().getApplication();
        Class activityClass = ComponentLocator.getScreenRouter().getIbKeyCustomerVerificationClass();

        Bundle bundle = new Bundle();
        bundle.putString("custVerifyCode", custCode);
        bundle.putString("timestampForHash", timestampForHash);
        bundle.putString("userId", userId);
        Intent intent = new Intent(app, activityClass);
        // All three values travel in one Bundle under a single extra key, which the verification
        // screen must read back as a Bundle.
        intent.putExtra("atws.customer_verification.params", bundle);

        // Current time in ms, so each call gets its own identifier unless two land in the same
        // millisecond.
        String pushDataJsonId = Long.toString(System.currentTimeMillis());
        // The verification code is inserted into the tap text so the user sees it in the
        // notification.
        String tapMessageToVerify = ResourceLookup.getFormattedString(StringRes.TAP_MESSAGE_TO_VERIFY, new Object[]{custCode});

        NotificationUtil.notifyWithDefaultIcon(app, intent, "IbKeyCustomerVerificationNotificationId", pushDataJsonId, ResourceLookup.getString(StringRes.VERIFICATION_RECEIVED), tapMessageToVerify, "sendIbKeyCustomerVerificationSystemNotify");
    }

    public static void sendDebitCardNotification(String merchant, String currency, String amount, String prn, String timeSent) {
        final Application app = ComponentLocator.getAppHost().getApplication();

        Intent intent = ComponentLocator.getScreenRouter().createCardPushIntent(app, amount, merchant, currency, prn);

        NotificationUtil.notifyWithDefaultIcon(app,
                intent,
                "IbKeyCardPreauthNotificationId",
                merchant + currency + amount + prn + timeSent,
                ResourceLookup.getString(StringRes.AUTHORIZE_TRANSACTION),
                ResourceLookup.getString(StringRes.AUTHORIZE_TRANSACTION_DETAILS),
                "sendIbKeyDebitCardSystemNotify" );
    }


    public static void sendChallengeNotification(String authUrl) {
        Application app = ComponentLocator.getAppHost().getApplication();
        Class activityClass = ComponentLocator.getScreenRouter().getIbKeyChallengeClass();
        Intent intent = new Intent(app, activityClass);
        intent.putExtra("atws.auth.seamless.auth_url", authUrl);
        // Records when the notification was posted, not when it is tapped.
        intent.putExtra("atws.auth.seamless.notification_time", System.currentTimeMillis());
        // The auth URL doubles as the identifier, so repeated pushes with the same URL share one.
        NotificationUtil.notifyWithDefaultIcon(app, intent, "IbKeyNotificationId", authUrl, ResourceLookup.getString(StringRes.LOGIN), ResourceLookup.getString(StringRes.TAP_MESSAGE_TO_COMPLETE_AUTHENTICATION), "sendIbKeyChallengeSystemNotify");
    }

    private static void startChallengeActivity(String authUrl) {
        try {
            // same extras as the intent built by sendChallengeNotification()
            final Application app = ComponentLocator.getAppHost().getApplication();
            Class activityClass = ComponentLocator.getScreenRouter().getIbKeyChallengeClass();
            Intent notificationIntent = new Intent(app, activityClass);
            notificationIntent.putExtra("atws.auth.seamless.auth_url", authUrl);
            notificationIntent.putExtra("atws.auth.seamless.notification_time", System.currentTimeMillis());
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // Application context, which has no task of its own.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            app.startActivity(notificationIntent);

        } catch (Exception e) {
            // A failure is only logged; no notification is posted in its place.
            AppLog.logError("Couldn't start IbKeyChallengeActivity " + e, e);
        }
    }

}
