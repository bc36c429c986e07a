package AlvoVik;

import java.io.UnsupportedEncodingException;

public interface ApiLogger {

    boolean hasFlag(String searchTerm, int level);

    void log(String logNamespace, int debugLevel, String message);

    void logException(String logNamespace, String message, Exception e);

    String encodeBytes(byte[] bytes);

    String getDeviceName();

    String getValue(String key);

    boolean setValue(String key, String value);

    boolean writeEntry(String group, String key, String value);

    Integer getInteger(String key);

    String getAppVersion();

    String getValueOrDefault(String key, String defaultValue);

    String getOsVersion();

    boolean removeValue(String key);

    String getDeviceModel();

    boolean hasValue(String key);

    String getLanguage();

    String encodeText(String text);

    String decodeText(String text);

    boolean isDebugEnabled();

    int getLogLevel();

    String hashText(String text);

    boolean isFileLoggingEnabled();

    byte[] decodeBytes(String text) throws UnsupportedEncodingException;

    String getTimeZone();

    // Test mode switches to fixed test values and extra test handling.
    boolean isTestMode();

    boolean isMockMode();

    boolean isEmulator();

}
