/*
 * Holds named URLs and related flags in a key/value PropertyMap that is loaded from text, saved as
 * text, and replaced as a whole by setUrls. Instance methods look values up by key. The static
 * helpers instead read entries through SharedPersistentStorage.getMiscUrl and combine them with
 * the build type and debug logging to choose a demo mode.
 */
package atws.shared.persistent;

import app.LogUtils;

import pricing.TradingControl;

import properties.Loadable;
import properties.PropertyMap;
import properties.TextSerializable;

import java.util.HashMap;
import java.util.Map;

/**
 * Storage for miscellaneous URLs, kept as key/value pairs.
 */
public class MiscUrlStorage implements Loadable, TextSerializable {

    /**
     * Overrides getParser so that load and serialize use the key/value parser.
     */
    private final PropertyMap urls = new PropertyMap() {
        @Override
        protected Parser getParser() {
            return keyValueParser;
        }
    };

    public Map getUrlMap() {
        synchronized (urls) {
            // Copies under the map's lock, so callers get a snapshot that a later setUrls cannot
            // change.
            return new HashMap(urls);
        }
    }

    public static boolean isDirectDemo() {
        // True only on a release build with wbdemo equal to direct.
        return isWbDemo() && TradingControl.isReleaseBuild();
    }

    public String getPassResetUrl() {
        // Release builds look up pass_reset_wb; other builds look up pass_reset.
        return getUrl(TradingControl.isReleaseBuild() ? "pass_reset_wb" : "pass_reset");
    }

    public static String getMidPriceMoreUrl() {
        // Returns a key chosen by build type, not a URL; no lookup happens here.
        return TradingControl.isReleaseBuild() ? "mid_price_more_wb" : "mid_price_more";
    }

    public void setUrls(Map newUrls) {
        // A null or empty map leaves the current URLs in place instead of clearing them.
        if (newUrls == null || newUrls.size() == 0) {
            return;
        }
        synchronized (urls) {
            urls.clear();
            urls.putAll(newUrls);
        }
        logUrls();
    }

    @Override
    public void load(String txtData) {
        urls.load(txtData);
    }

    @Override
    public String serialize() {
        return urls.serialize();
    }

    public void logUrls() {
        LogUtils.logValue("MiscUrlStorage urls:\n" + serialize(), true);
    }

    public String getUrl(String key) {
        Object value = urls.get(key);
        // A missing key passes null to LogUtils.orEmpty.
        return LogUtils.orEmpty(value == null ? null : value.toString());
    }

    public static boolean isEmailDemo() {
        // Example: with no direct demo, demo set to pwd and debug logging on, isPwdDemo makes this
        // true. A direct demo always gives false.
        return !isDirectDemo() && (LogUtils.equalsIgnoreEmpty(SharedPersistentStorage.getInstance().getMiscUrl("demo"), "email") || isPwdDemo());
    }

    public static boolean isPwdDemo() {
        if (isDirectDemo()) {
            return false;
        }
        String demo = SharedPersistentStorage.getInstance().getMiscUrl("demo");
        return TradingControl.debugLogging && LogUtils.equalsIgnoreEmpty(demo, "pwd");
    }

    public static boolean isMaxUser() {
        SharedPersistentStorage ps = SharedPersistentStorage.getInstance();
        return LogUtils.equalsIgnoreEmpty(ps.getMiscUrl("maxuser"), "63");
    }

    private static boolean isWbDemo() {
        SharedPersistentStorage ps = SharedPersistentStorage.getInstance();
        return LogUtils.equalsIgnoreEmpty(ps.getMiscUrl("wbdemo"), "direct");
    }
}
