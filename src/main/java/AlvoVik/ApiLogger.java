/*
 * Declares the services the key-handling code depends on: logging with a numeric level, preference
 * lookups, device and session details, and mode flags. Within this package, EncryptedDataUtils
 * uses only the logging methods and isTestMode.
 */
package AlvoVik;

import java.io.UnsupportedEncodingException;

public interface ApiLogger {

    boolean hasFlag(String searchTerm, int level);

    /**
     * Callers in this package pass levels 1 and 2 for trace steps, 3 when stored data is missing,
     * and 4 for failures.
     */
    void log(String logNamespace, int debugLevel, String message);

    void logException(String logNamespace, String message, Exception e);

    String encodeBytes(byte[] bytes);

    String getDeviceId();

    String getPref(String key);

    boolean matchesPref(String key, String value);

    boolean matchesPrefValue(String group, String key, String value);

    Integer getIntPref(String key);

    String getVersion();

    String getPrefOrDefault(String key, String defaultValue);

    String getUrl();

    boolean isPrefSet(String key);

    String getSerial();

    boolean isEnabled(String key);

    String getAppName();

    String getPrefValue(String text);

    String getMappedValue(String text);

    boolean isDebug();

    int getLevel();

    String getStringPref(String text);

    boolean isSecure();

    byte[] getBytesPref(String text) throws UnsupportedEncodingException;

    String getSessionId();

    // Test mode switches to fixed test values and extra test handling.
    boolean isTestMode();

    boolean isActivated();

    boolean isOffline();

}
