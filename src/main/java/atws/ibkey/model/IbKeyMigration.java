/*
 * Coordinates two checks kept in static flags: a handshake with a standalone IbKey app through
 * view intents carrying an "action" extra, and a recovery eligibility check. sendIntentToIbKey
 * starts the other app and blocks the caller on migrationLock for up to a timeout, while
 * onMigrateResponse and onMigrateResponseData record a reply and notifyAll to wake it. The
 * migration order is migrateIbKeyIfNeeded sending CHECK_IF_MIGRATION_POSSIBLE,
 * checkMigratePossible reading that reply, startMigrate sending CAN_I_IMPORT_DATA and passing the
 * returned user name and account id to IbKeyClient.migrate, and notifyMigrateIbKeySuccess sending
 * IMPORT_COMPLETED. checkRecoveryIfNeeded runs checkRecoveryEligibility on a worker thread and
 * waits at most three seconds, and a later answer still updates the flags that
 * isRecoveryEligibleFor reads.
 */
package atws.ibkey.model;

import AlvoVik.AccountDataCallback;
import AlvoVik.AccountRequest;
import AlvoVik.DebitCard;
import AlvoVik.DebitCardMerchant;
import AlvoVik.ErrorCode;
import AlvoVik.IbKeyClient;
import AlvoVik.ToggleListener;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import app.LogUtils;
import app.ThrottledLogger;

import atws.ibkey.IbKeyReportingBroadcastReceiver;
import atws.shared.app.ClientEnvironment;
import atws.shared.app2.ComponentLocator;
import atws.shared.persistent.AppPreferences;

import pricing.TradingControl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Support for migrating from a standalone IbKey app and for IbKey recovery checks.
 */
public class IbKeyMigration {

    /**
     * Per-request handshake state: sendIntentToIbKey clears the first two flags at the start of
     * every request, so only a reply to the current request counts.
     */
    private static boolean migrateRequestSent = false;
    private static boolean migrateResponseReceived = false;
    private static boolean migrationPossible = false;

    /**
     * Filled by onMigrateResponseData and consumed by startMigrate; a successful migrate clears
     * the user name but leaves the account id.
     */
    private static String migrateUsername = null;
    private static String migrateAccountId;

    /**
     * recoveryChecked becomes true from either RecoveryCheckThread callback or
     * markRecoveryChecked, and together with recoveryPossible decides recovery eligibility.
     */
    private static boolean recoveryChecked = false;
    private static boolean recoveryPossible = false;
    private static boolean recoveryFromStandalone = false;

    private static PackageManager getAppPackageManager() {
        return ComponentLocator.getAppSettings().getApplication().getPackageManager();
    }

    public static boolean isRecoveryFromStandalone() {
        return recoveryFromStandalone;
    }

    // Asks the standalone IbKey whether migration is possible; done at most twice.
    public static void migrateIbKeyIfNeeded(Context ibCtx, long responseTimeout) {
        boolean migrateFailed = AppPreferences.instance.isIbKeyMigrateFailed();
        String msg = "migrateIbKeyIfNeeded() migrateFailed=" + migrateFailed;
        // Skip reasons are checked in order: activated key, the persisted failure preference, then
        // a request already sent or answered in this process.
        if (BaseIbKeyModel.needsReportFresh()) {
            msg += "; ibKeyActivated";
        } else if (migrateFailed || migrateRequestSent || migrateResponseReceived) {
            msg += "; s_migrateRequestSent=" + migrateRequestSent + "; s_migrateResponseReceived=" + migrateResponseReceived;
        } else {
            log.logInfoFlag(msg, true);
            final int migrateCheckCounter = AppPreferences.instance.getIbKeyMigrateCheckCounter();
            msg += "; counter=" + migrateCheckCounter;
            // The counter is persisted and incremented after the request returns, so values 0 and
            // 1 allow a request and at most two checks are made across runs.
            if (migrateCheckCounter < 2) {
                requestMigratePossible(ibCtx, responseTimeout);
                AppPreferences.instance.setIbKeyMigrateCheckCounter(migrateCheckCounter + 1);
                // Returning here skips the final log, so the message with the counter is never
                // written on this path.
                return;
            } else {
                msg += "; ignored - max MigrateCheckCounter reached";
            }
        }

        log.logInfoFlag(msg, true);
    }


