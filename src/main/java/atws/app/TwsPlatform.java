/*
 * Creates the single platform object at app start and runs the slow service setup on a background
 * thread. When setup succeeds it broadcasts a ready intent and posts the post-init steps. The
 * static initialized flag turns true only after that setup succeeds, and false again in
 * releaseResources. A receiver for screen on, screen off and minute ticks is created at the end of
 * setup; it pauses or re-enables the AppRegistry subscriptions and, through enable and disable,
 * arms or stops the auto-unsubscribe and auto-logout timers. connectInternal tears all of this
 * down and can end the process.
 */
package atws.app;

import app.SorterHolder;
import com.connection.connect.BaseConnectLogic;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import app.AsyncLogger;
import app.DeviceIdentity;
import app.LogUtils;

import app.color.Color2;
import app.dispatch.SessionConnectionBase;
import app.i18n.AppStrings;

import atws.activity.base.ActivityStartupHelper;
import atws.activity.base.ActivityBaseTracker;
import atws.helper.ActivityUtils;
import atws.ibkey.model.IbKeyMigration;
import atws.shared.activity.watchlistsync.ResultTimeout;
import atws.shared.activity.watchlistsync.WatchlistSyncHelper;
import atws.shared.activity.config.SettingsPreferenceController;
import atws.shared.app.AutoLogout;
import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.ClientEnvironment;
import atws.shared.app.ConnectionPinger;
import atws.shared.app.CrashHandler;
import atws.shared.app.MiscUrlsChecker;
import atws.shared.app.NetworkStateReciever;
import atws.shared.app.WorkerSubsystem;
import atws.shared.errorreport.LogUploader;
import atws.shared.image.ImageCache;
import atws.shared.persistent.AppPreferences;
import atws.shared.persistent.NewsFileOpener;
import atws.shared.persistent.PersistentStorageImpl;
import atws.shared.startup.AppStarter;
import atws.shared.util.PipHelper;
import atws.ui.table.TableItemRegistry;
import atws.ui.tooltip.TooltipManager;

public class TwsPlatform extends BaseTwsPlatform {

    private static boolean initialized;
    private static TwsPlatform instance;

    private NetworkStateReciever networkStateReceiver = new NetworkStateReciever();
    private ScreenStateReceiver screenReceiver;
    /**
     * The instance side of AppRegistry, used only as the delayed unsubscribe-all timer: started in
     * enable, stopped in disable and onScreenOn, and run through runIfDue on each tick.
     */
    private AppRegistry activitySubscriptions = new AppRegistry();
    /**
     * The same AutoLogout object is returned by both getStatusTracker and getNotifications.
     */
    private AutoLogout statusTracker = new AutoLogout();

    public  static boolean isInitialized() { return initialized; }
    public  static TwsPlatform getInstance() { return instance; }
    public  static TwsPlatform instance() { return instance; }
    public  AutoLogout getStatusTracker() { return statusTracker; }
    @Override
    public boolean isOfflineCapable() { return initialized; }

    private static TwsApp getTwsApp() {
        return TwsApp.getInstance();
    }

    private static Context getAppContext() {
        return getTwsApp().getApplicationContext();
    }

    /** Called from application instance creation */
    static void initPlatform(ApplicationType applicationType) {
        // A second call logs and keeps the first instance; its application type is ignored.
        if (instance != null) {
            Log.e("aTws", "Duplicate platform init call!");
            LogUtils.logFailure("Duplicate platform init call!");
        } else {
            instance = new TwsPlatform(applicationType);
            instance.startPlatformInit();
        }
    }

    public TwsPlatform(BaseTwsPlatform.ApplicationType applicationType) {
        super(applicationType);
        // Android's colours carry an alpha byte: set before the init thread loads Color2, which reads it once
        SorterHolder.verbose = true;
    }

