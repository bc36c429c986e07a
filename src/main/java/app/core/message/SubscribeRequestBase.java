/*
 * Base for subscribe messages whose properties come from the subclass's getFields. The type it
 * reports is the parsed subtype.
 */
package app.core.message;

import org.json.JSONObject;

import app.core.model.JsonMessage;
import app.core.model.JsonProperty;
import app.core.model.TypedKey;
import app.core.protocol.MessageTypeRegistry.MessageType;

abstract class SubscribeRequestBase
    extends JsonMessage {

  @Override
  public TypedKey getType() {
    return getSubtype();
  }

  protected SubscribeRequestBase(final int version) {
    super(MessageType.SUBSCRIBE, version);
  }

  protected SubscribeRequestBase(final int version, final JSONObject msg) {
    super(MessageType.SUBSCRIBE, version);
    // Calls getFields before subclass fields exist, so implementations must return static arrays.
    writeProperties(msg, getFields());
  }

  protected abstract JsonProperty<?>[] getFields();


}