    // sending CHECK_IF_MIGRATION_POSSIBLE
    private static void requestMigratePossible(Context ibCtx, long responseTimeout) {
        log.logInfoFlag("requestMigratePossible()...", true);
        sendIntentToIbKey(ibCtx, "CHECK_IF_MIGRATION_POSSIBLE", responseTimeout);
    }

    // CAN_I_IMPORT_DATA
    private static boolean requestMigrateData(Context ibCtx) {
        log.logInfoFlag("requestMigrateData()...", true);
        // Waits up to 25000 ms for onMigrateResponseData.
        sendIntentToIbKey(ibCtx, "CAN_I_IMPORT_DATA", 25000);
        // Both flags must hold after the wait; in the simulated no-app path
        // migrateResponseReceived is true but migrateRequestSent stays false, so this returns
        // false.
        boolean migrateSucceeded = migrateRequestSent && migrateResponseReceived;
        return migrateSucceeded;
    }

    private static boolean isVerboseLogging() {
        return ClientEnvironment.isReady() || (AppPreferences.instance.isDebug() && AppPreferences.instance.isExtendedLog());
    }

    // Sends the action to the standalone IbKey and waits up to timeout for its response.
    private static void sendIntentToIbKey(Context ibCtx, String action, long timeout) {
        // Clearing first stops a reply from an earlier request from being taken as the answer to
        // this one.
        migrateRequestSent = false;
        migrateResponseReceived = false;
        try {
            Intent intent = getAvailableSdsaMigrateIntent(action);
            // A debug preference builds the intent even though no activity resolves it.
            if (intent == null && AppPreferences.instance.isIbKeySimulateLegacyIbkeyPresent()) {
                intent = buildSdsaMigrateIntent("ibtwsdsamigrate", action);
                log.logInfoFlag("simulated presence of prepared IbKey", true);
            }

            if (intent == null) {
                log.logInfoFlag("no sdsa migrate intent found - prepared IbKey is not installed.", true);
                // Debug preferences can report migration as possible without contacting any app,
                // or throw to exercise the SecurityException path.
                if (AppPreferences.instance.isIbKeySimulateMigrationPossible()) {
                    if (AppPreferences.instance.isIbKeySimulateMigrationFail()) {
                        throw new SecurityException("Simulate MigrationFail");
                    }
                    migrateResponseReceived = true;
                    migrationPossible = true;
                    log.logDebug(" BUT migration set to possible for testing.");
                }
            } else {
                intent.putExtra("version", 1);
                intent.putExtra("source", "IBTWS");
                StringBuilder extrasStr = new StringBuilder("sending Intent to IbKey, extras:");
                Bundle mExtras = intent.getExtras();
                for (String ex : mExtras.keySet()) {
                    extrasStr.append(" [").append(ex).append("]=").append(mExtras.get(ex));
                }
                log.logInfoFlag(extrasStr.toString(), true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Set before the simulated failure and startActivity; the SecurityException
                // handler clears it again.
                migrateRequestSent = true;

                if (AppPreferences.instance.isIbKeySimulateMigrationFail()) {
                    throw new SecurityException("Simulate MigrationFail");
                }

                try {
                    // An ActivityNotFoundException is only logged, and the wait below still runs,
                    // so the caller waits the full timeout unless a reply arrives.
                    ibCtx.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    log.logInfoFlag("sendIntentToIbKey. " + e, true);
                }

                synchronized (migrationLock) {
                    try {
                        // Returns on notifyAll from a response method or after timeout ms (a
                        // timeout of 0 waits until notified); interruption is swallowed and the
                        // flags are read as they stand.
                        migrationLock.wait(timeout);
                        log.logInfoFlag("sendIntentToIbKey. after wait. migrateResponseReceived=" + migrateResponseReceived, true);
                    } catch (InterruptedException e) {
                    }
                }
            }
        } catch (SecurityException ex) {
            log.logError("Error: got SecurityException while querying standalone IbKey: " + ex, ex);
            // checkSelfPermission exists only from API 23, so the permission status is logged only
            // there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int permissionStatus = ibCtx.checkSelfPermission("com.interactivebrokers.sdsa.migration");
                String permissionStatusStr = permissionStatus == PackageManager.PERMISSION_GRANTED ? "GRANTED" : permissionStatus == PackageManager.PERMISSION_DENIED ? "DENIED" : "unknown";
                log.logSevere("permission com.interactivebrokers.sdsa.migration " + permissionStatusStr);
            }
            // A SecurityException always makes the request count as unsent, so requestMigrateData
            // returns false.
            migrateRequestSent = false;
        }
    }

