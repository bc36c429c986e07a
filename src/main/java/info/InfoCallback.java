package info;

import java.util.Map;

/**
 * Receives the session information the server holds about the client, as name/value pairs.
 */
public interface InfoCallback {
    void onInfo(Map<String, String> info);

    void onError(String error);
}
