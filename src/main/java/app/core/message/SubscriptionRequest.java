/*
 * Builds the outgoing subscribe commands. Each SubscriptionRequest subclass passes its command to
 * the base constructor, which records it as the type and writes its name into SESSION_TYPE; the
 * subclass then adds its own values. SubscriptionParams gathers the values that
 * StartSubscriptionRequest and GetMoreNotificationsRequest send. SetConfigurationRequest instead
 * derives from ConfigurationRequest and sets its command through FIX_ECONDING.
 * SetConfigurationListRequest sends several of them inside its ERROR_TYPE array.
 */
package app.core.message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

import app.core.EscapeUtils;
import app.config.FyiConfiguration;
import app.config.PropertyBounds;
import app.config.PropertyType;
import app.core.message.MessageWriter.Encoding;
import app.core.model.JsonMessage;
import app.core.model.JsonProperty;
import app.core.model.JsonProperty.ArrayProperty;
import app.core.model.TypedKey;
import app.core.protocol.CommandRegistry.Command;
import app.core.protocol.MessageTypeRegistry.MessageType;
import app.core.protocol.MessageTypes;
import app.core.protocol.MessageTypes.StatusCode;

@SuppressWarnings("nls")
public class SubscriptionRequest
    extends JsonMessage {

  private final Command requestType;

  @Override
  public TypedKey getType() {
    return this.requestType;
  }

  protected SubscriptionRequest(final int version, final Command requestType,
                                boolean fixEncoding) {
    // Among the subclasses here, fixEncoding is true only for StartSubscriptionRequest.
    super(MessageType.SUBSCRIBE, version, fixEncoding);
    appendValue(MessageTypes.SESSION_TYPE, requestType.getName());
    this.requestType = requestType;
  }

  public static class GetMoreNotificationsRequest
      extends SubscriptionRequest {

    private static final JsonProperty<?>[] fields =
        {MessageTypes.NOTIFY_TYPE, MessageTypes.ID_TYPE };


    GetMoreNotificationsRequest(final SubscriptionParams params) {
      super(1, Command.GET_MORE_NOTIFICATIONS, false);
      final int appId = params.getAppId();
      appendValue(MessageTypes.NOTIFY_TYPE, appId);
      // The key may be null when the params came from the one-argument constructor.
      appendValue(MessageTypes.ID_TYPE, params.getKey());
    }

  }

  public static class MetaConfigurationRequest
  extends SubscriptionRequest {

MetaConfigurationRequest() {
super(1, Command.META_CONFIGURATION, false);
}

}


  public static class SetConfigurationRequest
      extends ConfigurationRequest {

    public void setEnabled(final boolean enabled) {
      putBoolean(MessageTypes.ALT_ACK_TYPE, enabled);
    }

    SetConfigurationRequest(final int version, final JSONObject object) {
      super(version, object);
    }

    /**
     * Sends only the key name and the command. ALT_ACK_TYPE is added only when setEnabled is
     * called, as createList does.
     */
    public SetConfigurationRequest(final InternedKey key) {
      super(1);
      appendValue(MessageTypes.FILE_CONTENT_TYPE, key.getName());
      MessageWriter.Encoding.FIX_ECONDING.writeTo(this, MessageTypes.SESSION_TYPE,
          Command.SET_CONFIGURATION);
    }

    /**
     * The FyiConfiguration is built with its third flag false, so MTA_TYPE is sent as false by the
     * base constructor.
     */
    public SetConfigurationRequest(final InternedKey key, final boolean canDisable,
                                   final PropertyType preferenceCode, final PropertyBounds mode,
                                   final boolean enabled) {
      super(1, new FyiConfiguration(key, canDisable, false, null), preferenceCode, mode,
          MessageWriter.Encoding.FIX_ECONDING);
      // Runs after the base constructor, so ALT_ACK_TYPE is always present, even when canDisable
      // is false and the base left it out.
      setEnabled(enabled);
    }

  }


  public static class SetConfigurationListRequest
      extends SubscriptionRequest {

    private static final JsonProperty<?>[] fields = {MessageTypes.ERROR_TYPE };
    /**
     * Filled either by hasValue or by handleArrayProperty, which adds one parsed
     * SetConfigurationRequest per array item.
     */
    List<SetConfigurationRequest> items;

    public SetConfigurationListRequest() {
      super(1, Command.SET_CONFIGURATION_LIST, false);
    }


    public List<SetConfigurationRequest> getConfigurations() {
      if (this.items == null) {
        this.items = new ArrayList<>();
      }
      return this.items;
    }

    @Override
    public void handleArrayProperty(final ArrayProperty array, final JSONObject item) {
      // Parsed entries get version 1 regardless of the list's version.
      getConfigurations().add(new SetConfigurationRequest(1, item));
    }


    @Override
    public JSONObject toEnvelope(final Encoding encoding) {
      // The whole list is written into ERROR_TYPE at encoding time.
      putList(MessageTypes.ERROR_TYPE, getConfigurations());
      return super.toEnvelope(encoding);
    }

    public void hasValue(final SetConfigurationRequest request) {
      getConfigurations().add(request);
    }

    @Override
    public String toString() {
      final StringBuilder builder = new StringBuilder(getClass().getSimpleName());
      builder.append(" [list size=").append(getConfigurations().size()).append("]");
      return builder.toString();
    }

    /**
     * For example, createList(false, a, b) yields two entries, each with its key name, the
     * SET_CONFIGURATION command and ALT_ACK_TYPE false.
     */
    public static SetConfigurationListRequest createList(final boolean enabled,
                                                                  final InternedKey... keys) {
      final SetConfigurationListRequest list = new SetConfigurationListRequest();
      for (final InternedKey key : keys) {
        final SetConfigurationRequest request = new SetConfigurationRequest(key);
        request.setEnabled(enabled);
        list.hasValue(request);
      }
      return list;

    }

  }


  public static class StartSubscriptionRequest
      extends SubscriptionRequest {

    private static final JsonProperty<?>[] fields =
        {MessageTypes.NOTIFY_TYPE, MessageTypes.ID_TYPE, MessageTypes.ACK_TYPE,
                        MessageTypes.INFO_TYPE, MessageTypes.UI_TYPE, MessageTypes.TI_TYPE };

    StartSubscriptionRequest(final SubscriptionParams params) {
      // Null source, endpoint or target values are passed to appendValue as they are. The filter
      // list goes out whole through putCollection.
      super(1, Command.START_SUBSCRIPTION, true);
      final int appId = params.getAppId();
      appendValue(MessageTypes.NOTIFY_TYPE, appId);
      appendValue(MessageTypes.ID_TYPE, params.getKey());
      appendValue(MessageTypes.ACK_TYPE, params.getSource());
      appendValue(MessageTypes.INFO_TYPE, params.getEndpoint());
      appendValue(MessageTypes.UI_TYPE, params.getTarget());
      putCollection(MessageTypes.TI_TYPE, params.getFilters());
    }

  }


  public static class StopSubscriptionRequest
      extends SubscriptionRequest {


    StopSubscriptionRequest(final String filter) {
      super(1, Command.STOP_SUBSCRIPTION, false);
      // The filter string is sent in INFO_TYPE, the same property StartSubscriptionRequest uses
      // for the endpoint.
      appendValue(MessageTypes.INFO_TYPE, filter);
    }

  }


  public static class SubscriptionParams {

    private String source;
    private String endpoint;
    private String target;
    /**
     * Returned live by getFilters, so callers add status codes to it directly. withKey gives its
     * copy a separate list.
     */
    private final List<StatusCode> filters = new ArrayList<>();
    private final int appId;
    private final String key;


    public SubscriptionParams(final int appId, String interned) {
      this.appId = appId;
      this.key = interned;
    }

    public int getAppId() {
      return this.appId;
    }

    public List<StatusCode> getFilters() {
      return this.filters;
    }

    public String getKey() {
      return this.key;
    }

    public String getEndpoint() {
      return this.endpoint;
    }

    public String getSource() {
      return this.source;
    }

    public String getTarget() {
      return this.target;
    }

    /**
     * Null never clears the source or endpoint, so copying a null keeps the earlier value.
     * setTarget, by contrast, accepts null.
     */
    public void setSource(final String source) {
      if (source != null) {
        this.source = source;
      }
    }

    public void setEndpoint(final String endpoint) {
      if (endpoint != null) {
        this.endpoint = endpoint;
      }
    }

    public void setTarget(final String target) {
      this.target = target;
    }


    public SubscriptionParams(final int appId) {
      this(appId, null);
    }

    /**
     * A blank key returns this object unchanged. Otherwise it returns a new object with the given
     * key, app id Integer.MAX_VALUE in place of this one's, and source, endpoint, target and
     * filters copied.
     */
    public SubscriptionParams withKey(final String key) {
      if (!EscapeUtils.isBlankText(key)) {
        final SubscriptionParams params = new SubscriptionParams(Integer.MAX_VALUE, key);
        params.setSource(this.source);
        params.setEndpoint(this.endpoint);
        params.setTarget(this.target);
        params.getFilters().clear();
        params.getFilters().addAll(this.filters);
        return params;
      }
      return this;
    }

  }


  public static class UserConfigurationRequest
      extends SubscriptionRequest {

    UserConfigurationRequest() {
      super(1, Command.USER_CONFIGURATION_REQUEST, false);
    }

  }


}