    /**
     * Runs on the caller's thread. Crash reporting and the connectivity receiver are set up before
     * the background thread starts, so they exist even while services are still initializing.
     */
    private void startPlatformInit() {
        Log.i("aTws", "******* PLATFORM INIT**********");

        CrashHandler.setReporter(this);

        getTwsApp().registerReceiver(networkStateReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        new Thread("Platform init") {
            @Override
            public void run() {
                try {
                    initPlatformServices();

                    // Created only after the services are up, so screen and tick events cannot
                    // reach onScreenOn, onScreenOff or onTimeTick any earlier. It registers itself
                    // in its constructor.
                    screenReceiver = new ScreenStateReceiver();

                    initialized = true;

                    LogUtils.logValue("******* PLATFORM DONE**********", true);

                    // Sent only on success, after initialized is already true.
                    getTwsApp().sendBroadcast(new Intent("atws.app.service.PLATFORM_READY"));

                    // The steps that need the ready platform (IB Key checks, push service) run
                    // on the main thread.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            postInit();
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logError("Platform init error: " + e, e);
                    // On failure initialized stays false, no ready broadcast is sent and postInit
                    // never runs. The wrapped exception ends the init thread as uncaught.
                    throw new RuntimeException(e);
                }
            }
        }.start();
    }

    @Override
    protected void initPlatformServices() {
        // Color2 and the worker subsystem are set up before the base class services, and
        // AppStarter only after them.
        Color2.initialize();
        WorkerSubsystem.init();
        super.initPlatformServices();
        AppStarter.start();

        Context ctx = getAppContext();
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        ActivityUtils.setDensity(metrics.density);
        TableItemRegistry.clearLayouts();

        // The stored build id has to be read before setBuildId overwrites it, because the startup
        // mode below compares the old value.
        String buildId = AppPreferences.instance.getBuildId();
        AppPreferences.instance.setOsVersion(Build.VERSION.RELEASE);
        DeviceIdentity device = DeviceIdentity.getInstance();
        AppPreferences.instance.setBuildId(device.getManufacturer());
        AppPreferences.instance.setVersion("8.4.54");
        AppPreferences.instance.setBuildDate("04/10/2019 08:21 PM");
        AppPreferences.instance.setBuildBranch("aTws_gradle_build_1049_support");

        // A blank stored value gives NEW_USER. A value that LogUtils.equalsIgnoreEmpty matches
        // with device.getOsVersion() gives NORMAL, and anything else gives UPGRADE. The old value
        // is passed along with the mode.
        setStartupMode(LogUtils.isBlank(buildId) ?  StartupMode.NEW_USER :
                LogUtils.equalsIgnoreEmpty(buildId, device.getOsVersion()) ? StartupMode.NORMAL : StartupMode.UPGRADE, buildId);
        LogUtils.logRecord("upgradeState=" + getStartupMode());
        // Any mode other than NORMAL is recorded as the last upgrade state.
        if (getStartupMode() != StartupMode.NORMAL) {
            AppPreferences.instance.setLastUpgradeState(getStartupMode().name());
        }

        PackageManager pm = ctx.getPackageManager();
        // On a device without the WebView package, a fixed text is stored in place of a version
        // and setup continues.
        try {
            PackageInfo pi = pm.getPackageInfo("com.google.android.webview", 0);
            AppPreferences.instance.setWebViewVersion(LogUtils.formatVersion(pi.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.logVerbose("Web view component (com.google.android.webview) was not found");
            AppPreferences.instance.setWebViewVersion("Web view component not found");
        }

        ActivityStartupHelper.initialize();
        PersistentStorageImpl.init(ctx);

        ConnectionPinger.startPinging();
        AsyncLogger.getInstance().flushSinks();
        AsyncLogger.getInstance().pingShort();
        ClientEnvironment.logStartupInfo();

        SessionConnectionBase.getInstance().initialize();

        LoginRunnableHolder.getSettings();

        MiscUrlsChecker.checkSsl(null, true, null);

        installRowsHolder();

        if (DeviceIdentity.getInstance().isSimulator()) {
            AppStrings.reportMissingKeys();
        }

        NewsFileOpener.deleteNewsFiles(ctx);

        // The context is passed to BaseClient only if its instance already exists.
        BaseClient bc = BaseClient.getInstance();
        if (bc != null)
            bc.initContext(ctx);

        TooltipManager.getInstance();
    }

    /** Installs the sorter holder the tables sort their rows with. */
    private void installRowsHolder() {
        SorterHolder.setProvider(new ProviderHolder());
    }

    /** Stops the background host probing (started with the pinger). */
    public static void stopPolling() {
        BaseConnectLogic.getInstance().stopThreads();
    }

    /** Closes the root of the app: logs out and ends the process. */
    public void finishRoot(boolean sendClientLogout) {
        exitApp(sendClientLogout);
    }

    /** The auto-logout tracker, which a new login resets. */
    public AutoLogout getNotifications() {
        return statusTracker;
    }

    /**
     * Runs after the ready broadcast, posted from the init thread. The three IbKeyMigration steps
     * run in this order, with the migration getting 10 * 1000 = 10000 as its second argument. The
     * service call with a null argument comes last.
     */
    public void postInit()
    {
        LogUtils.logValue("platformPostInit()", true);

        Context ctx = getAppContext();

        IbKeyMigration.detectUuidChange();
        IbKeyMigration.migrateIbKeyIfNeeded(ctx, 10 * 1000);
        IbKeyMigration.checkRecoveryIfNeeded();
        getTwsApp().startOrStopRaltaRaService(null);

        LogUtils.logValue("platformPostInit() FINISHED", true);
    }

    @Override
    public void connectInternal(boolean client_logout_flag, boolean kill_app, boolean send_client_logout) {
        // The trace line is written only when a full logger exists. The first flag is used nowhere
        // but in this message.
        if (AsyncLogger.getFullLogger() != null) {
            LogUtils.logValue(String.format("TwsPlatform.destroyApp(unconditional=%s, killVM=%s, sendClientLogout=%s) called", client_logout_flag, kill_app, send_client_logout), true);
        }
        // The network receiver is unregistered and the app shut down on every call, whether
        // initialized or not. releaseResources runs only after a finished setup, and killApp runs
        // last, only when kill_app is set.
        getTwsApp().unregisterReceiver(networkStateReceiver);
        getTwsApp().shutdown();
        if (initialized) {
            LogUtils.logValue("TwsPlatform.onDestroy called on running app", true);
            releaseResources(send_client_logout);
        }

        if (kill_app) {
            killApp();
        }
    }

    public void releaseResources(boolean flg_send_client_logout)
    {
        // Unregistering and nulling the receiver makes a second release skip this step.
        if (screenReceiver != null)
        {
            screenReceiver.unregister();
            screenReceiver = null;
        }

        SessionConnectionBase.getInstance().shutdown();
        ImageCache.clearCache();

        // Only on a client logout does the session lose its persistent flag and its redirect flag.
        if (flg_send_client_logout) {
            SessionClient tsc = SessionClient.getInstance();
            tsc.setPersistentSession(false);
            tsc.clearRedirectFlag();
        }
        WorkerSubsystem.shutdown();

        // Logs are flushed before the uploader shuts down, and initialized turns false only after
        // everything else is released.
        LogUploader.getInstance().flushLogs();
        LogUploader.shutdown();
        PersistentStorageImpl.clear();

        initialized = false;
    }

    @Override
    public void disable() {
        // Stops both timers that enable arms.
        super.disable();

        this.activitySubscriptions.stop();
        this.statusTracker.stop();
    }

    @Override
    public void enable()
    {
        super.enable();

        // While picture-in-picture is enabled, neither timer is armed. The stored delay decides
        // the override: 15 gives Integer 15, while 0 or a negative value gives null.
        if (!PipHelper.isPipEnabled()) {
            this.activitySubscriptions.startAutoUnsubscriber();
            // the delay chosen in Configuration (0 when never chosen)
            int delay = PreferenceManager.getDefaultSharedPreferences(getAppContext()).getInt(SettingsPreferenceController.AUTOLOGOUT_DELAY_KEY, 0);
            AutoLogout.timeoutOverride = delay > 0 ? Integer.valueOf(delay) : null;
            this.statusTracker.startAutoLogout();
        }
    }

    public void onScreenOn()
    {
        // Marks login as in progress and turns subscriptions back on. With a screen in front, the
        // timers armed at screen off are stopped. With the app in the background they keep
        // running, so auto-unsubscribe and auto-logout can still fire.
        SessionClient tws = SessionClient.getInstance();
        tws.getLoginSubscription().setLoginInProgress(true);

        AppRegistry.setSubscriptionsEnabled(true);
        if (ActivityBaseTracker.getCurrentActivity() != null) {
            this.activitySubscriptions.stop();
            this.statusTracker.stop();
        } else {
            LogUtils.logMessage("Screen is turned on but aTws is in background");
        }
    }

    public void onScreenOff()
    {
        // Clears login progress and the current activity, then disables and unbinds every
        // subscribable entry (null excludes none). Finally it calls enable to arm the
        // auto-unsubscribe and auto-logout timers.
        SessionClient tws = SessionClient.getInstance();
        LoginSubscription ls = tws.getLoginSubscription();
        ls.setLoginInProgress(false);
        ls.setCurrentActivity((Activity) null);

        AppRegistry.setSubscriptionsEnabled(false);
        AppRegistry.unbindAll(null);

        enable();
    }

    private void onTimeTick() {
        // Runs once per ACTION_TIME_TICK, which Android sends every minute. The auto-logout
        // tracker ticks whether the silent watchlist export completes or times out.
        activitySubscriptions.runIfDue();
        WatchlistSyncHelper.silentExportIfAllowed(true, new ResultTimeout() {
            @Override
            public void onTimedOut() {
                statusTracker.onTick();
            }

            @Override
            public void onCompleted() {
                statusTracker.onTick();
            }
        });
    }

    /**
     * SCREEN_ON, SCREEN_OFF and TIME_TICK are delivered only to receivers registered at runtime,
     * so this receiver registers itself with the app context.
     */
    private class ScreenStateReceiver extends BroadcastReceiver {

        ScreenStateReceiver () {
            getTwsApp().registerReceiver(this, createIntentFilter());
        }

        void unregister() {
            getTwsApp().unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The three checks are independent, and each intent matches at most one action.
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                LogUtils.logValue("Screen is off", true);
                onScreenOff();
            }

            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                LogUtils.logValue("Screen is on", true);
                onScreenOn();
            }

            if (action.equals(Intent.ACTION_TIME_TICK)) {
                LogUtils.logMessage("Tick");
                onTimeTick();
            }
        }

        private IntentFilter createIntentFilter() {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_TIME_TICK);
            return intentFilter;
        }
    }
}
