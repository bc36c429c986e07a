/*
 * Handles FYI messages: a good message's JSON payload is logged and handed to the property setter
 * with this handler as target. The FIX error text "No more responses" stops the FyiManager, and
 * any other FIX error text is only logged.
 */
package app.handlers;

import app.LogUtils;
import app.core.model.JsonPropertySetter;
import messages.MessageProxy;
import notify.FyiManager;

import org.json.JSONObject;

/**
 * Processes Fyi messages
 */
public class FyiHandler extends JsonMessageHandler implements JsonResponseHandler,NamedCapability{
	private final JsonPropertySetter<JsonMessageHandler> processor;
	private final FyiManager listener;

	public FyiHandler(JsonPropertySetter<JsonMessageHandler> processor, FyiManager listener) {
		this.processor = processor;
		this.listener = listener;
	}

	@Override
	protected void handleJson(JSONObject json,MessageProxy msg) {
		// The whole payload is logged; a missing or malformed payload arrives as null and is
		// reported without further processing.
		if (json == null) {
			LogUtils.logFailure("FYI message arrived without a readable JSON payload.");
			return;
		}
		LogUtils.logValue("processJson: " + json.toString(), true);
		this.processor.writeTo(json, this);
	}

	@Override
	public void handleText(String errorMsg) {
		// Only this exact text stops the listener; putting the constant first also copes with a
		// null text.
		if ("No more responses".equals(errorMsg)){
			this.listener.stop();
		}else{
			LogUtils.logFailure("FYI related errors should be received via JSON (apart from NoMore), but it's arrived via FIX. Message = "+errorMsg);
		}
	}

	@Override
	public String getLabel() {
		return "FYI";
	}
}
