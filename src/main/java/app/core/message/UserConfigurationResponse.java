/*
 * Wraps one configuration entry keyed by name, used as an item in disclaimer lists. It is either
 * parsed from a JSON item through three properties or built holding only the key name. getUserKey
 * resolves that name to an InternedKey.
 */
package app.core.message;

import static app.core.protocol.MessageTypes.DATE_TYPE;
import static app.core.protocol.MessageTypes.FILE_CONTENT_TYPE;
import static app.core.protocol.MessageTypes.MD_TYPE;

import org.json.JSONObject;

import app.core.model.JsonMessage;
import app.core.model.JsonProperty;
import app.core.model.TypedKey;
import app.core.protocol.MessageTypeRegistry.MessageType;

public final class UserConfigurationResponse
    extends JsonMessage {

  private static final MessageType defaultType = MessageType.NONE;

  private static final JsonProperty<?>[] fields = { FILE_CONTENT_TYPE, MD_TYPE, DATE_TYPE };



  public InternedKey getUserKey() {
    final String intern = FILE_CONTENT_TYPE.getValue(this);
    return InternedKey.find(intern);
  }

  public String getUserId() {
    return DATE_TYPE.getValue(this);
  }

  @Override
  public TypedKey getType() {
    return getSubtype();
  }


  UserConfigurationResponse(final JSONObject msg) {
    // Items carry MessageType NONE and version 0, unlike the messages that hold them.
    super(defaultType, 0);
    writeProperties(msg, fields);
  }

  UserConfigurationResponse(InternedKey key) {
    super(defaultType, 0);
    appendValue(FILE_CONTENT_TYPE, key.getName());
  }



}
