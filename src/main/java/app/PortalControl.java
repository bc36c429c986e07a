package app;

/**
 * Device facts the portal pages are chosen by, read from the installed DeviceIdentity.
 */
public class PortalControl {
    private static final PortalControl INSTANCE = new PortalControl();

    public static PortalControl getInstance() {
        return INSTANCE;
    }

    public boolean isTablet() {
        DeviceIdentity identity = DeviceIdentity.getInstance();
        return identity != null && identity.isSimulator();
    }
}
