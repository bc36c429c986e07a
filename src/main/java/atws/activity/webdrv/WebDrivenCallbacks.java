package atws.activity.webdrv;

import android.content.res.Resources;

/**
 * Accessors used by the web driven screens.
 */
public interface WebDrivenCallbacks {

    /**
     * Resets the loading state.
     */
    void resetLoading();

    Resources getResources();

    void loadUrl(String string);

    void sendToWebApp(String string);

    void sendHttpResponse(String string);

    String getUrl();
}
