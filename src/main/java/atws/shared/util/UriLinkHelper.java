/*
 * Turns app URIs into launch Intents and classifies link hosts and URLs. The URI host is looked up
 * as a LaunchTarget label, and if one matches, its Intent gets the host, query and user info as
 * extras for the target screen. The is...Link checks each compare one string with fixed literals.
 * openDataUsageSettings opens the system data-usage screen by its explicit component.
 */
package atws.shared.util;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.LogUtils;

import atws.shared.app2.ComponentLocator;

public class UriLinkHelper {

    /**
     * Returns null when there is no application or no LaunchTarget for the host. Example: for
     * authority 123@quotes with query a=1, the host quotes selects a target if it is a known
     * label. The Intent then carries quotes as the tool, a=1 as the query and 123 as the conidex.
     * An empty query or empty user info adds no extra.
     */
    public static Intent createIntentForUri(Uri data) {
        final String host = data.getHost();

        final Intent res;
        Application application = ComponentLocator.getAppSettings().getApplication();
        if (application != null && (res = resolveIntent(application, host)) != null) {
            // setFlags replaces any flags the target's Intent already had, and the action is
            // forced to MAIN.
            res.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            res.setAction(Intent.ACTION_MAIN);
            res.putExtra("atws.tws.link.tool", host);
            res.putExtra("from_nav_menu", false);
            String query = data.getQuery();
            if (LogUtils.isNotEmpty(query)) {
                res.putExtra("atws.uri.query", query);
            }
            String conidex = data.getUserInfo();
            if (LogUtils.isNotEmpty(conidex)) {
                res.putExtra("atws.uri.conidex", conidex);
            }
            return res;
        }
        return null;
    }

    public static LaunchTarget getLinkTarget(Uri data) {
        return LaunchTarget.fromLabel(data.getHost());
    }

    public static Intent resolveIntent(Context ctx, String key) {
        LaunchTarget target = LaunchTarget.fromLabel(key);
        return target != null ? target.createIntent(ctx) : null;
    }

    public static boolean isTwsLink(String host) {
        return LogUtils.equalsIgnoreEmpty("tws", host);
    }

    public static boolean isDataUsageLink(String host) {
        return LogUtils.equalsIgnoreEmpty("datausage", host);
    }

    public static boolean isHttpLink(String host) {
        return LogUtils.equalsIgnoreEmpty("http", host) || LogUtils.equalsIgnoreEmpty("https", host);
    }

    public static boolean isFileLink(String host) {
        return LogUtils.equalsIgnoreEmpty("file", host);
    }

    public static boolean isAutoHelpLink(String url) {
        return LogUtils.equalsIgnoreEmpty("ibkey://auto_help.html", url);
    }

    public static boolean isTradingSettingsLink(String host) {
        return LogUtils.equalsIgnoreEmpty("tradingsettings", host);
    }

    public static void openDataUsageSettings(Activity activity) {
        try {
            LogUtils.logValue("opening Android/Settings/DataUsage...", true);
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Checked first because this settings activity is not present on every Android build.
            // Any exception is caught below and only logged.
            if (ViewUtils.isIntentResolvable(intent))
                activity.startActivity(intent);
            else
                LogUtils.logFailure("Failed to open Android/Settings/DataUsage no activity to open it. Old Android version ? (available from Android 6 and on some 5 builds)");
        } catch (Exception e) {
            LogUtils.logError("Unable to open Android/Settings/DataUsage: " + e, e);
        }
    }
}
