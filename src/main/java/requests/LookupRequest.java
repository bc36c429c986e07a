package requests;

import marketdata.FieldMask;
import messages.Message2;
import messages.core.FixTags;

/**
 * Looks a record up by a key type (such as a symbol or an ISIN) and its value, asking for the
 * fields in the mask.
 */
public class LookupRequest extends Message2 {
    private final String key;
    private final String value;
    private final FieldMask fields;

    private LookupRequest(String key, String value, FieldMask fields) {
        super("LK");
        this.key = key;
        this.value = value;
        this.fields = fields;
    }

    public static LookupRequest create(String key, String value, FieldMask fields) {
        LookupRequest request = new LookupRequest(key, value, fields);
        request.assignId();
        return request;
    }

    @Override
    protected void appendBody(StringBuffer msg) {
        FixTags.searchKey.appendString(msg, key);
        FixTags.symbol.appendString(msg, value);
        if (fields != null) {
            FixTags.dataFlagsExtended.appendString(msg, fields.toString());
        }
    }
}
