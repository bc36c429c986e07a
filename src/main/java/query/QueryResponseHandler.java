/*
 * Reads the JSON text from the message's jsonString field, takes the object named by PARAM_TYPE,
 * and converts it through ExpiriesJson into TimedSnapshot results for the callback. A
 * JSONException from parsing or a missing key goes through handleText to onError, so the callback
 * gets exactly one of the two calls.
 */
package query;

import java.util.List;

import app.core.protocol.MessageTypes;
import app.handlers.AbstractFixHandler;
import messages.MessageProxy;
import messages.core.FixTags;
import app.json.chain.OptionChainJson;
import ah.data.model.TimedSnapshot;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryResponseHandler extends AbstractFixHandler {

    private QueryCallback callback;

    public QueryResponseHandler(QueryCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void handleMessage(MessageProxy msg) {
        String response = FixTags.jsonString.extract(msg.getFields());
        try {
            JSONObject json = new JSONObject(response);

            OptionChainJson.ExpiriesJson expiriesJson = new OptionChainJson.ExpiriesJson(
                    1,
                    json.getJSONObject(MessageTypes.PARAM_TYPE.getName())
            );

            List<TimedSnapshot> result = expiriesJson.toModel();
            callback.onResult(result);
        } catch (JSONException je) {
            handleText(je.getMessage());
        }
    }

    @Override
    protected void handleText(String msg) {
        callback.onError(msg);
    }
}
