/*
 * Describes a writer that takes integer and string properties, produces JSON and reports its type.
 * The nested Encoding chooses how a version key is written, either as its numeric version or as
 * its name.
 */
package app.core.message;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.model.JsonProperty.StringProperty;
import app.core.model.TypedKey;
import app.core.protocol.MessageTypes;

public interface MessageWriter {

	
	
	void writeInteger(StringProperty property, Integer value);

	void writeString(StringProperty property, String value);

	JSONObject toJson();

	TypedKey getType();	
	
	enum Encoding{
		
		/**
		 * Example: writing any property other than text with a version key whose version is 3 puts
		 * the integer 3. For the text property the version argument is ignored.
		 */
		FIX_ECONDING{


			@Override
			public void writeJson(JSONObject json, StringProperty property, TypedKey version, TypedKey type) throws JSONException {
	
				// the text property takes the version of the given type
				if (property == MessageTypes.TEXT_TYPE){
					json.put(property.getName(), type.getVersion());
				} else {
					json.put(property.getName(), version.getVersion());
				}
			}

			
			@Override
			public void writeTo(MessageWriter writer, StringProperty subject, TypedKey version) {
				// the text property takes the version of the writer's own type
				if (subject == MessageTypes.TEXT_TYPE){
					writer.writeInteger(subject, writer.getType().getVersion());
				} else {
					writer.writeInteger(subject, version.getVersion());
				}
			}
		},
		/**
		 * Writes the version key's name as a string and never reads the type argument, so the text
		 * property gets no special case here.
		 */
		JSON_ENCODING{
			@Override
			public void writeJson(JSONObject json, StringProperty property, TypedKey version, TypedKey type) throws JSONException {
				json.put(property.getName(), version.getName());
			}
			@Override
			public void writeTo(MessageWriter writer, StringProperty subject, TypedKey version) {
				writer.writeString(subject, version.getName());
			}

		}
		;
		
		/**
		 * writeJson puts the value straight into a JSON object, while writeTo goes through the
		 * writer's own writeInteger or writeString.
		 */
		public abstract void writeJson(JSONObject json, StringProperty property, TypedKey version, TypedKey type) throws JSONException;

		public abstract void writeTo(MessageWriter writer, StringProperty property, TypedKey version );

		
		
	}
	
	
}
