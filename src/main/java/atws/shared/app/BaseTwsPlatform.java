package atws.shared.app;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import app.LogUtils;
import app.i18n.AppStrings;

import atws.shared.errorreport.LogUploader;
import atws.shared.lang.PlatformLang;
import atws.shared.persistent.AppPreferences;

/**
 * Base of the application platform: keeps the current instance, the startup mode and the
 * background (enabled) state, and posts work to the main thread.
 */
public abstract class BaseTwsPlatform {

    /**
     * Who created the platform: the application itself or the push (RaltaRa) service.
     */
    public enum ApplicationType {
        TwsApp("TwsApp"),
        RaltaRaService("RaltaRa Service");

        private final String name;

        ApplicationType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public enum StartupMode {
        NORMAL,
        NEW_USER,
        UPGRADE
    }

    private static BaseTwsPlatform current;
    private static Handler mainHandler;
    private static StartupMode startupMode = StartupMode.NORMAL;
    private static String previousBuildId;

    private ApplicationType applicationType;
    /**
     * True while the app is in the background: enable() arms the background timers and disable()
     * stops them.
     */
    private volatile boolean enabled;

    protected BaseTwsPlatform(ApplicationType applicationType) {
        this.applicationType = applicationType;
        current = this;
    }

    public static BaseTwsPlatform getCurrent() {
        return current;
    }

    public static boolean isCurrentEnabled() {
        BaseTwsPlatform platform = current;
        return platform != null && platform.enabled;
    }

    public ApplicationType getApplicationType() {
        return applicationType;
    }

    public ApplicationType getPlatformType() {
        return applicationType;
    }

    /**
     * A later start by the application itself takes the platform over from the push service.
     */
    public void handleApplicationType(ApplicationType type) {
        if (applicationType != type && type == ApplicationType.TwsApp) {
            LogUtils.logValue("Platform application type changed " + applicationType + " -> " + type, true);
            applicationType = type;
        }
    }

    public boolean isOfflineCapable() {
        return false;
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Services every platform needs; subclasses call this from their own init.
     */
    protected void initPlatformServices() {
        getMainHandler();
        // The shared texts (order types, times in force...) are read from the app's resources.
        AppStrings.setPlatform(new PlatformLang());
        // The log sinks start with the platform: the services started after this log through them.
        LogUploader.init();
    }

    /**
     * Shuts the app down.
     * @param clientLogout logout was requested by the client
     * @param killApp kill the process afterwards
     * @param sendClientLogout tell the server about the logout
     */
    public abstract void connectInternal(boolean clientLogout, boolean killApp, boolean sendClientLogout);

    /** Logs out and closes the app, keeping the process alive. */
    public void logout(boolean sendClientLogout) {
        connectInternal(true, false, sendClientLogout);
    }

    /** Logs out and kills the process. */
    public void exitApp(boolean sendClientLogout) {
        connectInternal(true, true, sendClientLogout);
    }

    public static StartupMode getStartupMode() {
        return startupMode;
    }

    /**
     * @param mode how this start relates to the previous one
     * @param lastBuildId the build id stored by the previous start (may be empty)
     */
    protected static void setStartupMode(StartupMode mode, String lastBuildId) {
        startupMode = mode;
        previousBuildId = lastBuildId;
    }

    public static String getPreviousBuildId() {
        return previousBuildId;
    }

    /**
     * True when the given id is the account (user) of the last login.
     */
    public static boolean isAccountMatching(String accountId) {
        AppPreferences prefs = AppPreferences.instance;
        return prefs != null && LogUtils.equalsIgnoreEmpty(accountId, prefs.getStringOrNull("LAST_LOGIN_USER"));
    }

    private static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /** Runs the task on the main thread. */
    public static void post(Runnable task) {
        getMainHandler().post(task);
    }

    public static void postDelayed(Runnable task, long delayMillis) {
        getMainHandler().postDelayed(task, delayMillis);
    }

    /** Ends this process: killProcess of its own id does so on a device. */
    public static void killApp() {
        LogUtils.logValue("Killing app process", true);
        Process.killProcess(Process.myPid());
    }
}
