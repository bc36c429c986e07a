/*
 * Supplies the ApiLogger callbacks: string preferences kept in a PreferencesWrapper named
 * "ibkey.pref.storage", files in app-private storage, log routing to AsyncLogger, value encryption
 * and Base64, and device and version details. An instance flag starts true and is cleared by
 * deactivate; after that, preference writes and removals and file writes and deletes are refused
 * with a log line, and isOffline reports the same flag. A static flag shared by all instances is
 * flipped by isFirstRun and reported by isSecure. The auth level is computed once per instance and
 * cached.
 */
package atws.ibkey.model;

import AlvoVik.ApiLogger;

import android.content.Context;
import android.util.Base64;

import app.AsyncLogger;
import app.DeviceIdentity;
import app.LogUtils;

import atws.ibkey.IbKeyStringCipher;
import atws.shared.app.ClientEnvironment;
import atws.shared.auth.token.FingerprintAuthManager;
import atws.shared.persistent.AppPreferences;
import atws.shared.persistent.PreferencesWrapper;
import atws.shared.util.FeedbackSender;

import com.raltara.service.PushDispatcher;

import app.login.UserCredentials;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

public class IbKeyPlatformAccessor implements ApiLogger {

    private final Context context;
    private final PreferencesWrapper prefStorage;

    /**
     * Static, so every instance sees the same value; isFirstRun flips it and isSecure returns it.
     */
    private static boolean firstCall = false;

    /**
     * True until deactivate; guards every write and delete and is also what isOffline returns.
     */
    private boolean flag = true;

    /**
     * -1 means not yet computed; getLevel fills it on first use.
     */
    private int cachedAuthLevel = -1;

    public IbKeyPlatformAccessor(Context context) {
        this.context = context;
        this.prefStorage = new PreferencesWrapper( "ibkey.pref.storage", this.context );
    }

    public void deactivate() {
        flag = false;
    }

    // toggles the shared flag and returns its new value
    public static boolean isFirstRun() {
        // Example: starting from false, successive calls return true, false, true.
        final boolean res = !firstCall;
        firstCall = res;
        return res;
    }

    @Override
    public String getPrefValue(String value) {
        return UserCredentials.encryptValue(value);
    }

    @Override
    public String getMappedValue(String value) {
        return UserCredentials.decryptValue(value);
    }

    @Override
    public String getStringPref(String value) {
        return FeedbackSender.maskMiddle(value);
    }

    @Override
    public boolean isTestMode() {
        return false;
    }

    @Override
    public boolean isOffline() {
        return flag;
    }

    @Override
    public String encodeBytes(byte[] bytes) {
        // URL-safe alphabet without line breaks; getBytesPref decodes with the matching URL_SAFE
        // flag.
        return Base64.encodeToString(bytes, Base64.NO_WRAP|Base64.URL_SAFE);
    }

    @Override
    public byte[] getBytesPref(String str) throws UnsupportedEncodingException {
        // US-ASCII is always supported, so the declared exception does not arise in practice; a
        // null string fails on getBytes.
        return Base64.decode(str.getBytes("US-ASCII"),  Base64.URL_SAFE);
    }

    @Override
    public boolean isSecure() {
        return firstCall;
    }

    @Override
    public void log(String tag, int level, String msg) {
        String logMsg = '[' + tag + ']' + ' ' + msg;
        // Levels 0 and 1 both go to the plain log; values outside 0 to 4 are dropped without
        // logging.
        if (level == 0) {
            AsyncLogger.getShortLogger().log(logMsg);
        } else if (level == 1) {
            AsyncLogger.getShortLogger().log(logMsg);
        } else if (level == 2) {
            AsyncLogger.getShortLogger().errorOrWarn(logMsg, true);
        } else if (level == 3) {
            AsyncLogger.getShortLogger().severe(logMsg);
        } else if (level == 4) {
            AsyncLogger.getShortLogger().verbose(logMsg);
        }

    }

    @Override
    public void logException(String tag, String msg, Exception exception) {
        String logMsg = '[' + tag + ']' + ' ' + msg;
        AsyncLogger.getShortLogger().error(logMsg, exception);
    }

