package atws.activity.base;

import atws.app.TwsPlatform;

/**
 * Implemented by objects that run inside the app host and are told when its state changes.
 */
public interface ActivityHost
{
    void onStateChanged2();

    TwsPlatform getAppHost();
}
