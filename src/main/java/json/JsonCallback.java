package json;

import messages.MessageContext;
import org.json.JSONObject;

/**
 * Receives the JSON body of a reply with the context of its message, or the error text.
 */
public interface JsonCallback {
    void onJson(JSONObject json, MessageContext context);

    void onError(String errorMessage);
}
