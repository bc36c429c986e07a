package cloud;

import org.json.JSONObject;

/**
 * Receives the reply of a cloud storage request: its JSON result, or the error text.
 */
public interface CloudCallback {
    void onResult(JSONObject result);

    void onError(String error);
}
