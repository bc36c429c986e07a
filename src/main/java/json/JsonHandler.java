package json;

import app.handlers.AbstractFixHandler;
import messages.MessageProxy;
import messages.core.FixTags;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the JSON body of a reply and hands it to the callback with the reply as its context; a
 * failed reply or a body that is no JSON object reaches the callback as an error.
 */
public class JsonHandler extends AbstractFixHandler {
    private final JsonCallback callback;

    public JsonHandler(JsonCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void handleMessage(MessageProxy msg) {
        String body = FixTags.jsonPayload.readStringIn(msg.getFields());
        if (body == null) {
            callback.onError("no JSON body in reply");
            return;
        }
        try {
            callback.onJson(new JSONObject(body), msg);
        } catch (JSONException e) {
            callback.onError("malformed JSON reply: " + e.getMessage());
        }
    }

    @Override
    protected void handleText(String errorMsg) {
        callback.onError(errorMsg);
    }
}