    /**
     * Used only as a monitor for wait and notifyAll; its boolean value is never read or changed.
     */
    private static final AtomicBoolean migrationLock = new AtomicBoolean(false);

    /*
     * Stores the CHECK_IF_MIGRATION_POSSIBLE response and wakes the waiting request.
     */
    static void onMigrateResponse(boolean hasPreviousIbKey) {
        // The flags are written before notifyAll so the woken request sees the answer when it
        // checks them.
        migrateResponseReceived = true;
        migrationPossible = hasPreviousIbKey;
        synchronized (migrationLock) {
            migrationLock.notifyAll();
        }
    }

    /*
     * Stores the CAN_I_IMPORT_DATA response and wakes the waiting request.
     */
    static void onMigrateResponseData(String userName, String accountId) {
        migrateResponseReceived = true;
        migrateUsername = userName;
        migrateAccountId = accountId;
        synchronized (migrationLock) {
            migrationLock.notifyAll();
        }
    }

    /*
     * Called to notify IbKey about the successful migration
     */
    static void notifyMigrateIbKeySuccess(Context ibCtx) {
        log.logInfoFlag("notifyMigrateIbKeySuccess()", true);
        try {
            // The completion message goes out only when an activity resolves the intent; any
            // exception is logged and not thrown to the caller.
            Intent startIntent = getAvailableSdsaMigrateIntent("IMPORT_COMPLETED");
            if (startIntent != null) {
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ibCtx.startActivity(startIntent);
            }
        } catch (Exception ex) {
            log.logError("notifyMigrateIbKeySuccess error: " + ex, ex);
        }
    }

    private static Intent getAvailableSdsaMigrateIntent(String action) {
        boolean verbose = isVerboseLogging();
        // This value only appears in the verbose log.
        boolean white_labeled = TradingControl.isReleaseBuild();

        Intent intent = buildSdsaMigrateIntent("ibtwsdsamigrate", action);

        // An empty result list means nothing handles the scheme, and null tells callers the
        // standalone app is absent.
        final List<ResolveInfo> resolvedActivities = getAppPackageManager().queryIntentActivities(
                intent, 0);

        if (verbose) {
            log.logDebug(String.format("getAvailableSdsaMigrateIntent(whiteLabeled= %s, intent='%s')=%s", white_labeled, intent, resolvedActivities));
        }

        return resolvedActivities.isEmpty() ? null : intent;
    }

    private static Intent buildSdsaMigrateIntent(String previousIbKeyScheme, String action) {
        // Builds an ACTION_VIEW intent for "<scheme>://TWS/" with the requested step in the
        // "action" extra.
        Uri myUri = Uri.parse(previousIbKeyScheme + "://TWS/");
        Intent intent = new Intent(Intent.ACTION_VIEW, myUri);
        intent.putExtra("action", action);
        return intent;
    }

    /**
     * Returns true only when the key is not activated, no persisted failure exists and a reply
     * said migration is possible; otherwise it logs the first reason that applied.
     */
    public static boolean checkMigratePossible() {
        String msg = "";
        boolean possible = false;
        if (BaseIbKeyModel.needsReportFresh()) {
            msg += "ibKey already Activated";
        } else if (AppPreferences.instance.isIbKeyMigrateFailed()) {
            msg += "migrateFailed";
        } else if (migrateResponseReceived && migrationPossible) {
            possible = true;
        } else {
            msg += "migrateResponseReceived=" + migrateResponseReceived + "; migrationPossible=" + migrationPossible;
        }
        if (!possible) {
            log.logInfoFlag("checkMigratePossible - " + msg, true);
        }
        return possible;
    }

