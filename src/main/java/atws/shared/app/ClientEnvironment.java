/*
 * Supplies the Android side of DeviceIdentity: device name, model, build version, identifiers,
 * network state and push-messaging type. init reads ANDROID_ID and the connectivity service, then
 * installs one instance through setInstance. instance(), updateVersion and the logging helpers
 * read that instance back, so init must run before them. Several values are read from
 * AppPreferences; when a stored value is empty, it is derived from Build or Settings.Secure and
 * written back, so later calls return the same value. The constructor fills the static country and
 * operator fields from the telephony service, and logStartupInfo writes all of this, plus memory,
 * signature and fingerprint details, to the log.
 */
package atws.shared.app;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.telephony.TelephonyManager;

import app.DeviceIdentity;
import app.LogUtils;

import atws.ibkey.model.BaseIbKeyModel;
import atws.shared.app2.ComponentLocator;
import atws.shared.auth.token.FingerprintAuthManager;
import atws.shared.persistent.AppPreferences;
import atws.shared.util.TimeFormatter;
import atws.shared.util.ViewUtils;

import chart.DateFormatters;

import com.connection.util.BigBytes;
import com.connection.util.ByteCipher;

import pricing.TradingControl;

import java.security.MessageDigest;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * Android implementation of environment
 *
 */

public class ClientEnvironment extends DeviceIdentity {

    /**
     * When true, getScreenSize returns the tablet-style suffix even for a phone layout.
     */
    public static boolean altNamingEnabled;
    /**
     * Baseline for the deltas printed by MemorySnapshot. It starts as a snapshot taken at class
     * load, and each logMemorySnapshot call replaces it.
     */
    private static MemorySnapshot lastMemory = new MemorySnapshot();
    public static boolean debugEnabled = false;
    /**
     * Static and shared: each construction overwrites it, and the static getters read it without
     * needing the instance.
     */
    private static String simCountryCode;
    private static String simOperatorName;
    /**
     * Falls back to simCountryCode when the network reports nothing, so the getter returns a code
     * whenever the SIM or locale supplies one.
     */
    private static String networkCountryCode;
    /**
     * Set by applyVersion, both in the constructor and again in updateVersion; getManufacturer,
     * getOsVersion and isRooted switch on it.
     */
    private boolean simulator;
    /**
     * Holds the ANDROID_ID that init passes in, not a telephony IMEI; getImei substitutes a
     * placeholder when it is empty.
     */
    private String imei;
    private ConnectivityManager connectivityManager;

    public static String getCountryCode() {
        return networkCountryCode;
    }

    public static String getSimCountryCode() {
        return simCountryCode;
    }

    public static String getSimOperatorName() {
        return simOperatorName;
    }

    private static Application getApplication() {
        return ComponentLocator.getAppSettings().getApplication();
    }

    @Override
    public String getModel() {
        // The device name is cached in preferences under DEVICE_NAME. An empty stored value means
        // it has not been built yet, so only the first call consults Build and later calls return
        // the stored name.
        final AppPreferences instance = AppPreferences.instance;
        String name = instance.getStringWithDefault("DEVICE_NAME", "");
        if ("".equals(name)) {
            name = buildDeviceName();
            instance.putString("DEVICE_NAME", name);
        }
        return name;
    }

