package atws.activity.webdrv;

import android.content.res.Resources;

/**
 * The view side of a web driven subscription: it shows the web app files and passes messages and
 * http responses to the web app.
 */
public interface WebDrivenConsumer {
    /**
     * Loads the web app content (the html of the downloaded file).
     */
    void loadData(String data);

    /**
     * @return the content loaded last, or null when nothing is loaded yet.
     */
    String getLoadedContent();

    /**
     * Drops the loaded content and the loading state, when the subscription ends.
     */
    void cleanup();

    void sendToWebApp(String data);

    void deliverHttpResponse(String response);

    Resources getResources();
}
