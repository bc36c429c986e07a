package app;

/**
 * The device the tests run on. The app sets its DeviceIdentity when it starts, before any message
 * is built; tests that build messages install this one the same way.
 */
public final class TestDevice extends DeviceIdentity {

    public static void install() {
        if (getInstance() == null) {
            setInstance(new TestDevice());
        }
    }

    @Override public void refresh() { }
    @Override public String getAppVersion() { return "1.0"; }
    @Override public String getModel() { return "X1"; }
    @Override public String getManufacturer() { return "Acme"; }
    @Override public String getOsVersion() { return "15"; }
    @Override public boolean isRooted() { return false; }
    @Override public String getLocale() { return "en_US"; }
    @Override public String getCarrier() { return ""; }
    @Override public String getNetworkType() { return "WIFI"; }
    @Override public String getScreenSize() { return "1080x2400"; }
    @Override public String getBrand() { return "acme"; }
    @Override public String getSerial() { return "SERIAL01"; }
    @Override public String getHardwareId() { return "hw123456"; }
    @Override public boolean isEmulator() { return false; }
    @Override public boolean isTablet() { return false; }
    @Override public String getDeviceType() { return "phone"; }
}
