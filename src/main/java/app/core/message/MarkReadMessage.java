/*
 * Builds an outgoing MARK_READ request at version 1 that carries the item id and a boolean status.
 * The status is stored under the request property.
 */
package app.core.message;

import app.core.model.JsonMessage;
import app.core.model.TypedKey;
import app.core.protocol.MessageTypeRegistry;
import app.core.protocol.MessageTypes;

public class MarkReadMessage extends JsonMessage {

	
	
	@Override
	public TypedKey getType() {
		return getType2();
	}

	MarkReadMessage(String itemId, boolean status){
		super(MessageTypeRegistry.MessageType.MARK_READ,1, false);
		writeString(MessageTypes.ID_TYPE, itemId);
		putBoolean(MessageTypes.REQUEST_TYPE, status);
	}

	
	
}
