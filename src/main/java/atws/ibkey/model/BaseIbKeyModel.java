/*
 * Base for the IB Key models. Each one builds a platform accessor and an IbKeyClient when it is
 * made, records itself as the latest instance, and runs its work on IbKeyAction threads whose
 * notifier is posted to the main thread. Device endpoint reports go through scheduleReport: a
 * model's report is stored as its single pending action and runs only when flush takes it, while
 * the static variants run at once. reportToServer sends a status report only when forced, when the
 * endpoint changed and is not the fake one, or when the client says recovery needs it.
 */
package atws.ibkey.model;

import AlvoVik.AccountDataCallback;
import AlvoVik.AccountRequest;
import AlvoVik.ApiLogger;
import AlvoVik.DebitCard;
import AlvoVik.DebitCardMerchant;
import AlvoVik.ServerEnvironment;
import AlvoVik.ErrorCode;
import AlvoVik.IbKeyClient;

import app.LogUtils;
import app.ThrottledLogger;

import app2.NamedRunnable;

import atws.ibkey.IbKeyErrorInfo;
import atws.ibkey.IbKeyErrorLookup;
import atws.ibkey.IbKeyReportingBroadcastReceiver;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.ClientEnvironment;
import atws.shared.app2.ComponentLocator;
import atws.shared.persistent.AppPreferences;
import atws.shared.util.ViewUtils;

import com.connection.util.AppLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import pricing.TradingControl;

/**
 * Base class for action related models.
 * Besides IB Key actions it also reports the device endpoint data to the server.
 */
public abstract class BaseIbKeyModel {

    /**
     * Started by isReady and checked by checkPendingRelease; checkToken compares incoming tokens
     * against its id.
     */
    private final TransactionId tag;

    /**
     * Read once at construction. flush deactivates it, and isUsable is simply the inverse of its
     * offline flag.
     */
    private final IbKeyPlatformAccessor config;

    private final IbKeyClient api;
    private final IbKeyModelManager host;
    /**
     * Built in the base constructor from getTagPrefix, so an override may only use static state;
     * subclass instance fields are not yet assigned at that point.
     */
    protected final ThrottledLogger log;

    /**
     * Holds at most one action. A later setPendingAction replaces an earlier one that has not run,
     * and flush clears it atomically so it runs at most once.
     */
    private AtomicReference<Runnable> pendingAction = new AtomicReference<>();
    private static Set<String> registeredIds = new HashSet<>(); // all registered model ids, used to detect duplicate registrations

    public interface StringResultListener {
        void onResult(String message);
    }

    /**
     * Outcome of one action: no value means success, otherwise it wraps the ErrorCode. Subclasses
     * build it with the no-argument constructor on success and with the error on failure.
     */
    public static class ActionResult {


        public IbKeyErrorInfo getValue() {
            return m_value;
        }

        private IbKeyErrorInfo m_value;

        public boolean hasValue() {
            return m_value != null;
        }

        public ActionResult() {
        }

        public ActionResult(ErrorCode error) {
            m_value = new IbKeyErrorInfo(error);
        }

        /**
         * A success prints as just "ActionResult"; a failure appends the error info text.
         */
        @Override public String toString() {
            return "ActionResult" + (hasValue() ? m_value.toString() : "");
        }
    }

    /**
     * Also used as the log prefix; it is called from the constructor before subclass fields are
     * set.
     */
    protected abstract String getTagPrefix();

    /**
     * Order matters: config must exist before createApi uses it. instance is assigned before the
     * subclass constructor body runs.
     */
    protected BaseIbKeyModel(IbKeyModelManager host, String componentType) {
        tag = new TransactionId(componentType);
        log = new ThrottledLogger(getTagPrefix() + " IBK:");
        config = new IbKeyPlatformAccessor(ComponentLocator.getAppSettings().getAppData());
        api = createApi(config);
        this.host = host;
        instance = this;
    }

    /**
     * Overwritten by every construction, whatever the subclass.
     */
    private static volatile BaseIbKeyModel instance;

    /** The model made last (the authenticator's current flow); null before the first. */
    public static BaseIbKeyModel getInstance() {
        return instance;
    }

    protected void setPendingAction(Runnable pendingAction) {
        this.pendingAction.set(pendingAction);
    }

    public IbKeyPlatformAccessor getConfig() {
        return config;
    }

    public IbKeyClient getApi() {
        return api;
    }

    public IbKeyModelManager getHost() {
        return host;
    }

    /**
     * Whether IB Key debug logging is on (the app's debug mode).
     */
    public static boolean isDebugLogging() {
        return IbKeyModelManager.isEnabled();
    }

    /**
     * True when either LogUtils is recording or the client environment is ready; passed as the
     * online flag to every client call here.
     */
    public static boolean isOnline() {
        return LogUtils.isRecording() || ClientEnvironment.isReady();
    }

