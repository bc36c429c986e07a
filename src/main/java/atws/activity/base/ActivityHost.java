package atws.activity.base;

import atws.app.TwsPlatform;

/**
 * Implemented by objects that run inside the app host and are told when its state changes.
 */
public interface ActivityHost
{
    void onHostStateChanged();

    TwsPlatform getAppHost();

    /**
     * The platform this host runs on; the same as the app host.
     */
    default TwsPlatform getPlatform()
    {
        return getAppHost();
    }

    /**
     * Called when the session switches back to read-write access; by default the host redraws
     * itself as on any state change.
     */
    default void updateAccessMode()
    {
        onHostStateChanged();
    }
}
