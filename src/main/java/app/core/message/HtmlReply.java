/*
 * Parses an incoming HTML reply into a message of type HTMLR at version 1. It keeps only the id
 * and the header text, and getSummary returns that header text. The fields come either from the
 * first object of an array held under the error property, or from the reply object itself.
 */
package app.core.message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppContext;
import app.core.model.JsonMessage;
import app.core.model.JsonProperty;
import app.core.model.TypedKey;
import app.core.protocol.MessageTypeRegistry;
import app.core.protocol.MessageTypes;

public class HtmlReply extends JsonMessage {

	
	private static final JsonProperty<?>[] FIELDS = new JsonProperty<?>[]{MessageTypes.ID_TYPE, MessageTypes.HD_TYPE};



	public String getSummary(){
		return getString(MessageTypes.HD_TYPE);
	}

	public HtmlReply (JSONObject json){
		super(MessageTypeRegistry.MessageType.HTMLR,1);
		try {
			JSONArray parts=null;
			
			// the reply may wrap its content in an array; only the first entry is read
			if (json.has(MessageTypes.ERROR_TYPE.getName())){
				parts = json.getJSONArray(MessageTypes.ERROR_TYPE.getName());
			}
			// An array that is present but empty falls back to reading the top-level object, as a
			// missing array does.
			if (parts!=null && parts.length() > 0){
				writeProperties(parts.getJSONObject(0), FIELDS);
				
			} else {
				writeProperties(json, FIELDS);
			}
			
		} catch (JSONException e) {
			// When the array or its first object cannot be read, the message is still filled from
			// the top-level object rather than left empty.
			AppContext.getInstance().getLogger().logWarning("Error parsing: " + e.getMessage());
			writeProperties(json, FIELDS);
		}
	}

	@Override
	public TypedKey getType() {
		return getType2();
	}

	
}
