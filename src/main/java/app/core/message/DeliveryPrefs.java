/*
 * Models delivery-preference messages and their per-device entries. A parsed message reads its
 * session command, then reads the properties its subclass lists in getFields.
 * DeliveryPrefsResponse turns each array item into a DeliveryMobilePreference through fromJson.
 * When sending, it writes those entries back into the ERROR_TYPE array before the base envelope is
 * built. Identity and JSON form of an entry come from its id, unique id, name and enabled flag.
 */
package app.core.message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppContext;
import app.core.message.MessageWriter.Encoding;
import app.core.model.JsonMessage;
import app.core.model.JsonProperty;
import app.core.model.JsonProperty.ArrayProperty;
import app.core.model.TypedKey;
import app.core.protocol.CommandRegistry.Command;
import app.core.protocol.MessageTypeRegistry.MessageType;
import app.core.protocol.MessageTypes;

@SuppressWarnings("nls")
public abstract class DeliveryPrefs
    extends JsonMessage {

  public static final MessageType deliveryPrefsType = MessageType.DELIVERY_PREFS;

  public static final Command deliveryPrefsQuery = Command.DELIVERY_PREFS_QUERY;
  public static final Command deliveryPrefsResponseType = Command.DELIVERY_PREFS_RESPONSE;
  public static final Command deliveryPrefsUpdate = Command.DELIVERY_PREFS_UPDATE;
  public static final Command deliveryPrefsRemove = Command.DELIVERY_PREFS_REMOVE;


  /**
   * Uses version 1 for messages built locally. The subclass must then set the session command
   * itself, as the DeliveryPrefsResponse no-argument constructor does.
   */
  private DeliveryPrefs() {
    super(deliveryPrefsType, 1);
  }

  DeliveryPrefs(final int version, final JSONObject msg) {
    super(deliveryPrefsType, version);
    MessageTypes.SESSION_TYPE.readFrom(this, msg);
    // getFields is called before the subclass constructor body runs, so it must return a static
    // array rather than instance state.
    writeProperties(msg, getFields());
  }

  abstract JsonProperty<?>[] getFields();


  public static class DeliveryMobilePreference
      extends MobilePreference {


    private final String prefId;
    private final String uniqueId;
    private String name;
    private final int hash;

    public String getUniqueId() {
      return uniqueId;
    }

    public String getPrefId() {
      return prefId;
    }

    @Override
    public String getName() {
      return this.name;
    }

    @Override
    public int hashCode() {
      return this.hash;
    }


    public DeliveryMobilePreference(final String prefId, final String identifier, final String name,
                                    final boolean enabled) {
      super(enabled);
      this.name = name;
      this.prefId = prefId;
      this.uniqueId = identifier;
      // The hash falls back from prefId to the unique id and then to 0. For example, a null prefId
      // with identifier "x" hashes as "x".hashCode().
      this.hash =
          prefId != null ? prefId.hashCode() : identifier != null ? identifier.hashCode() : 0;
    }


    @Override
    public void writeTo(final JsonMessage jm) {
      final JSONObject jo = new JSONObject();
      try {
        jo.put(MessageTypes.INFO_TYPE.getName(), getPrefId());
        jo.put(MessageTypes.UI_TYPE.getName(), getUniqueId());
        jo.put(MessageTypes.NAME_TYPE.getName(), getName());
        // Enabled is written as the integer 1 or 0, which fromJson reads back through its optInt
        // branch.
        jo.put(MessageTypes.ALT_ACK_TYPE.getName(), isEnabled() ? 1 : 0);
        // Each call appends one object to the target message's ERROR_TYPE array. A JSON error is
        // only logged.
        final JSONArray jsonArray = jm.getArray(MessageTypes.ERROR_TYPE);
        jsonArray.put(jo);
      } catch (final JSONException e) {
        AppContext.getInstance().getLogger()
            .logDebug("error encoding mobile delivery preference " + e.getMessage());
      }
    }

    @Override
    public boolean equals(final Object obj) {
      // Equality looks only at prefId, and the exact class must match. Two entries with null
      // prefId are equal regardless of unique id or name.
      return obj != null && getClass() == obj.getClass() &&
             (prefId == null && ((DeliveryMobilePreference) obj).prefId == null ||
              prefId != null && prefId.equals(((DeliveryMobilePreference) obj).prefId));
    }

    @Override
    public String toString() {
      return "DeliveryMobilePreference [id=" + this.getPrefId() + ", uniqueid=" +
             this.getUniqueId() + ", name=" + this.getName() + ", enabled="
             + this.isEnabled() + "]";
    }

  }


  public static abstract class MobilePreference {

    private boolean enabled;

    public boolean isEnabled() {
      return this.enabled;
    }


    public abstract String getName();

    /**
     * Base identity uses the name. DeliveryMobilePreference replaces both hashCode and equals with
     * its id-based versions.
     */
    @Override
    public int hashCode() {
      return getName().hashCode();
    }


    MobilePreference(final boolean enabled) {
      this.enabled = enabled;
    }


    public abstract void writeTo(JsonMessage jsonMessage);


    /**
     * Missing keys give empty strings from optString, so the id passed on is never null.
     */
    private static MobilePreference fromJson(final JSONObject object) {
      final String id = object.optString(MessageTypes.INFO_TYPE.getName());
      final String uniqueid = object.optString(MessageTypes.UI_TYPE.getName());
      final String name = object.optString(MessageTypes.NAME_TYPE.getName());
      // Accepts a boolean true or the number 1. For example, the value 1 fails optBoolean, then
      // optInt returns 1, so enabled is true.
      final boolean enabled = object.optBoolean(MessageTypes.ALT_ACK_TYPE.getName()) ||
                              object.optInt(MessageTypes.ALT_ACK_TYPE.getName(), 0) == 1;
      return new DeliveryMobilePreference(id, uniqueid, name, enabled);
    }

    @Override
    public boolean equals(final Object obj) {
      return obj != null && getClass() == obj.getClass() &&
             getName().equals(((MobilePreference) obj).getName());
    }

  }


  public static class DeliveryPrefsResponse
      extends DeliveryPrefs {

    static final JsonProperty<?>[] fields = {MessageTypes.MESSAGE_TYPE, MessageTypes.ERROR_TYPE };
    /**
     * Has no initializer. The list is created on first use, so entries added through
     * handleArrayProperty while the base constructor parses are not replaced afterwards.
     */
    private List<MobilePreference> mobileDevices;

    @Override
    JsonProperty<?>[] getFields() {
      return fields;
    }

    @Override
    public TypedKey getType() {
      return deliveryPrefsResponseType;
    }


    DeliveryPrefsResponse(final int defaultVersion,
                                 final JSONObject msg) {
      super(defaultVersion, msg);
    }

    public DeliveryPrefsResponse() {
      super();
      MessageWriter.Encoding.FIX_ECONDING.writeTo(this, MessageTypes.SESSION_TYPE, deliveryPrefsResponseType);
    }


    public List<MobilePreference> getMobileDevices() {
      if (this.mobileDevices == null) {
        this.mobileDevices = new ArrayList<>();
      }
      return this.mobileDevices;
    }

    @Override
    public void handleArrayProperty(final ArrayProperty array, final JSONObject item) {
      getMobileDevices().add(MobilePreference.fromJson(item));
    }


    @Override
    public JSONObject toEnvelope(final Encoding encoding) {
      final List<MobilePreference> devices = getMobileDevices();
      // Entries are written into ERROR_TYPE here, just before encoding, not when they are added to
      // the list.
      for (final MobilePreference mobilePreference : devices) {
        mobilePreference.writeTo(this);
      }
      return super.toEnvelope(encoding);
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder(super.toString());
      sb.append(", mobile devices (").append(getMobileDevices().size()).append(")");

      return sb.toString();
    }
  }


}
