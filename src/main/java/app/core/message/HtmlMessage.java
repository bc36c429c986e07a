/*
 * Builds an outgoing HTML request of type HTML at version 1. It carries only the item id, written
 * under the id property, and takes its type from getType2.
 */
package app.core.message;

import app.core.model.JsonMessage;
import app.core.model.JsonProperty;
import app.core.model.TypedKey;
import app.core.protocol.MessageTypeRegistry;
import app.core.protocol.MessageTypes;

public class HtmlMessage extends JsonMessage {
	
	private static final JsonProperty<?>[] FIELDS = new JsonProperty<?>[]{MessageTypes.ID_TYPE};	
	
	@Override
	public TypedKey getType() {
		return getType2();
	}

	HtmlMessage(String itemId){
		super(MessageTypeRegistry.MessageType.HTML,1, false);
		writeString(MessageTypes.ID_TYPE, itemId);
	}

	
	
}
