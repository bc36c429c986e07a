/*
 * Represents one configuration entry carried in a subscribe message, either parsed from JSON or
 * built from a FyiConfiguration before sending. The six properties in fields hold the data, and
 * the NotificationMessage getters read them back. getKey, getTopic and getSource turn stored
 * strings into objects on their first call and cache the result in the three instance fields.
 */
package app.core.message;

import static app.core.protocol.MessageTypes.ALT_ACK_TYPE;
import static app.core.protocol.MessageTypes.FILE_CONTENT_TYPE;
import static app.core.protocol.MessageTypes.MT_TYPE;
import static app.core.protocol.MessageTypes.PB_TYPE;
import static app.core.protocol.MessageTypes.PC_TYPE;
import static app.core.protocol.MessageTypes.SS_TYPE;

import org.json.JSONObject;

import app.config.FyiConfiguration;
import app.config.PropertyBounds;
import app.config.PropertyType;
import app.core.message.MessageWriter.Encoding;
import app.core.model.JsonProperty;

class ConfigurationRequest extends SubscribeRequestBase implements NotificationMessage {

  private static final JsonProperty<?>[] fields =
                                                    { FILE_CONTENT_TYPE, PC_TYPE,
                                                      PB_TYPE, ALT_ACK_TYPE, MT_TYPE, SS_TYPE };
  private InternedKey key;
  private PropertyType pref;
  private PropertyBounds mode;

  @Override
  protected JsonProperty<?>[] getFields() {
    return fields;
  }


  @Override
  public boolean isDeleted() {
    return false;
  }

  @Override
  public boolean isVisible() {
    return MT_TYPE.getValue(this);
  }

  @Override
  public boolean isRead() {
    // When ALT_ACK_TYPE is absent the entry counts as read; when it is present, its boolean value
    // decides.
    return !ALT_ACK_TYPE.isPresentIn(this) || ALT_ACK_TYPE.getValue(this);
  }

  @Override
  public boolean isArchived() {
    // Archived depends only on ALT_ACK_TYPE having been written, whatever its value. That happens
    // for parsed entries that carry it and for built entries whose configuration can be disabled.
    return ALT_ACK_TYPE.isPresentIn(this);
  }

  @Override
  public String getText() {
    return SS_TYPE.getValue(this);
  }

  ConfigurationRequest(final int version, final JSONObject msg) {
    super(version, msg);
  }

  ConfigurationRequest(final int version, final FyiConfiguration config,
                       final PropertyType pref, final PropertyBounds mode,
                       final Encoding encoding) {
    super(version);
    appendValue(FILE_CONTENT_TYPE, config.getType().getName());
    if (config.getCanDisable()) { // only send if configuration can be disabled
      putBoolean(ALT_ACK_TYPE, config.getEnabled());
    }
    putBoolean(MT_TYPE, config.getMtaEnabled());
    if (pref != null) {
      appendValue(PC_TYPE, pref.getCode());
    }
    if (mode != null) {
      appendValue(PB_TYPE, mode.getEncoded());
    }
    // Null or empty SSO text is left out of the message entirely.
    if (config.getSso() != null && config.getSso().length() > 0) {
      appendValue(SS_TYPE, config.getSso());
    }
  }

  ConfigurationRequest(final int defaultVersion) {
    super(defaultVersion);

  }

  @Override
  public InternedKey getKey() {
    // Resolved once and then cached. If no name is stored or find gives nothing, the lookup is
    // tried again on the next call.
    if (this.key == null) {
      final String n = FILE_CONTENT_TYPE.getValue(this);
      if (n != null) {
        this.key = InternedKey.find(n);
      }
    }
    return this.key;
  }

  @Override
  public PropertyType getTopic() {
    if (this.pref == null) {
      final String code = PC_TYPE.getValue(this);
      if (code != null) {
        this.pref = PropertyType.lookup(code);
      }
      // When lookup finds nothing, or no code is stored, this falls back to getOrCreate, passing
      // the code as both arguments.
      if (this.pref == null) {
        this.pref = PropertyType.getOrCreate(code, code);
      }
    }
    return this.pref;
  }

  @Override
  public PropertyBounds getSource() {
    if (this.mode == null) {
      final String encoded = PB_TYPE.getValue(this);
      if (encoded != null) {
        this.mode = PropertyBounds.parse(encoded);
      }
    }
    return this.mode;
  }



}
