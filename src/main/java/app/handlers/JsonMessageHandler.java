/*
 * Turns the jsonPayload field of a non-error message into a JSONObject for subclasses; handleJson
 * receives null when the field is absent or fails to parse.
 */
package app.handlers;

import static messages.core.FixTags.jsonPayload;

import app.LogUtils;
import messages.MessageProxy;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonMessageHandler extends AbstractFixHandler {

	@Override
	protected void handleMessage(MessageProxy msg) {
		handleJson(JsonMessageHandler.extractJson(msg),msg);
	}

	public static JSONObject extractJson(MessageProxy msg) {
		String textJson = jsonPayload.get(msg.getFields());
		if (textJson != null) {
			try {
				return new JSONObject(textJson);
			} catch (JSONException e) {
				LogUtils.logError("Error parsing JSONObject", e);	
			}
		}
		return null;
	}

	protected abstract void handleJson(JSONObject json,MessageProxy msg);
}
