/*
 * Wraps a JSON message for sending: a "JP" message gets the caller's request id, the JSON
 * message's version and its serialization in FIX encoding, with no id assigned here.
 */
package app.dispatch;

import static messages.core.FixTags.jsonPayload;
import static messages.core.FixTags.protocolVersion;
import static messages.core.FixTags.requestId;

import app.core.message.MessageWriter.Encoding;
import app.core.model.JsonMessage;
import messages.Message2;

public class SessionInitMessage extends Message2 {
	public SessionInitMessage(JsonMessage init, String reqID) {
		super("JP");
		add(requestId.create(reqID)); 					// Set request id
		add(protocolVersion.create(init.getVersion())); 		// Set Version from json message
		add(jsonPayload.create(init.serialize(Encoding.FIX_ECONDING)));	// Set JSON payload
	}
}
