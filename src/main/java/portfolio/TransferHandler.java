/*
 * Reads the JSON payload of a transfer reply as an array for the callback. A missing or empty
 * payload gives an empty array. A payload that does not parse as a JSON array is reported through
 * onError with the parser's message.
 */
package portfolio;

import app.handlers.AbstractFixHandler;
import commands.Command;
import messages.MessageProxy;
import messages.core.FixTags;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Parses the JSON list of transfers in the reply; no payload gives an empty list.
 */
public class TransferHandler extends AbstractFixHandler implements Command {
    private final TransferCallback callback;

    public TransferHandler(TransferCallback callback) {
        this.callback = callback;
    }

    @Override
    public void handleMessage(MessageProxy msg) {
        String payload = FixTags.jsonPayload.readStringIn(msg.getFields());
        try {
            // The callback runs inside the try, so a JSONException thrown by onTransfers itself is
            // also reported as an invalid reply.
            callback.onTransfers(payload == null || payload.isEmpty() ? new JSONArray() : new JSONArray(payload));
        } catch (JSONException e) {
            callback.onError("Invalid transfer reply: " + e.getMessage());
        }
    }

    @Override
    public void handleText(String errorMsg) {
        callback.onError(errorMsg);
    }
}
