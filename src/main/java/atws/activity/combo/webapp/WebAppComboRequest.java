/*
 * Serializes the underlying contract into the handshake sent when the combo web page connects.
 * addFields nests the values in a "CMB" object with short keys.
 */
package atws.activity.combo.webapp;

import app.LogUtils;

import app.net2.HandshakePayload;

import org.json.JSONException;
import org.json.JSONObject;

public class WebAppComboRequest extends HandshakePayload {

    private final String underlyingConid; //contract id.
    private final String symbol; //contract name
    private final String underlyingSecType; //undSecType
    private final String exchange;
    private final String secType; // secType.

    public WebAppComboRequest(String underlyingConid1, String symbol1, String underlyingSecType1, String exchange1, String secType1) {
        super("1", null);
        underlyingConid = underlyingConid1;
        symbol = symbol1;
        underlyingSecType = underlyingSecType1;
        exchange = exchange1;
        secType = secType1;
    }

    @Override protected void addFields(JSONObject param) throws JSONException {
        JSONObject contract = new JSONObject();
        {
            // "CMB" is attached before it is filled. This works because JSONObject stores the
            // reference, so the later puts still appear inside param.
            param.put("CMB", contract);
            contract.put("UCO", underlyingConid);
            contract.put("UST", underlyingSecType);
            contract.put("SMB", symbol);
            // Only the exchange is tested explicitly, so an empty string is skipped. The other
            // values rely on JSONObject.put removing the key when the value is null, so a null
            // conid produces no "UCO" entry.
            if (LogUtils.hasText(exchange)) {
                contract.put("UEX", exchange);
            }
            contract.put("STY", secType);
        }
    }
}
