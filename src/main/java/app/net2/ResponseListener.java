/*
 * Receives what ClientRequest forwards: parsed JSON with its message, or plain text.
 */
package app.net2;

import messages.MessageProxy;

import org.json.JSONObject;

public interface ResponseListener
{
    void onResponse(JSONObject fields, MessageProxy message);

    void onText(String text);
}