    /**
     * Starts the transaction tag and returns its result; the start methods of the subclasses call
     * it and ignore that value.
     */
    public boolean isReady() {
        return tag.start();
    }

    public boolean isUsable() {return !config.isOffline();}

    /**
     * Inverse of needsReportFresh's check, but made with this model's own accessor instead of a
     * fresh one.
     */
    public boolean isFirstUser() {
        return !IbKeyClient.isAppActivatedLite2(isOnline(), getConfig());
    }

    public IbKeyErrorLookup getSettings() {
        return getHost().getAppContext();
    }

    protected TransactionId getTag() {
        return tag;
    }

    /**
     * Runs the pending action on the calling thread, if there is one. The config is then
     * deactivated even when nothing was pending.
     */
    public void flush() {
        Runnable pendingAction = this.pendingAction.getAndSet(null);
        if (pendingAction != null) {
            pendingAction.run();
        }
        config.deactivate();
    }

    /**
     * Builds a new accessor from current app data on each call, so the client never shares state
     * with a model's config.
     */
    public static IbKeyClient createDefaultApi() {
        IbKeyPlatformAccessor config = new IbKeyPlatformAccessor(ComponentLocator.getAppSettings().getAppData());
        return createApi(config);
    }

    public static boolean needsReportFresh() {
        IbKeyPlatformAccessor config = new IbKeyPlatformAccessor(ComponentLocator.getAppSettings().getAppData());
        return IbKeyClient.isAppActivatedLite2(isOnline(), config);
    }

    public static String getApiIdentifier() {
        IbKeyPlatformAccessor config = new IbKeyPlatformAccessor(ComponentLocator.getAppSettings().getAppData());
        return IbKeyClient.getOrCreateUid(config);
    }

    /**
     * Flushes only when the tag is started, then re-reads isStarted, so the result reflects the
     * state after flush.
     */
    public boolean checkPendingRelease() {
        if (tag.isStarted()) {
            flush();
        }
        return tag.isStarted();
    }

    /**
     * Picks the server: without public network it is INTERNAL whatever the QA flag; public with QA
     * gives QA. Otherwise a release build uses HANDYKEY, or HANDYKEY_HK when the country code is
     * "ID" (any case), and a non-release build uses PROD, or HK for "ID". With no AppPreferences
     * instance it counts as public without QA.
     */
    public static IbKeyClient createApi(ApiLogger context) {
        boolean forcePublic = AppPreferences.instance == null || AppPreferences.instance.isPublicNetwork();
        boolean forceQA = AppPreferences.instance != null && AppPreferences.instance.isIbKeyQaMode();
        boolean handyKey = ClientEnvironment.getCountryCode().equalsIgnoreCase("ID");
        ServerEnvironment environment = !forcePublic ? ServerEnvironment.INTERNAL : (!forceQA ? (TradingControl.isReleaseBuild() ? (handyKey ? ServerEnvironment.HANDYKEY_HK : ServerEnvironment.HANDYKEY) : (handyKey ? ServerEnvironment.HK : ServerEnvironment.PROD)) : ServerEnvironment.QA);
        return new IbKeyClient(environment, context);
    }

    /**
     * A token that does not match the tag id triggers flush, so any pending report runs before
     * false is returned.
     */
    boolean checkToken(String token) {
        boolean result = LogUtils.matches(token, getTag().getId());
        if (!result) {
            flush();
        }
        return result;
    }

    /**
     * Returns the tag unchanged even on a duplicate; the repeat is only logged, with an Exception
     * to carry a stack trace.
     */
    public static String registerId(String tag) {
        if (!registeredIds.add(tag)) {
            LogUtils.logError("IB Key model duplicate id registration attempt! TYPE:" + tag, new Exception("Duplicate id registration attempt!"));
        }
        return tag;
    }

    /**
     * Deferred: the report is stored as this model's pending action and is sent only when flush
     * runs.
     */
    protected void report(String token, boolean ignoreErrors) {
        scheduleReport(token, log, ignoreErrors, this);
    }

    /**
     * Runs immediately and with ignoreErrors true, so a report is always sent.
     */
    protected static void reportNow(String token, ThrottledLogger log) {
        scheduleReport(token, log, true, null);
    }

    /**
     * Runs immediately but sends only when reportToServer's change or recovery checks ask for it.
     */
    protected static void reportIfChanged(String token, ThrottledLogger log) {
        scheduleReport(token, log, false, null);
    }