    /**
     * Blocks the caller for up to 25 seconds in requestMigrateData; if no data reply arrives, the
     * callback gets SERVER_ERROR and migrate is never called.
     */
    static void startMigrate(final Application application, final IbKeyClient client, final String senderKey, final AccountDataCallback callback) {
        log.logInfoFlag("startMigrate()", true);
        if (requestMigrateData(application)) { // CAN_I_IMPORT_DATA
            log.logInfoFlag("migrateFromStandalone()...", true);
            client.migrate(BaseIbKeyModel.isOnline(), migrateUsername, migrateAccountId, senderKey,
                    new AccountDataCallback() {
                        @Override
                        public void onAccountData(boolean hasAssociatedDebitCard,
                                                  ArrayList<DebitCard> debitCards,
                                                  ArrayList<DebitCardMerchant> merchants,
                                                  boolean multiIBKey,
                                                  boolean identityConsistent,
                                                  AccountRequest[] accountsList) {
                            log.logInfoFlag("migrateFromStandalone.success() hasAssociatedDebitCard=" + hasAssociatedDebitCard, true);
                            // The caller's callback runs before the reporting broadcast and
                            // reportNow, and the user name is cleared last.
                            callback.onAccountData(hasAssociatedDebitCard, debitCards, merchants, multiIBKey, identityConsistent, accountsList);
                            IbKeyReportingBroadcastReceiver.sendReportingBroadcast(ComponentLocator.getAppSettings().getApplication());
                            BaseIbKeyModel.reportNow(senderKey, log);
                            migrateUsername = null;
                        }


                        @Override
                        public void onError(ErrorCode errorCode) {
                            log.logSevere("migrateFromStandalone fail: " + errorCode);
                            // Activation data is reset before the error reaches the caller's
                            // callback.
                            client.resetActivationData(true);
                            callback.onError(errorCode);
                        }

                    });

        } else {
            callback.onError(ErrorCode.SERVER_ERROR);
        }
    }


    /**
     * Marks recovery as checked and not possible, so checkRecoveryIfNeeded starts no check and
     * eligibility stays false until resetMigrationState.
     */
    public static void markRecoveryChecked() {
        recoveryChecked = true;
        recoveryPossible = false;
    }

    /**
     * A possible migration takes precedence, then an activated key, then an earlier check; only if
     * all three fail does a new eligibility check start.
     */
    public static void checkRecoveryIfNeeded() {
        if (isVerboseLogging()) {
            log.logDebug("checkRecoveryIfNeeded()");
        }
        String msg;
        if (checkMigratePossible()) {
            msg = "MigratePossible";
        } else if (BaseIbKeyModel.needsReportFresh()) {
            msg = "ibKeyActivated";
        } else if (recoveryChecked) {
            msg = "recoveryChecked";
        } else {
            // A fresh lock per call is shared with the worker thread, whose callback notifies it;
            // after at most 3000 ms the message depends on recoveryChecked, and the thread keeps
            // running if still busy.
            Object doneLock = new Object();
            new RecoveryCheckThread(doneLock).start();
            synchronized (doneLock) {
                try {
                    doneLock.wait(3000);
                } catch (InterruptedException e) {
                    // ignore
                }
                if (recoveryChecked) {
                    msg = "checkRecoveryEligibility done quickly";
                } else {
                    msg = "checkRecoveryEligibility takes too much time - ignoring results for now";
                }
            }

        }
        log.logInfoFlag("checkRecoveryIfNeeded - " + msg, true);
    }


    /**
     * Whether the menu offers migrating the standalone IB Key app's key to this app.
     */
    public static boolean isMigrationAvailable() {
        return checkMigratePossible();
    }

    /**
     * Whether the menu offers recovery; activated tells whether IB Key here is activated already.
     */
    public static boolean isRecoveryAvailable(boolean activated) {
        // Passes activated straight through as the needsReport argument.
        return isRecoveryEligibleFor(activated);
    }

    /**
     * @return true if recovery was checked and found possible and IbKey is not activated
     */
    public static boolean isRecoveryEligible() {
        return isRecoveryEligibleFor(BaseIbKeyModel.needsReportFresh());
    }

