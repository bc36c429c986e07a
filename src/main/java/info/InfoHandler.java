package info;

import app.handlers.AbstractFixHandler;
import commands.Command;
import messages.MessageProxy;
import messages.core.FixTags;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns the JSON object of an info reply into name/value pairs, in the order the server sent.
 */
public class InfoHandler extends AbstractFixHandler implements Command {
    private final InfoCallback callback;

    public InfoHandler(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    public void handleMessage(MessageProxy msg) {
        String payload = FixTags.jsonPayload.readStringIn(msg.getFields());
        Map<String, String> info = new LinkedHashMap<>();
        if (payload != null && !payload.isEmpty()) {
            try {
                JSONObject json = new JSONObject(payload);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    info.put(key, json.optString(key));
                }
            } catch (JSONException e) {
                callback.onError("Invalid info reply: " + e.getMessage());
                return;
            }
        }
        callback.onInfo(info);
    }

    @Override
    public void handleText(String errorMsg) {
        callback.onError(errorMsg);
    }
}
