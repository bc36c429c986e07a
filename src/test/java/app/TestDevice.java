package app;

/**
 * The device the tests run on. The app sets its DeviceIdentity when it starts, before any message
 * is built; tests that build messages install this one the same way. Under Robolectric the device
 * also gets the ANDROID_ID that every device has from its first start (the host leaves it empty).
 */
public final class TestDevice extends DeviceIdentity {

    /** The device's Settings.Secure.ANDROID_ID: 64 bits in hex, as Android makes it. */
    public static final String ANDROID_ID = "7c3f5a91d2e8b046";

    public static void install() {
        if (getInstance() == null) {
            setInstance(new TestDevice());
        }
        setAndroidId();
    }

    /** Gives the Robolectric device its ANDROID_ID (nothing outside Robolectric). */
    public static void setAndroidId() {
        android.app.Application application = org.robolectric.RuntimeEnvironment.getApplication();
        if (application != null) {
            android.provider.Settings.Secure.putString(application.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, ANDROID_ID);
        }
    }

    @Override public void refresh() { }
    @Override public String getImei() { return "1.0"; }
    @Override public String getModel() { return "X1"; }
    @Override public String getManufacturer() { return "Acme"; }
    @Override public String getOsVersion() { return "15"; }
    @Override public boolean isRooted() { return false; }
    @Override public String getDeviceModel() { return "en_US"; }
    @Override public String getDeviceManufacturer() { return ""; }
    @Override public String getAndroidId() { return "WIFI"; }
    @Override public String getScreenSize() { return "1080x2400"; }
    @Override public String getBrand() { return "acme"; }
    @Override public String getSerial() { return "SERIAL01"; }
    @Override public String getHardwareId() { return "hw123456"; }
    @Override public boolean isNetworkConnected() { return false; }
    @Override public boolean isSimulator() { return false; }
    @Override public String getDeviceType() { return "phone"; }
}