    /**
     * Example: needsReport false, checked true and possible true gives true; needsReport true
     * gives false whatever the check found.
     */
    public static boolean isRecoveryEligibleFor(boolean needsReport) {
        return !needsReport && recoveryChecked && recoveryPossible;
    }

    /*
     * Marks the UUID as changed if the activated IbKey reports an expired UUID
     */
    public static void detectUuidChange() {
        // Once the UUID-changed preference is set, no further check is made.
        if (AppPreferences.instance.isUuidChanged()) {
            // UUID change already detected
        } else {
            IbKeyPlatformAccessor creator = new IbKeyPlatformAccessor(ComponentLocator.getAppSettings().getApplication());
            boolean testing = BaseIbKeyModel.isOnline();
            // Only an activated app is queried; a reported change sets the UUID-changed preference
            // and clears the recovery-declined preference.
            if (IbKeyClient.isAppActivatedLite2(testing, creator)) {
                IbKeyClient activeClient = BaseIbKeyModel.createApi(creator);
                if (activeClient.hasUuidChanged(testing)) {
                    LogUtils.logValue("detected UUID change", true);
                    AppPreferences.instance.setUuidChanged(true);
                    AppPreferences.instance.setIbKeyUuidRecoveryDeclined(false);
                }//else no news
            }
        }
    }

    /**
     * Reads the same preference that detectUuidChange sets.
     */
    public static boolean isIbKeyOptedOut() {
        return AppPreferences.instance.isUuidChanged();
    }


    private static class RecoveryCheckThread extends Thread {

        private final Object lock;


        RecoveryCheckThread(Object lock) {
            super("recovery check");
            this.lock = lock;
        }

        @Override
        public void run() {
            // A debug preference adds a 10-second delay so the 3-second timeout in
            // checkRecoveryIfNeeded can be tested.
            if (AppPreferences.instance.isIbKeySimulateSlowRecoveryCheck()) {
                try {
                    log.logDebug("simulating SlowRecoveryCheck");
                    TimeUnit.SECONDS.sleep(10);
                } catch (InterruptedException e) {
                }
            }

            IbKeyClient api = BaseIbKeyModel.createDefaultApi();
            if (isVerboseLogging()) {
                log.logDebug("checkRecoveryIfNeeded - checkRecoveryEligibility ...");
            }
            // Both callbacks set all three recovery flags under the shared lock and then notify
            // the waiting caller; an error counts as checked but not possible, so no new check
            // starts until resetMigrationState.
            api.checkRecoveryEligibility(BaseIbKeyModel.isOnline(), new ToggleListener() {
                @Override
                public void onToggle(boolean eligible, boolean fromStandalone) {
                    log.logInfoFlag("***checkRecoveryEligibility.success() eligibility=" + eligible + ", from Standalone=" + fromStandalone, true);
                    synchronized (lock) {
                        recoveryChecked = true;
                        recoveryPossible = eligible;
                        recoveryFromStandalone = fromStandalone;
                        lock.notify();
                    }
                }

                @Override
                public void onError(ErrorCode errorCode) {
                    log.logInfoFlag("***checkRecoveryEligibility.fail. (" + errorCode.getCode() + ") " + errorCode.getDescription(), true);
                    synchronized (lock) {
                        recoveryChecked = true;
                        recoveryPossible = false;
                        recoveryFromStandalone = false;
                        lock.notify();
                    }
                }
            });
            // If the eligibility callback has not run by this point, the logged values are the
            // ones held before it.
            log.logInfoFlag("checkRecoveryIfNeeded - DONE; s_recoveryPossible=" + recoveryPossible + "; s_fromStandalone=" + recoveryFromStandalone, true);
        }
    }


    /**
     * Clears handshake and recovery flags but leaves migrateAccountId, recoveryFromStandalone and
     * all persisted preferences as they are.
     */
    public static void resetMigrationState() {
        migrateRequestSent = false;
        migrateResponseReceived = false;
        migrationPossible = false;
        migrateUsername = null;
        recoveryChecked = false;
        recoveryPossible = false;
    }


    private static final ThrottledLogger log = new ThrottledLogger("KeyRMM");

    public static boolean enabled = true;

}
