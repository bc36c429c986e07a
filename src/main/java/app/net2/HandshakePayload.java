package app.net2;

import app.LogUtils;

import messages.Message2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * this abstract class builds the json payload of a handshake ("HS") request. subclasses add
 * their own fields to the "P" object.
 */
public abstract class HandshakePayload
{
    private final String sessionKey;
    private final String messageId;
    private final String requestId;

    public String getRequestId()
    {
        return requestId;
    }

    public HandshakePayload(String sessionKey, String messageId)
    {
        this.sessionKey = sessionKey;
        this.messageId = messageId;
        // Each payload gets a fresh id when constructed, so calling toJson again reuses the same
        // "RI".
        this.requestId = Message2.nextId();
    }

    /**
     * formats the payload into a json object and then returns the proper request part
     * as a string, or null if the json could not be built.
     */
    public String toJson(String json)
    {
        final JSONObject root = new JSONObject();
        try
        {
            root.put("T", "HS");
            if(sessionKey != null)
                root.put("V", sessionKey);
            if(!LogUtils.isEmpty(requestId))
                root.put("RI", requestId);
            JSONObject body = new JSONObject();
            if(messageId != null)
                body.put("MID", messageId);
            // Subclass fields are added before "TI" and "STN", so those keys override any the
            // subclass set with the same name.
            addFields(body);
            JSONArray tokens = getTokens();
            if(tokens != null)
                body.put("TI", tokens);
            // An extra json string that is not a valid object causes the whole payload to be
            // returned as null.
            if(LogUtils.isNotEmpty(json))
                body.put("STN", new JSONObject(json));
            root.put("P", body);
        }
        catch(JSONException e)
        {
            LogUtils.logValue("Error creating handshake payload: " + e.getMessage(), true);
            return null;
        }

        return root.toString();
    }

    protected JSONArray getTokens()
    {
        return null;
    }

    protected abstract void addFields(JSONObject body)
            throws JSONException;
}