    @Override
    public String getSessionId() {
        final DeviceIdentity clientEnvironment = DeviceIdentity.getInstance();

        final String androidId = clientEnvironment.getAndroidId();
        // A "#" suffix is added when the simulate-changed-UUID preference is on, giving a
        // different id for the same device.
        final String s = AppPreferences.instance.isIbKeySimulateChangeUuid() ? (androidId + "#") : androidId;
        // The simulate-eligible preference takes precedence and returns a fixed literal instead of
        // the device id.
        return AppPreferences.instance.isIbKeySimulateEligibleUuid() ? "aw3wadwaetua" : s;
    }

    @Override
    public String getUrl() {
        final DeviceIdentity clientEnvironment = DeviceIdentity.getInstance();
        return "Android " + clientEnvironment.getBrand();
    }

    @Override
    public String getDeviceId() {
        return ClientEnvironment.getSimOperatorName();
    }

    @Override
    public String getAppName() {
        return ClientEnvironment.getSimCountryCode().toUpperCase();
    }

    @Override
    public String getVersion() {
        // The version literal is cut to three dot-separated parts by normalizeVersion.
        return "IBTWS_" + normalizeVersion("8.4.54");
    }

    @Override
    public boolean isActivated() {
        return false;
    }

    @Override
    public int getLevel() {
        // Cached for the life of this instance, so fingerprint or key store changes afterwards are
        // not seen here.
        if ( cachedAuthLevel == -1 ) {
            cachedAuthLevel = computeAuthLevel();
        }
        return cachedAuthLevel;
    }

    // 0 without fingerprint support, 10 with it, 11 once the key store is ready
    private int computeAuthLevel() {
        int level = 0;
        if( FingerprintAuthManager.isFingerprintAuthAvailable() ) {
            level = 10;
            try {
                // An exception from the cipher leaves the level at 10.
                if( IbKeyStringCipher.getInstance().isKeyStoreReady() )
                    level = 11;
            } catch (Exception e ) {
            }
        }
        return level;
    }

    @Override
    public String getSerial() {
        String pref = getPref("GcmRegistrationId");
        if (LogUtils.isEmpty(pref)) {
            pref = "FAKE_GCM_DEVICE_TOKEN";
        } else if (!PushDispatcher.isRaltaraUrl(pref)) {
            pref = "gcm://" + getTokenPrefix() + "@" + pref;
        }
        return pref;
    }

    @Override
    public boolean isDebug() {
        final DeviceIdentity clientEnvironment = DeviceIdentity.getInstance();
        // Reports whether the network is connected, and false when no device identity is
        // available.
        return clientEnvironment != null && clientEnvironment.isNetworkConnected();
    }

    public String getTokenPrefix() {
        return "sdsa";
    }

    @Override
    public String getPref(String name) {
        // The contains check makes an absent key return null rather than whatever default the
        // wrapper would give.
        return prefStorage.contains(name) ? prefStorage.getStringOrNull(name) : null;
    }

    @Override
    public Integer getIntPref(String name) {
        // Null for an absent key, otherwise the stored int or zero as read by the wrapper.
        return prefStorage.contains(name) ? prefStorage.getIntOrZero(name) : null;
    }

    @Override
    public boolean isPrefSet(String key) {
        // Removes the key when present and returns whether it existed; when inactive it returns
        // false and leaves storage untouched.
        boolean contains = false;
        if (!warnIfInactive("call on inactive IBKeyPlatformAccessor: removePrefValue() key=" + key)) {
            contains = prefStorage.contains(key);
            if (contains) {
                prefStorage.remove(key);
            }
        }
        return contains;
    }

    @Override
    public boolean matchesPref(String key, String value) {
        // Stores the string, null included, and returns true only when the accessor is active.
        boolean success = false;
        if (!warnIfInactive("call on inactive IBKeyPlatformAccessor: storePrefStringValue(String) key=" + key)) {
            prefStorage.putString(key, value);
            success = true;
        }
        return success;
    }

    @Override
    public boolean hasFlag(String key, int value) {
        // Stores an int under the key; returns false without writing when inactive.
        boolean bl = false;
        if (!this.warnIfInactive("call on inactive IBKeyPlatformAccessor: storePrefStringValue(int) key=" + key)) {
            prefStorage.putInt(key, value);
            bl = true;
        }
        return bl;
    }

