package atws.shared.app2;

import android.app.Application;
import android.content.Context;

import atws.shared.app.BaseTwsPlatform;

import com.raltara.service.PushConnectionHandler;
import com.raltara.service.PushEventListener;
import com.raltara.service.PushServiceConfig;

/**
 * Services for the push notification logic
 */
public interface PushServices {

    /**
     * Gives the push logic the application, the platform and the connection handler.
     */
    Application getApplication();

    /** The application context. */
    Context getContext();

    /** The context the platform runs in (the application). */
    Context getPlatformContext();

    /** Context cached for the IB Key data; setting null makes the next get load it again. */
    Context getAppData();

    void setAppData(Context appData);

    void setListener(PushEventListener pushEventListener);

    /**
     * Can be checked before getPushHandler is used.
     */
    boolean isReady();

    /** True while no screen of the app is in front. */
    boolean isBackground();

    /** True for a debuggable build: resource lookups before start-up then fail hard. */
    boolean isStrictMode();

    /** The scale of the display (font scale of the configuration). */
    float getDisplayScale();

    /** 1 for the tablet layout, 2 for the phone layout (see ViewUtils.isTablet(int)). */
    int getLayoutMode();

    BaseTwsPlatform getPlatform();

    void startOrStopRaltaRaService(PushServiceConfig config);

    PushConnectionHandler getPushHandler();
}
