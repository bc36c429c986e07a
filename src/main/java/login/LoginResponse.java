/*
 * Wraps the server's reply to a login and turns it into typed values. The constructor keeps the
 * message, takes its field map and parses the JSON payload field once. Every accessor after that
 * reads one of two places: a tag from the field map, or a named key from the parsed payload. The
 * values are fixed at construction, so the accessors need no call order and can be called any
 * number of times.
 */
package login;

import app.allocation.AllocationDataHolder;
import messages.FixFieldMap;
import messages.MessageProxy;
import messages.core.FixTags;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's answer to a successful login. Values with a tag of their own are read from the
 * message fields; the rest come from the JSON payload, by name. A value the server did not send
 * is null (or false/0 for flags and counts).
 */
public class LoginResponse {
    /**
     * Kept for allocation() and toString(), which need the whole message rather than just its
     * fields.
     */
    private final MessageProxy message;
    private final FixFieldMap fields;
    private final JSONObject payload;

    public LoginResponse(MessageProxy message) {
        this.message = message;
        this.fields = message.getFields();
        // The payload is parsed up front, so a missing or broken payload is handled once here and
        // never inside the accessors.
        this.payload = parsePayload(FixTags.jsonPayload.readStringIn(fields));
    }

    /**
     * Null, empty and malformed JSON all give an empty object, so the accessors never see a null
     * payload. For example, "{" throws JSONException and gives an empty object, and then every
     * payloadString call returns null.
     */
    private static JSONObject parsePayload(String json) {
        if (json == null || json.isEmpty()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * The has check makes an absent key null, which optString alone would not do. A value that is
     * present but not text comes back as its text, so the number 5 gives "5".
     */
    private String payloadString(String name) {
        return payload.has(name) ? payload.optString(name) : null;
    }

    /**
     * Turns a missing int tag into 0; unboxing a null Integer directly would throw
     * NullPointerException.
     */
    private static int intOrZero(Integer value) {
        return value != null ? value : 0;
    }

    /**
     * Builds a new holder from the full message on each call, so callers do not share one
     * instance.
     */
    public AllocationDataHolder allocation() {
        return new AllocationDataHolder(message);
    }

    public String allocationGroupName() {
        return FixTags.desiredAllocation.readStringIn(fields);
    }

    public String features() {
        return FixTags.allowedFeatures.readStringIn(fields);
    }

    public String userPreference() {
        return payloadString("userPreference");
    }

    /**
     * False when the key is absent or its value is not a boolean.
     */
    public boolean storedFlag() {
        return payload.optBoolean("stored", false);
    }

    public String loginName() {
        return FixTags.userName.readStringIn(fields);
    }

    public String accessPolicyData() {
        return payloadString("accessPolicy");
    }

    public String accountId() {
        return FixTags.account.readStringIn(fields);
    }

    public Integer serverVersion() {
        return FixTags.protocolVersion.readIntIn(fields);
    }

    /**
     * Has the same value as getHeartbeatInterval, so both names stay in step.
     */
    public int heartbeatSleepSeconds() {
        return getHeartbeatInterval();
    }

    /**
     * Has the same value as getHeartbeatTimeout.
     */
    public int heartbeatTimeoutSeconds() {
        return getHeartbeatTimeout();
    }

    public String companyName() {
        return payloadString("companyName");
    }

    public String companyCode() {
        return payloadString("companyCode");
    }

    public String accountFlagsData() {
        return payloadString("accountFlags");
    }

    public String serverToken() {
        return payloadString("serverToken");
    }

    public String secondaryToken() {
        return payloadString("secondaryToken");
    }

    public String cloudEndpoint() {
        return FixTags.storageVendorServer.readStringIn(fields);
    }

    public String ssoBaseUrl() {
        return FixTags.ssoBaseUrl.readStringIn(fields);
    }

    public String cloudAccountId() {
        return FixTags.storageVendorType.readStringIn(fields);
    }

    public String cloudToken() {
        return FixTags.storageVendorAccessKey.readStringIn(fields);
    }

    public String entitlement() {
        return payloadString("entitlement");
    }

    public String loginNote() {
        return payloadString("note");
    }

    public String loginExtra() {
        return payloadString("extra");
    }

    public String getStatus() {
        return FixTags.text.readStringIn(fields);
    }

    public int getHeartbeatInterval() {
        return intOrZero(FixTags.heartbeatInterval.readIntIn(fields));
    }

    public int getHeartbeatTimeout() {
        return intOrZero(FixTags.heartbeatTimeout.readIntIn(fields));
    }

    public boolean getReconnect() {
        return FixTags.reconnect.isTrueIn(fields);
    }

    public String getServerName() {
        return FixTags.farmName.readStringIn(fields);
    }

    public String getWaterMark() {
        return FixTags.watermark.readStringIn(fields);
    }

    public String getUpgradeType() {
        return FixTags.upgradeType.readStringIn(fields);
    }

    public String getUpgradeMessage() {
        return FixTags.upgradeMessage.readStringIn(fields);
    }

    public String getUpgradeUrl() {
        return FixTags.upgradeUrl.readStringIn(fields);
    }

    /**
     * Any read-only access state other than 0 means the session is read-only.
     */
    public boolean isReadOnly() {
        // A missing tag counts as 0 and so as read-write; a state of 2, for example, gives true.
        return intOrZero(FixTags.readOnlyAccessState.readIntIn(fields)) != 0;
    }

    public String getShortName() {
        return FixTags.whiteLabeledShortName.readStringIn(fields);
    }

    /**
     * The account types of the user, such as "name|url" for an account with its own link.
     */
    public String userAccountTypes() {
        return FixTags.userAccountTypes.readStringIn(fields);
    }

    public String getLogoUrl() {
        return FixTags.whiteLabeledImageIcon.readStringIn(fields);
    }

    public String getSessionInfo() {
        return FixTags.serverBuildRev.readStringIn(fields);
    }

    @Override
    public String toString() {
        // Only the message summary is shown; the parsed payload is left out.
        return "LoginResponse[" + message.toSummary() + "]";
    }
}
