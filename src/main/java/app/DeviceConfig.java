package app;

/**
 * Device facts for UI decisions, read from the installed DeviceIdentity.
 */
public class DeviceConfig {
    private static final DeviceConfig INSTANCE = new DeviceConfig();

    public static DeviceConfig instance() {
        return INSTANCE;
    }

    public boolean isTablet() {
        DeviceIdentity identity = DeviceIdentity.getInstance();
        return identity != null && identity.isSimulator();
    }
}