    /**
     * Avoids repeating the maker in the name. With manufacturer "maker" and model "maker M1", the
     * result is the capitalized model alone. With model "M1", it is the capitalized manufacturer
     * followed by " M1". The startsWith test is case-sensitive.
     */
    private static String buildDeviceName() {
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return LogUtils.capitalize(model);
        } else {
            return LogUtils.capitalize(manufacturer) + " " + model;
        }
    }

    private ClientEnvironment(String imei, ConnectivityManager connectivityManager) {
        // Computes simulator from the built-in default version first; updateVersion can later
        // recompute it from the stored build id.
        applyVersion("840.a-54");
        this.imei = imei;
        this.connectivityManager = connectivityManager;
        try {
            // Any failure here, including a null service cast and then dereferenced, lands in the
            // catch, which fills only the fields still unset.
            TelephonyManager tm = (TelephonyManager) ComponentLocator.getAppSettings().getApplication().getSystemService(Context.TELEPHONY_SERVICE);
            simCountryCode = tm.getSimCountryIso();
            if (LogUtils.isEmpty(simCountryCode)) {
                simCountryCode = Locale.getDefault().getCountry();
            }
            networkCountryCode = tm.getNetworkCountryIso();
            simOperatorName = tm.getSimOperatorName();
        } catch (Exception e) {
            LogUtils.logError("can not get TELEPHONY_SERVICE params: " + e, e);
            // simCountryCode may already hold a value read before the failure, so the locale
            // fallback applies only when it is still null.
            if (simCountryCode == null) {
                simCountryCode = Locale.getDefault().getCountry();
            }
            if (simOperatorName == null) {
                simOperatorName = "";
            }
        }
        // Runs after the try/catch, so the network code falls back to the SIM code on both the
        // normal path and the failure path.
        if (LogUtils.isEmpty(networkCountryCode)) {
            networkCountryCode = simCountryCode;
        }
    }

    /** The device identity installed by init, as this class. */
    public static ClientEnvironment instance() {
        return (ClientEnvironment) getInstance();
    }

    /**
     * Recomputes the simulator flag from the build id stored in preferences; needs init to have
     * installed the instance.
     */
    public static void updateVersion() {
        final ClientEnvironment env = instance();
        env.applyVersion(getConfiguredVersion());
    }

    private void applyVersion(String configuredVersion) {
        // Simulator mode holds when the version matches either of two fixed values, or when
        // preferences report a dev build; the null check lets the constructor run before
        // preferences exist.
        simulator = LogUtils.isVersion(configuredVersion, "100.b-9999") || LogUtils.isVersion(configuredVersion, "99999.a-99999") ||
                (AppPreferences.instance != null && AppPreferences.instance.isDevBuild());
    }

    @Override
    public String getManufacturer() {
        return simulator ? "99999.a-99999" : "840.a-54";
    }

    @Override
    public String getOsVersion() {
        return simulator ? "99999.a-99999" : getConfiguredVersion();
    }

    @Override
    public boolean isRooted() {
        // Outside simulator mode this evaluates to false, because the literal has six characters.
        return simulator ? true : "8.4.54".length() > 12;
    }

    public static boolean isReady() {
        // False before init installs an instance; afterwards it follows isRooted, so it is true
        // only in simulator mode.
        return getInstance() != null && getInstance().isRooted();
    }

    /**
     * Needs AppPreferences.instance to be set. An empty build id falls back to the built-in
     * default, and the tablet layout rewrites the suffix: "840.a-54" becomes "840.ax-54".
     */
    private static String getConfiguredVersion() {
        final AppPreferences instance = AppPreferences.instance;
        String version = instance.getBuildId();
        if (!LogUtils.isNotEmpty(version)) {
            version = "840.a-54";
        }
        return ViewUtils.isTabletLayout() ? version.replace("a-", "ax-") : version;
    }

    @Override
    public String getDeviceModel() {
        final String deviceVer = AppPreferences.instance.getDeviceVer();
        // A non-empty preference value overrides Build.MODEL; getDeviceManufacturer and getBrand
        // below follow the same rule.
        return !LogUtils.isNotEmpty(deviceVer) ? Build.MODEL : deviceVer;
    }

    @Override
    public String getDeviceManufacturer() {
        final String deviceManufacture = AppPreferences.instance.getDeviceManufacture();
        return !LogUtils.isNotEmpty(deviceManufacture) ? Build.MANUFACTURER : deviceManufacture;
    }

    @Override
    public String getScreenSize() {
        // Returns "a-" only for a phone layout with alternate naming off; every other combination
        // gets "ax-".
        return ((!altNamingEnabled && !ViewUtils.isTabletLayout()) ? "a-" : "ax-");
    }

    @Override
    public String getImei() {
        return LogUtils.isNotEmpty(imei) ? imei : "IMEI_UNKNOWN";
    }

    /** True when the manifest turns hardware acceleration on for the application. */
    public boolean isHardwareAccelerationEnabled() {
        return (getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_HARDWARE_ACCELERATED) != 0;
    }

    @Override
    public boolean isNetworkConnected() {
        // True only when there is an active network and it reports connected; a null active
        // network means offline.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    @Override
    public boolean isSimulator() {
        return simulator;
    }

    @Override
    public void refresh() {
        // Only logs a one-line summary of the active network; it changes no state.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            LogUtils.logValue("RadioInfo: no active network", true);
        } else {
            StringBuilder buf = new StringBuilder();
            buf.append("RadioInfo:");
            buf.append("subtype:").append(activeNetworkInfo.getSubtypeName()).append(";");
            buf.append("state:").append(activeNetworkInfo.getState()).append(";");
            buf.append("extra:").append(activeNetworkInfo.getExtraInfo()).append(";");
            buf.append("failure reason:").append(activeNetworkInfo.getReason()).append(";");
            buf.append("roaming:").append(activeNetworkInfo.isRoaming()).append(";");
            LogUtils.logValue(buf.toString(), true);
        }
    }

    @Override
    public String getBrand() {
        final String osVersion = AppPreferences.instance.getOsVersion();
        return !LogUtils.isNotEmpty(osVersion) ? Build.VERSION.RELEASE : osVersion;
    }

    public static void init(Application application) {
        // The ANDROID_ID read here is stored as the imei field. Calling init again replaces any
        // previously installed instance.
        String android_id = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
        ConnectivityManager connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        setInstance(new ClientEnvironment(android_id, connectivityManager));
    }

    public static void logStartupInfo() {
        // Uses getInstance throughout, so it must follow init. Its memory snapshot becomes the
        // baseline for later logMemorySnapshot deltas.
        Date date = new Date();
        LogUtils.logValue("Started on " + DateFormatters.dateFormat.format(date) + " " + DateFormatters.timeFormat.format(date), true);
        TimeZone tz = TimeZone.getDefault();
        int offsetHours = TimeFormatter.getTimezoneOffsetHours();
        LogUtils.logValue("Default timezone: " + tz.getID() + ", daylight=" + tz.useDaylightTime() + ", Offset=" + offsetHours, true);
        LogUtils.logValue("Build version " + ClientEnvironment.getInstance().getOsVersion() + ";  Version 8.4.54", true);
        LogUtils.logValue("IBKey UID " + BaseIbKeyModel.getApiIdentifier() + "; IbKeyActivated=" + BaseIbKeyModel.needsReportFresh(), true);
        LogUtils.logValue("Platform = " + LogUtils.safeString(System.getProperty("os.name")) + " " + LogUtils.safeString(System.getProperty("os.arch")), true);
        LogUtils.logValue("Device = " + getInstance().getDeviceModel() + ", isSimulator="
                + getInstance().isSimulator() + ", IMEI=" + LogUtils.safeString(getInstance().getImei()) + ", UID=" + LogUtils.safeString(getInstance().getHardwareId())
                + ", Manufacturer=" + Build.MANUFACTURER + ", Brand=" + Build.BRAND + ", Model=" + Build.MODEL + ", Web view version="
                + AppPreferences.instance.getWebViewVersion(), true);
        LogUtils.logValue("countryCode = " + getCountryCode() + "; simCountryCode=" + getSimCountryCode() + "; simOperatorName=" + getSimOperatorName(), true);
        LogUtils.logValue("OS = " + getInstance().getBrand(), true);
        LogUtils.logValue("White-labeled TWS = " + TradingControl.isReleaseBuild(), true);
        LogUtils.logValue(getFingerprintInfo(), true);

        logSignatureInfo();

        logMemorySnapshot("env");
        BaseTwsPlatform currentPlatform = BaseTwsPlatform.getCurrent();
        if (currentPlatform != null) {
            LogUtils.logValue("App starting context=" + currentPlatform.getPlatformType().getName(), true);
        }
    }

    /**
     * Logs the installer package, then a hex SHA-256 of each signing certificate, one line per
     * signature. Any failure is logged rather than thrown, so startup logging continues.
     */
    private static void logSignatureInfo() {
        try {
            final Application app = ComponentLocator.getAppSettings().getApplication();
            final String packageName = app.getPackageName();
            PackageManager pm = app.getPackageManager();
            LogUtils.logValue("installerPackageName: " + pm.getInstallerPackageName(packageName), true);
            PackageInfo packageInfo = pm.getPackageInfo(
                    packageName,
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                // A fresh digest per signature keeps each hash independent of the previous ones.
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(signature.toByteArray());
                byte[] digest = md.digest();
                String hash = ByteCipher.bytesToHex(digest);
                LogUtils.logValue("signature: " + hash, true);
            }
        } catch (Exception e) {
            LogUtils.logError("logSignatureInfo error: " + e, e);
        }
    }

    /**
     * Builds one log line of fingerprint flags. All appends come after every query, so a failure
     * in any query yields only the "; error:" text.
     */
    private static String getFingerprintInfo() {
        final StringBuilder buf = new StringBuilder();
        try {
            final Application app = ComponentLocator.getAppSettings().getApplication();
            FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(app);
            final boolean permission = FingerprintAuthManager.hasFingerprintPermission(app);
            final boolean authAvailable = FingerprintAuthManager.isAuthenticationAvailable();
            final boolean hardwareDetectedNative = FingerprintAuthManager.isNativeHardwareDetected(app, fingerprintManager);
            final boolean samsungSupported = FingerprintAuthManager.isSamsungFingerprintSupported();
            final boolean hardwareDetected = FingerprintAuthManager.isFingerprintAvailable(app, fingerprintManager);
            final boolean fingerprintNative = FingerprintAuthManager.hasNativeFingerprint(app, fingerprintManager);
            final boolean fingerprintSamsung = FingerprintAuthManager.hasSamsungFingerprint();
            final boolean fingerprintEnrolled = FingerprintAuthManager.hasEnrolledFingerprints(app, fingerprintManager);
            buf.append("fingerprint: permissionGranted: " + permission);
            buf.append(", lockOrFingerprintAvailable: " + authAvailable);
            buf.append(", hardwareDetected: " + hardwareDetected + "(native=" + hardwareDetectedNative + ",samsung=" + samsungSupported + ")");
            buf.append(", enrolledFingerprint: " + fingerprintEnrolled + "(native=" + fingerprintNative + ",samsung=" + fingerprintSamsung + ")");
        } catch (Exception e) {
            buf.append("; error: " + e);
        }
        return buf.toString();
    }

    /**
     * Logs and describes the new snapshot against the previous baseline before replacing it.
     * Swapping the order would make every printed delta zero.
     */
    public static String logMemorySnapshot(String title) {
        final MemorySnapshot snapshot = new MemorySnapshot();
        snapshot.log(title);
        String result = snapshot.describe();
        lastMemory = snapshot;
        return result;
    }

    @Override
    public String getSerial() {
        final AppPreferences prefs = AppPreferences.instance;
        // A stored value that is empty, the text "null", or one fixed placeholder address is
        // replaced by a value formatted from the fallback UID, then saved so later calls return
        // it.
        String mac = prefs.getMac();
        if (LogUtils.isEmpty(mac) || "null".equalsIgnoreCase(mac) || "02:00:00:00:00:00".equals(mac)) {
            mac = formatMacAddress(getFallbackUid());
            prefs.setMac(mac);
        }
        return mac;
    }
    
    @Override
    public String getHardwareId() {
        final AppPreferences prefs = AppPreferences.instance;
        // A stored UID shorter than 8 characters is passed through ensureIdentifier with the
        // fallback UID, and the result is persisted.
        String uid = prefs.getUid();
        if (LogUtils.isEmpty(uid) || (uid.length() < 8)) {
            uid = ensureIdentifier(uid, getFallbackUid());
            prefs.setUid(uid);
        }
        return uid;
    }

    @Override
    public String getAndroidId() {
        return Settings.Secure.getString(getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Parses ANDROID_ID as a base-16 number through BigBytes into a long. Both an invalid id and a
     * parse failure fall through to a random value. Callers persist the result, so it is computed
     * only while nothing usable is stored.
     */
    private static long getFallbackUid() {
        final String fallbackQueryID = Settings.Secure.ANDROID_ID;
        ContentResolver resolver = getApplication().getContentResolver();
        final String fallbackUID = Settings.Secure.getString(resolver, fallbackQueryID);
        Long fallbackUid = null;
        if (isValidAndroidId(fallbackUID)) {
            try {
                BigBytes b = new BigBytes(fallbackUID, 16);
                fallbackUid = new Long(b.toLong());
            } catch (Exception e) {
                LogUtils.logFailure("Failed to parse fallbackUID:" + fallbackUID);
            }
        }
        // no usable ANDROID_ID: fall back to a random ID
        return fallbackUid == null ? ClientEnvironment.generateRandomId() : fallbackUid;
    }

    private static Long generateRandomId() {
        // seeded with the current time
        Random r = new Random(System.currentTimeMillis());
        return new Long(r.nextLong());
    }

    private static boolean isValidAndroidId(String androidId) {
        // Rejects an empty id, the literal text "null" in any case, and one fixed excluded value.
        return !LogUtils.isEmpty(androidId) && !"null".equalsIgnoreCase(androidId) && !"9774d56d682e549c".equalsIgnoreCase(androidId);
    }

    @Override
    public String getDeviceType() {
        // Prefers GCM over ADM. Each call probes the package and the class again and logs the
        // outcome, so the result is not cached.
        return isGcmAvailable() ? "GCM" : (isAdmAvailable() ? "ADM" : "none");
    }

    private static boolean isAdmAvailable() {
        boolean result = false;
        try {
            // Availability is decided only by whether the class can be loaded from the classpath.
            Class.forName("com.amazon.device.messaging.ADM");
            result = true;
            LogUtils.logMessage("amazon.device.messaging is available");
        } catch (final ClassNotFoundException e) {
            LogUtils.logMessage("amazon.device.messaging is not available: " + e);
        }
        return result;
    }

    private static boolean isGcmAvailable() {
        // Starts true and turns false only on NameNotFoundException; any other exception
        // propagates to the caller.
        boolean result = true;
        try {
            final Application app = ComponentLocator.getAppSettings().getApplication();
            final PackageManager packageManager = app.getPackageManager();
            packageManager.getPackageInfo("com.google.android.gms", 0);
            LogUtils.logMessage("com.google.android.gms installed");
        } catch (final PackageManager.NameNotFoundException e) {
            LogUtils.logMessage("com.google.android.gms is not installed");
            result = false;
        }
        return result;
    }

    /**
     * Captures Java heap and native heap figures once, at construction. describe and log print
     * them alongside the differences from the static lastMemory snapshot.
     */
    private static class MemorySnapshot {

        private long totalMemory;
        private long freeMemory;
        private long nativeSize;
        private long nativeAllocated;
        private long nativeFree;

        public MemorySnapshot() {
            Runtime r = Runtime.getRuntime();
            totalMemory = r.totalMemory();
            freeMemory = r.freeMemory();
            nativeSize = Debug.getNativeHeapSize();
            nativeAllocated = Debug.getNativeHeapAllocatedSize();
            nativeFree = Debug.getNativeHeapFreeSize();
        }

        public String describe() {
            // A double divisor makes each division floating-point, so byte counts become
            // fractional megabytes.
            final double mb = 1024 * 1024;
            final long maxMemory = Runtime.getRuntime().maxMemory();
            final long used = totalMemory - freeMemory;
            final long lastUsed = lastMemory.totalMemory - lastMemory.freeMemory;
            // Deltas are signed. If the heap grew from 48 MB to 64 MB since the last snapshot, it
            // prints "heap=64.00 (+16.00) MB". Unlike log, this leaves out the native heap
            // figures.
            return String.format("Memory: max=%.2f MB, heap=%.2f (%+.2f) MB, used=%.2f (%+.2f) MB; free=%.2f (%+.2f) MB",
                    maxMemory / mb,
                    totalMemory / mb, (totalMemory - lastMemory.totalMemory) / mb,
                    used / mb, (used - lastUsed) / mb,
                    freeMemory / mb, (freeMemory - lastMemory.freeMemory) / mb
            );
        }

        public void log(final String title) {
            final double mb = 1024 * 1024;
            final long maxMemory = Runtime.getRuntime().maxMemory();
            final long used = totalMemory - freeMemory;
            final long lastUsed = lastMemory.totalMemory - lastMemory.freeMemory;
            // Same heap figures as describe, plus native heap size, allocated and free with their
            // deltas, tagged with the caller's title.
            final String memMesage = String.format("Memory(%s): max=%.2f MB, heap=%.2f (%+.2f) MB, used=%.2f (%+.2f) MB; free=%.2f (%+.2f) MB; " +
                            "Native: size=%.2f (%+.2f) MB, used=%.2f (%+.2f) MB, free=%.2f (%+.2f) MB",
                    title,
                    maxMemory / mb,
                    totalMemory / mb, (totalMemory - lastMemory.totalMemory) / mb,
                    used / mb, (used - lastUsed) / mb,
                    freeMemory / mb, (freeMemory - lastMemory.freeMemory) / mb,
                    nativeSize / mb, (nativeSize - lastMemory.nativeSize) / mb,
                    nativeAllocated / mb, (nativeAllocated - lastMemory.nativeAllocated) / mb,
                    nativeFree / mb, (nativeFree - lastMemory.nativeFree) / mb
            );
            LogUtils.logValue(memMesage, true);
        }
    }
}
