/*
 * Builds the "PS" positions request; instances come only from create, which assigns the id. The
 * account and query type are always written. The JSON parameters, the field mask and the FX flag
 * are written only when non-null, so a null simply leaves that field out of the message.
 */
package portfolio;

import marketdata.FieldMask;
import messages.Message2;
import messages.core.FixTags;
import org.json.JSONObject;

/**
 * Requests the positions of an account by query type, with JSON parameters, the fields to send
 * and, when given, whether FX positions count.
 */
public class PositionsRequest extends Message2 {
    private final String accountKey;
    private final char type;
    private final JSONObject params;
    private final FieldMask fields;
    /**
     * Boxed so that null means the field is not sent, which differs from sending an explicit
     * false.
     */
    private final Boolean countFx;

    private PositionsRequest(String accountKey, char type, JSONObject params, FieldMask fields, Boolean countFx) {
        super("PS");
        this.accountKey = accountKey;
        this.type = type;
        this.params = params;
        this.fields = fields;
        this.countFx = countFx;
    }

    public static PositionsRequest create(String accountKey, char type, JSONObject params, FieldMask fields, Boolean countFx) {
        PositionsRequest request = new PositionsRequest(accountKey, type, params, fields, countFx);
        request.assignId();
        return request;
    }

    @Override
    protected void appendBody(StringBuffer msg) {
        FixTags.account.appendString(msg, accountKey);
        FixTags.queryType.appendChar(msg, type);
        if (params != null) {
            // The parameters go as the JSON object's string form, and the field mask below as its
            // own toString.
            FixTags.jsonPayload.appendString(msg, params.toString());
        }
        if (fields != null) {
            FixTags.dataFlagsExtended.appendString(msg, fields.toString());
        }
        if (countFx != null) {
            FixTags.countFxPositions.appendBoolean(msg, countFx);
        }
    }
}
