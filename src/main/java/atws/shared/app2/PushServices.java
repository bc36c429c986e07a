package atws.shared.app2;

import android.app.Application;

import atws.shared.app.BaseTwsPlatform;

import com.raltara.service.PushConnectionHandler;
import com.raltara.service.PushEventListener;

/**
 * Services for the push notification logic
 */
public interface PushServices {

    /**
     * Gives the push logic the application, the platform and the connection handler.
     */
    Application getApplication();

    void setListener(PushEventListener pushEventListener);

    /**
     * Can be checked before getConnectionHandler is used.
     */
    boolean isAvailable();

    BaseTwsPlatform getPlatform();

    PushConnectionHandler getConnectionHandler();
}