    /**
     * The runnable builds its accessor and client when it runs, not when it is scheduled, so a
     * deferred report sees the app data present at flush time.
     */
    private static void scheduleReport(final String token, final ThrottledLogger log, final boolean ignoreErrors, final BaseIbKeyModel currModel) {
        final Runnable reportAction = new Runnable() {
            @Override public void run() {
                final IbKeyPlatformAccessor config = new IbKeyPlatformAccessor(ComponentLocator.getAppSettings().getAppData());
                IbKeyClient api = createApi(config);
                // In debug mode the report runs on its own IbKeyAction thread, including any
                // configured simulated sleep, with a no-op notifier; otherwise it runs on the
                // caller's thread.
                if (ViewUtils.isDebugMode()) {
                    new IbKeyAction("Report to server action", api) {
                        @Override protected NamedRunnable createNotifier() {
                            return new NamedRunnable("IB Key dummy notify") {
                                @Override public void run() {
                                }
                            };
                        }

                        @Override protected void execute(IbKeyClient api) {
                            reportToServer(token, log, config, api, ignoreErrors);
                        }
                    }.start();
                } else {
                    reportToServer(token, log, config, api, ignoreErrors);
                }
            }
        };
        if (currModel != null) {
            currModel.setPendingAction(reportAction);
        } else {
            reportAction.run();
        }
    }

    private static void reportToServer(final String token, final ThrottledLogger log, final IbKeyPlatformAccessor config, IbKeyClient api, final boolean ignoreErrors) {
        final String endpointUrl = config.getSerial();
        String lastSentEndpointUrl = config.getPref("LastSentGcmRegistrationId");
        boolean endpointUrlChanged = !LogUtils.matches(endpointUrl, lastSentEndpointUrl);
        boolean isFakeEndpoint = LogUtils.matches(endpointUrl, "FAKE_GCM_DEVICE_TOKEN");
        // The recovery check can force a report even when the endpoint is unchanged.
        boolean reportNeeded = api.checkRecoveryState(AppLog.isInfoEnabled(), config);
        log.logDebug("reportToServerInt() endpointUrl=" + endpointUrl +
                "; lastSentEndpointUrl=" + lastSentEndpointUrl +
                "; forced=" + ignoreErrors +
                "; endpointUrlChanged=" + endpointUrlChanged +
                "; isFakeEndpoint=" + isFakeEndpoint +
                "; reportNeeded=" + reportNeeded
        );
        // Example: not forced, stored endpoint differs from the current one, current one is not
        // "FAKE_GCM_DEVICE_TOKEN", so it sends. If the endpoint is unchanged or fake, it sends
        // only when forced or reportNeeded.
        if (ignoreErrors || (endpointUrlChanged && !isFakeEndpoint) || reportNeeded) {
            log.logInfoFlag("Reporting to server - we have endpointUrl not sent to server: " + endpointUrl, true);
            api.reportStatus(true, token, new AccountDataCallback() {
                @Override
                public void onAccountData(boolean mobileAccessAllowed, ArrayList<DebitCard> cards, ArrayList<DebitCardMerchant> merchants, boolean merchantUnlockRequired, boolean primarySubUserActivated, AccountRequest[] subUserPinResetRequest) {
                    log.logInfo("***reportToServer.success()");
                    // Re-reads the serial at callback time instead of using the value checked
                    // before the call.
                    String endpointUrl = config.getSerial();
                    log.logDebug("saved LAST_SENT_GCM_REGISTRATION_ID: " + endpointUrl);
                    config.matchesPref("LastSentGcmRegistrationId", endpointUrl);
                    ComponentLocator.getAppSettings().setAppData(null);
                    IbKeyReportingBroadcastReceiver.sendReportingBroadcast(ComponentLocator.getAppSettings().getAppData());
                }

                @Override
                public void onError(ErrorCode error) {
                    // Only logged. The last-sent preference is not touched on this path, so a
                    // later conditional report still sees the endpoint as changed.
                    log.logSevere("***reportToServer fail: " + error);
                }
            });
        } else {
            log.logDebug(" reporting skipped: endpointUrl=" + endpointUrl + "; lastSentEndpointUrl=" + lastSentEndpointUrl);
        }
    }


    /**
     * Background thread for one client call. createNotifier is called from this constructor,
     * before a subclass's own field initializers run.
     */
    public static abstract class IbKeyAction extends Thread {
        private IbKeyClient api;
        private final NamedRunnable notifier;

        protected IbKeyAction(String name, IbKeyClient api) {
            this.api = api;
            setName(name);
            notifier = createNotifier();
        }

        protected abstract NamedRunnable createNotifier();

        /**
         * An interrupted sleep is swallowed and execute still runs.
         */
        @Override public void run() {
            int sleep = AppPreferences.instance.getIbKeySleep();
            if (sleep > 0) {
                try {
                    LogUtils.logRecord("simulating long running IbKeyAction: sleeping " + sleep + " sec...");
                    // The preference is in seconds: a value of 3 sleeps 3000 ms.
                    Thread.sleep(sleep * 1000);
                } catch (InterruptedException ignored) {
                }
            }
            execute(api);
        }

        protected abstract void execute(IbKeyClient api);

        /**
         * Subclasses call this after storing their result, so the posted notifier reads it on the
         * main thread.
         */
        protected void notifyResult() {
            postToMainThread(notifier);
        }

        void postToMainThread(Runnable command) {
            BaseTwsPlatform.post(command);
        }
    }
}
