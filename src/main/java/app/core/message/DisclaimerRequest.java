/*
 * A disclaimer message whose command decides its role. request and markRead build an outgoing
 * message with one key-only UserConfigurationResponse per key, and response builds an empty reply.
 * The parsing constructor turns each array item into a UserConfigurationResponse. The list is
 * serialized into ERROR_TYPE only when toEnvelope runs, and getKeys maps the list back to keys.
 */
package app.core.message;

import static app.core.protocol.MessageTypes.ERROR_TYPE;
import static app.core.protocol.MessageTypes.SESSION_TYPE;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.core.message.MessageWriter.Encoding;
import app.core.model.JsonMessage;
import app.core.model.JsonProperty;
import app.core.model.JsonProperty.ArrayProperty;
import app.core.model.TypedKey;
import app.core.protocol.CommandRegistry.Command;
import app.core.protocol.MessageTypeRegistry.MessageType;
import app.core.protocol.MessageTypes;

@SuppressWarnings("nls")
public class DisclaimerRequest
    extends JsonMessage {

  private static final JsonProperty<?>[] fields =
      { SESSION_TYPE, ERROR_TYPE, MessageTypes.TT_TYPE };

  public static final MessageType disclaimerType = MessageType.DISCLAIMER;

  /**
   * Created lazily by getDisclaimers, so items added during parsing in the super constructor are
   * kept.
   */
  private List<UserConfigurationResponse> items;

  private void addDisclaimer(final UserConfigurationResponse disclaimer) {
    getDisclaimers().add(disclaimer);
  }


  private final TypedKey responseType;
  private final boolean markRead;

  @Override
  public TypedKey getType() {
    return this.responseType;
  }

  DisclaimerRequest(final int version, final JSONObject msg) {
    super(disclaimerType, version);
    writeProperties(msg, fields);
    // getSubtype is read only after writeProperties has filled the properties.
    this.responseType = getSubtype();
    this.markRead = getSubtype() == Command.MARK_DISCLAIMER_READ;
  }

  DisclaimerRequest(final Command type, final Encoding encoding) {
    super(disclaimerType, 1);
    // The chosen encoding writes the command into SESSION_TYPE. request and markRead use
    // FIX_ECONDING; response uses JSON_ENCODING.
    encoding.writeTo(this, SESSION_TYPE, type);
    this.responseType = type;
    this.markRead = type == Command.MARK_DISCLAIMER_READ;
  }


  public List<UserConfigurationResponse> getDisclaimers() {
    if (this.items == null) {
      this.items = new ArrayList<>();
    }
    return this.items;
  }

  @Override
  public void handleArrayProperty(final ArrayProperty array, final JSONObject item) {
    getDisclaimers().add(new UserConfigurationResponse(item));
  }


  @Override
  public JSONObject toEnvelope(final Encoding encoding) {
    // The list is written at encoding time, so disclaimers added after construction are still
    // sent.
    putList(ERROR_TYPE, getDisclaimers());
    return super.toEnvelope(encoding);
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder(getClass().getSimpleName());
    builder.append(" [size=").append(getDisclaimers().size()).append("]");
    return builder.toString();
  }


  public List<InternedKey> getKeys() {
    final List<InternedKey> keys = new ArrayList<>();
    // Gives one key per disclaimer, in list order.
    for (final UserConfigurationResponse reqUserConfig : getDisclaimers()) {
      keys.add(reqUserConfig.getUserKey());
    }
    return keys;
  }

  public static DisclaimerRequest request(final List<InternedKey> keys) {
    final DisclaimerRequest dr =
        new DisclaimerRequest(Command.REQUEST_DISCLAIMER, MessageWriter.Encoding.FIX_ECONDING);
    for (final InternedKey key : keys) {
      dr.addDisclaimer(new UserConfigurationResponse(key));
    }

    return dr;
  }

  public static DisclaimerRequest response() {
    return new DisclaimerRequest(Command.RESPONSE_DISCLAIMER, MessageWriter.Encoding.JSON_ENCODING);
  }

  public static DisclaimerRequest markRead(final List<InternedKey> keys) {
    final DisclaimerRequest dr =
        new DisclaimerRequest(Command.MARK_DISCLAIMER_READ, MessageWriter.Encoding.FIX_ECONDING);
    // Only the mark-read message carries a timestamp, and it is set before the keys are added.
    dr.setTimestamp();
    for (final InternedKey key : keys) {
      dr.addDisclaimer(new UserConfigurationResponse(key));
    }
    return dr;
  }


}
