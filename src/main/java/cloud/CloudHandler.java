package cloud;

import app.handlers.AbstractFixHandler;
import commands.Command;
import messages.MessageProxy;
import messages.core.FixTags;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the JSON payload of a cloud storage reply. A reply without payload gives an empty
 * result; a payload that is not JSON is reported as an error.
 */
public class CloudHandler extends AbstractFixHandler implements Command {
    private final CloudCallback callback;

    public CloudHandler(CloudCallback callback) {
        this.callback = callback;
    }

    @Override
    public void handleMessage(MessageProxy msg) {
        String payload = FixTags.jsonPayload.readStringIn(msg.getFields());
        try {
            callback.onResult(payload == null || payload.isEmpty() ? new JSONObject() : new JSONObject(payload));
        } catch (JSONException e) {
            callback.onError("Invalid cloud reply: " + e.getMessage());
        }
    }

    @Override
    public void handleText(String errorMsg) {
        callback.onError(errorMsg);
    }
}
