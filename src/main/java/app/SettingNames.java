/*
 * Builds, at class load, a lookup from the settings titles shown to the user to stable internal
 * setting names, resolving most titles through ResourceLookup and using a few fixed English
 * literals. Before filling the map, the static block may switch on WebView content debugging in
 * AQA mode. Because the map is a plain HashMap keyed by display text, entries whose titles resolve
 * to the same text overwrite each other, and the last put wins.
 */
package app;

import android.webkit.WebView;

import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Setting human-readable names definition: maps setting titles to internal names.
 */
public class SettingNames {

    /**
     * Keys are the localized titles as resolved once at class load, so a later language switch
     * leaves the old texts as keys. It is a plain HashMap, public and mutable, with no
     * synchronization.
     */
    public static final Map<String, String> SETTING_NAMES = new HashMap<String, String>();

    @SuppressWarnings({"UnusedDeclaration"})
    public static boolean debugLogging = false;

    /**
     * A plain English literal, not looked up through ResourceLookup.
     */
    public static String defaultTitle = "Convert currency";

    /**
     * Turns on WebView content debugging only in AQA mode. Any exception, whether from reading
     * preferences or from the WebView call, is caught and logged, so class loading continues.
     */
    public static void enableWebViewDebugging(){
        try {
            if (!AppPreferences.instance.isAqaMode()) {
                return;
            }
            // This switch applies to every WebView in the process, not to one instance.
            WebView.setWebContentsDebuggingEnabled(true);
        } catch (Exception e) {
            LogUtils.logFailure("Unable to initialize webview");
        }
    }

    static {
        // Runs once, on first use of this class, before the map is filled.
        enableWebViewDebugging();

        // Each title is looked up through ResourceLookup in the current language and then mapped
        // to its constant name.
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.SAVE_USERNAME), "SAVE_USERNAME"); 
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.AUTO_LOGOUT), "AUTO_LOGOUT"); 
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.AUTO_RECONNECT), "AUTO_RECONNECT"); 
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.RECONNECT_SECURITY), "RECONNECT_SECURITY"); 
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.EXPRESS_LOGIN), "EXPRESS_LOGIN"); 
        // SSL gets two entries: each key joins the SSL title, ": " and the On or Off text, and
        // each maps to its own name.
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.SSL) + ": " +
                ResourceLookup.getString(AppResources.StringRes.On), "SSL_ON");
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.SSL) + ": " +
                ResourceLookup.getString(AppResources.StringRes.Off), "SSL_OFF");
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.SEND_TO_EMAIL), "SEND_TO_EMAIL"); 
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.BEEP_AND_VIBRATE), "BEEP_AND_VIBRATE"); 
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.BULLETINS), "BULLETINS");
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.SUPPRESSED_MSGS), "SUPPRESSED_MSGS");
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.SYNC_COLUMNS_LAYOUT), "SYNC_COLUMNS_LAYOUT"); 
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.DAILY_P_L), "DAILY_P_L"); 
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.PNL_TIMEZONE_SET), "PNL_TIMEZONE_SET"); 
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.ROLLING_TIME_ZONE), "ROLLING_TIME_ZONE"); 
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.ORDER_PRESETS), "ORDER_PRESETS"); 
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.SHOW_COMPANY_NAME), "SHOW_COMPANY_NAME"); 
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.SHOW_CONSOLIDATED_EXCHANGE), "SHOW_CONSOLIDATED_EXCHANGE"); 
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.SHOW_FX_PRECISION_TITLE), "SHOW_FX_PRECISION_TITLE"); 
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.ALLOW_FX_PRECISE_ORDERS_TITLE), "ALLOW_FX_PRECISE_ORDERS_TITLE"); 
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.FUTURE_ROLL), "FUTURE_ROLL"); 
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.CLOUD), "CLOUD"); 
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.SAVE_WATCHLISTS_TO_CLOUD), "SAVE_WATCHLISTS_TO_CLOUD");
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.TRADING_SETTINGS), "TRADING_SETTINGS"); 
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.WATCHLIST_IMPORT), "WATCHLIST_IMPORT");
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.WATCHLIST_IMPORT_SUMMARY), "WATCHLIST_IMPORT_SUMMARY");
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.DEVICE_NAME), "DEVICE_NAME");
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.LANGUAGE), "LANGUAGE"); 
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.THEME), "THEME");
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.BACK_BUTTON_BEHAVIOR), "BACK_BUTTON_BEHAVIOR");
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.SIMPLIFIED_USER_INTERFACE), "SIMPLIFIED_USER_INTERFACE"); 
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.TRADE_BUTTON_SELL_BUY), "TRADE_BUTTON_SELL_BUY"); 
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.REPORT_PROBLEM), "REPORT_PROBLEM"); 
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.DEBUG_MODE), "DEBUG_MODE"); 
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.EXTENDED_LOG), "EXTENDED_LOG"); 
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.FARM), "FARM");
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.LAST_FARM), "LAST_FARM");
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.RESET_QUOTES), "RESET_QUOTES");
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.AQA_MODE), "AQA_MODE");
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.RESET_SCANNERS), "RESET_SCANNERS");
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.PUBLIC_NETWORK), "PUBLIC_NETWORK");
        // Repeats keys already put above with the same values, so the map does not change.
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.EXTENDED_LOG), "EXTENDED_LOG");
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.DEBUG_MODE), "DEBUG_MODE");
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.USE_NEAREST_SERVER), "USE_NEAREST_SERVER");
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.ENABLE_TELEMETRY), "ENABLE_TELEMETRY");
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.USE_SECURE_CONNECT), "USE_SECURE_CONNECT");
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.DEBUG_KEYS), "DEBUG_KEYS");
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.INVOKE_DEBUG_KEY), "INVOKE_DEBUG_KEY");
        // Literal English keys are not localized, so they match only that exact text.
        SETTING_NAMES.put("QA mode (IB Key)", "IB_KEY_QA_MODE"); 
        SETTING_NAMES.put("Recovery (IB Key)", "IB_KEY_RECOVERY_TITLE"); 
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.ENABLE_IB_PUSH), "ENABLE_IB_PUSH");
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.IB_PUSH_SERVICE_FARM), "IB_PUSH_SERVICE_FARM");
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.IB_PUSH_TEST_SECURE_CONNECT), "IB_PUSH_TEST_SECURE_CONNECT");
        // Like the entries above, these keys are fixed text and do not follow the language.
        SETTING_NAMES.put("IB TWS version", "IB_VERSION"); 
        SETTING_NAMES.put("Dev version", "DEV_VERSION"); 
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.BUILD_DATE), "BUILD_DATE"); 
        SETTING_NAMES.put("Build branch", "BUILD_BRANCH"); 
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.DEVICE_VERSION), "DEVICE_VERSION");
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.OS_VERSION), "OS_VERSION");
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.DEVICE_MANUFACTURE), "DEVICE_MANUFACTURE"); 
        // Reuses the REPORT_PROBLEM title as key, replacing the earlier "REPORT_PROBLEM" value;
        // after loading, that title maps to "UPLOAD_DIAGNOSTICS".
        SETTING_NAMES.put(ResourceLookup.getString(AppResources.StringRes.REPORT_PROBLEM), "UPLOAD_DIAGNOSTICS");
    }
}
