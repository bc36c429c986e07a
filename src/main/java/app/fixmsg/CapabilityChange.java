/*
 * Carries session capability settings in both directions as a "u" message with sub-type "S". An
 * incoming message is parsed from its changeable-capability field into a SessionSettings. create
 * and send build an outgoing request whose body holds the settings joined by mergeFrom. Both paths
 * go through the private no-argument constructor, so the message type is set first.
 */
package app.fixmsg;

import app.LogUtils;
import app.StringUtils;
import app.StringVector;
import app.handlers.AbstractFixHandler;
import com.connection.fix.FixField;
import messages.FixFieldMap;
import messages.Message2;
import messages.MessageProxy;
import messages.core.FixTags;
import pricing.TradingControl;

public class CapabilityChange extends Message2 {

    /**
     * Filled by the parsing constructor; requests built by create leave it empty and take their
     * values from the settings passed in.
     */
    private final SessionSettings capabilities = new SessionSettings();

    private CapabilityChange() {
        super("u");
    }

    public SessionSettings getCapabilities() {
        return this.capabilities;
    }

    /**
     * Each non-empty ';'-separated piece is split on '=' and stored only when both key and value
     * are non-empty, so "timezone=UTC;ct" stores timezone and logs "ct" as badly formatted. An
     * empty field leaves the settings empty and logs the normalized message.
     */
    public CapabilityChange(final MessageProxy message) {
        this();
        final FixFieldMap fields = message.getFields();
        final String value = FixTags.changeableCapability.extract(fields);
        if (LogUtils.isNotEmpty(value)) {
            // Capabilities come as "key=value" pairs separated by ';'
            final StringVector pairs = StringUtils.splitToStrings(value, ";");
            for (int pid = 0; pid < pairs.size(); ++pid) {
                final String pair = pairs.getString(pid);
                if (LogUtils.isNotEmpty(pair)) {
                    final StringVector kv = StringUtils.splitToStrings(pair, "=");
                    final String key = (kv.size() > 0) ? kv.getString(0) : null;
                    final String valueStr = (kv.size() > 1) ? kv.getString(1) : null;
                    if (LogUtils.isNotEmpty(key) && LogUtils.isNotEmpty(valueStr)) {
                        this.capabilities.setValue(key, valueStr);
                    } else {
                        LogUtils.logFailure("Capability wrong format(key=value):" + pair);
                    }
                }
            }
        } else {
            LogUtils.logFailure("CHANGEABLE_CAPABILITY field is empty:" + message.getNormalized());
        }
    }

    @Override
    protected void appendBody(final StringBuffer body) {
        FixTags.subType.appendValue(body, "S");
    }

    /**
     * The anonymous subclass keeps the sub-type from the base appendBody and then adds the merged
     * settings. The settings are read when the body is appended, not when create is called.
     */
    public static CapabilityChange create(final SessionSettings settings) {
        final CapabilityChange request = new CapabilityChange() {
            @Override
            protected void appendBody(final StringBuffer body) {
                super.appendBody(body);
                FixTags.changeableCapability.appendValue(body, mergeFrom(settings));
            }
        };
        request.assignId();
        return request;
    }

    /**
     * Joins each field as tag=value with ';', so ct=1 and ipv=6 give "ct=1;ipv=6" or the reverse,
     * because the order follows the Hashtable's key enumeration. Null settings or an empty field
     * list log a failure and return an empty string.
     */
    public static String mergeFrom(final SessionSettings capabilities) {
        if (capabilities == null) {
            LogUtils.logFailure("Empty capabilities change-request");
            return "";
        }
        final FixField[] fields = capabilities.toCapabilities();
        if (fields == null || fields.length == 0) {
            LogUtils.logFailure("Empty capabilities change-request");
            return "";
        }
        final StringBuilder capabilityMessage = new StringBuilder();
        FixField[] array;
        for (int length = (array = fields).length, i = 0; i < length; ++i) {
            final FixField tv = array[i];
            if (capabilityMessage.length() > 0) {
                capabilityMessage.append(";");
            }
            capabilityMessage.append(tv.getTag()).append("=").append(tv.getValue());
        }
        return capabilityMessage.toString();
    }

    /**
     * Builds the request with create and hands it to the TradingControl instance along with the
     * handler for the reply.
     */
    public static void send(final SessionSettings capabilities, final AbstractFixHandler responseHandler) {
        final TradingControl tradingControl = TradingControl.getInstance();
        tradingControl.sendMessage(create(capabilities), responseHandler);
    }
}