    @Override
    public boolean matchesPrefValue(String filename, String filevalue, String pin) {
        // Checks the flag directly rather than through warnIfInactive, logging its own message
        // when inactive.
        if (flag) {
            // Mode 0 is Context.MODE_PRIVATE, so the file replaces any previous content and only
            // this app can read it.
            try (FileOutputStream fos = this.context.openFileOutput(filename, 0/*MODE_PRIVATE*/);
                 PrintWriter writer = new PrintWriter(fos)) {
                writer.write(filevalue);
                writer.flush();
                // Runs only after the file is written, with fromSetup true, so the encrypted PIN
                // is always refreshed on setup; its own errors are caught inside and do not change
                // the result.
                saveEncryptedPin(pin, true);
                return true;
            } catch (Exception e) {
                LogUtils.error("writeToFile error: " + e, e);
            }
        } else {
            LogUtils.log("call on inactive IBKeyPlatformAccessor: writeToFile() fileName=" + filename);
        }
        return false;
    }

    @Override
    public String getPrefOrDefault(String filename, String pin) {
        String value = null;
        // Reads even when inactive; a missing file throws, which is logged and gives null.
        try (FileInputStream fis = this.context.openFileInput(filename);
             InputStreamReader isr = new InputStreamReader(fis)) {
            BufferedReader reader = new BufferedReader(isr);
            try {
                // Only the first line is returned, so content written with line breaks is
                // truncated.
                value = reader.readLine();
                // fromSetup false: the encrypted PIN is stored here only if none is stored yet.
                saveEncryptedPin(pin, false);
            } finally {
                reader.close();
            }
            return value;
        } catch (Exception e) {
            LogUtils.error("readFromFile error: " + e, e);
        }
        return null;
    }


    /**
     * A null PIN does nothing. With fingerprint support the PIN is encrypted and stored when
     * coming from setup or when none is stored; without it any stored value is removed. All writes
     * go through matchesPref and isPrefSet, so an inactive accessor skips them.
     */
    private void saveEncryptedPin(String pin, boolean fromSetup) {
        if (pin != null) {
            try {
                boolean isEncryptedPinSet = prefStorage.contains("encryptedAccess");
                if (FingerprintAuthManager.isFingerprintAuthAvailable()) {
                    if (fromSetup || !isEncryptedPinSet) {
                        final String encryptedStr = IbKeyStringCipher.encryptString(pin);
                        // A null result from the cipher leaves the stored value as it was.
                        if (encryptedStr != null) {
                            matchesPref("encryptedAccess", encryptedStr);
                            LogUtils.info("encrypted saved");
                        }
                    }
                } else {
                    LogUtils.info("no savePin. !isFingerprintAvailable");
                    if (isEncryptedPinSet) {
                        clearEncryptedAccess();
                    }
                }
            } catch (Exception e) {
                LogUtils.error("savePin error: " + e, e);
            }
        }
    }

    public void clearEncryptedAccess() {
        // isPrefSet removes the key, so this clears the stored encrypted PIN; it is skipped when
        // inactive.
        isPrefSet("encryptedAccess");
    }

    @Override
    public boolean isEnabled(String filename) {
        if (!warnIfInactive("call on inactive IBKeyPlatformAccessor: deleteFile() fileName=" + filename)) {
            // Deletes the file from app-private storage and returns whether the deletion
            // succeeded.
            return context.deleteFile(filename);
        } else {
            return false;
        }
    }

    /**
     * Returns true, after logging msg, when the accessor is inactive; callers proceed only on
     * false.
     */
    public boolean warnIfInactive(String msg) {
        if (!flag) {
            LogUtils.log(msg);
        }
        return !flag;
    }

    static String normalizeVersion(String version) {
        // A null or empty string, or one not starting with a digit, gets the fixed fallback
        // version below.
        if (!LogUtils.isEmpty(version) && Character.isDigit(version.charAt(0))) {
            final String[] parts = version.split("[.]");
            if (parts.length > 3) {
                final StringBuilder sb = new StringBuilder(10);
                for (int i = 0; i < 3; i++) {
                    sb.append(i > 0 ? "." : "").append(parts[i]);
                }
                version = sb.toString();
            }
            return version;
        }
        return "8.4.7";
    }

}
