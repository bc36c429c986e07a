/*
 * Gives static, process-wide access to the app's components through one ComponentProvider set at
 * start-up, and every lookup forwards to it. Until setProvider is called the provider is null and
 * every method except isInitialized throws NullPointerException, so code that may run earlier
 * checks isInitialized first. Many methods are extra names that return the same ScreenRouter,
 * PushServices, ActivityProvider or AppHost, so they change only together with the provider method
 * they forward to. The helpers at the end combine provider calls to show toasts, test foreground
 * and login state, and rebuild the current screen.
 */
package atws.shared.app2;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import app.login.UserCredentials;

import atws.shared.activity.callback.Callback;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.bulletin.BulletinHost;
import atws.shared.fyi.FyiDialogs;
import atws.shared.persistent.PersistentStorage;

import sso.SsoAction;

/**
 * Locator for app components
 */

public class ComponentLocator {

    /**
     * The single shared provider; setProvider replaces it for every later lookup, and passing null
     * makes isInitialized false again.
     */
    private static ComponentProvider provider = null;

    public static boolean isInitialized() {
        return provider != null;
    }

    public static void setProvider(ComponentProvider componentProvider) {
        provider = componentProvider;
    }

    public static AppHost getAppHost() {
        return provider.getAppHost();
    }

    /**
     * Despite the name, returns the push services.
     */
    public static PushServices getAppSettings() {
        return provider.getPushServices();
    }

    public static DeviceInfo getDeviceInfo() {
        return provider.getDeviceInfo();
    }

    public static ActivityProvider getActivityProvider() {
        return provider.getActivityProvider();
    }

    public static PersistentStorage getStorage() {
        return provider.getStorage();
    }

    public static ScreenRouter getScreenRouter() {
        return provider.getScreenRouter();
    }

    public static Activity getCurrentActivityInstance() {
        return provider.getCurrentActivity();
    }

    public static Class<Activity> getCurrentActivityClass() {
        return provider.getCurrentActivityClass();
    }

    /**
     * The argument reaches the provider unchanged; what it must be is decided there.
     */
    public static Callback getCallback(Object foo) {
        return provider.getCallback(foo);
    }

    public static IntentLauncher getLauncher(Object foo) {
        return provider.getLauncher(foo);
    }

    /**
     * The default action is asked for by passing null, so the provider's hasAction must accept
     * null.
     */
    public static boolean hasDefaultAction() {
        return hasAction(null);
    }

    public static boolean hasAction(SsoAction ssoAction) {
        return provider.hasAction(ssoAction);
    }

    public static void setAccountCode(String accountCode) {
        provider.setAccountCode(accountCode);
    }

    public static void setCredentials(UserCredentials credentials) {
        provider.setCredentials(credentials);
    }

    public static FyiDialogs getFyiHost() {
        return provider.getFyiDialogs();
    }

    public static void setApplicationType(BaseTwsPlatform.ApplicationType applicationType) {
        provider.setApplicationType(applicationType);
    }

    // The names some callers use for the same components.

    public static ScreenRouter getActivityClasses() {
        return provider.getScreenRouter();
    }

    public static ScreenRouter getNavigator() {
        return provider.getScreenRouter();
    }

    public static ScreenRouter activityClasses() {
        return provider.getScreenRouter();
    }

    public static ScreenRouter activities() {
        return provider.getScreenRouter();
    }

    public static ScreenRouter navigation() {
        return provider.getScreenRouter();
    }

    public static ScreenRouter activityLocator() {
        return provider.getScreenRouter();
    }

    public static ScreenRouter getLocator() {
        return provider.getScreenRouter();
    }

    public static ScreenRouter getProvider() {
        return provider.getScreenRouter();
    }

    public static ScreenRouter getInstance() {
        return provider.getScreenRouter();
    }

    public static ScreenRouter getScannerHost() {
        return provider.getScreenRouter();
    }

    public static ScreenRouter getAlertsHost() {
        return provider.getScreenRouter();
    }

    public static ScreenRouter getRestartHelper() {
        return provider.getScreenRouter();
    }

    /**
     * These three also return the push services, like getAppSettings.
     */
    public static PushServices application() {
        return provider.getPushServices();
    }

    public static PushServices getAppComponents() {
        return provider.getPushServices();
    }

    public static PushServices getAppProvider() {
        return provider.getPushServices();
    }

    /**
     * These four and quotes() all return the same ActivityProvider.
     */
    public static ActivityProvider getSession() {
        return provider.getActivityProvider();
    }

    public static ActivityProvider getSubscriptionRegistry() {
        return provider.getActivityProvider();
    }

    public static ActivityProvider getPageHolder() {
        return provider.getActivityProvider();
    }

    public static ActivityProvider getQuotesComponents() {
        return provider.getActivityProvider();
    }

    public static PersistentStorage getCommonStorage() {
        return provider.getStorage();
    }

    public static Class<Activity> currentActivityClass() {
        return provider.getCurrentActivityClass();
    }

    public static IntentLauncher getIntentLauncher(Object foo) {
        return provider.getLauncher(foo);
    }

    public static AppHost session() {
        return provider.getAppHost();
    }

    public static ScreenRouter getActivityLocator() {
        return provider.getScreenRouter();
    }

    public static ScreenRouter getAppConfig() {
        return provider.getScreenRouter();
    }

    public static ScreenRouter getMainHost() {
        return provider.getScreenRouter();
    }

    public static ScreenRouter getMainActivityHost() {
        return provider.getScreenRouter();
    }

    public static ScreenRouter getComponents() {
        return provider.getScreenRouter();
    }

    public static ScreenRouter getComponentHost() {
        return provider.getScreenRouter();
    }

    public static ActivityProvider quotes() {
        return provider.getActivityProvider();
    }

    /** Shows the error text as a long toast on the UI thread. */
    public static void showError(final String text) {
        // The context is read on the calling thread and captured by the task; the toast is made
        // inside the task posted through AppHost.post, so callers need not be on the UI thread.
        final Context context = provider.getPushServices().getContext();
        provider.getAppHost().post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** True while a screen of the app is in front. */
    public static boolean isInForeground() {
        // Relies on the provider returning null when no activity is in front; any non-null
        // activity counts as foreground.
        return provider.getCurrentActivity() != null;
    }

    /** True while the session is logged in. */
    public static boolean isLoggedIn() {
        return provider.getAppHost().isSessionReady();
    }

    /** The current screen when it shows bulletins; null otherwise. */
    public static BulletinHost getBulletinHost() {
        Activity activity = provider.getCurrentActivity();
        // The instanceof test also yields null when there is no current activity.
        return activity instanceof BulletinHost ? (BulletinHost) activity : null;
    }

    /** Builds the current screen again, on the UI thread, so it shows changed settings. */
    public static void refreshCurrentScreen() {
        final Activity activity = provider.getCurrentActivity();
        // With no current activity nothing is rebuilt.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Activity.recreate must run on the UI thread, hence runOnUiThread; it
                    // destroys and rebuilds the activity, so only saved instance state survives.
                    activity.recreate();
                }
            });
        }
    }
}
