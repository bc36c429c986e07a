/*
 * Handshake payload for the trading settings page that adds a CEX field when one is set and, when
 * requested, a PRSTS object holding OPIM true.
 */
package atws.activity.trades;

import app.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.net2.HandshakePayload;

public class TradingSettingsRequest extends HandshakePayload {

    private final String cex;
    private final boolean includeOpim;

    public TradingSettingsRequest(String msgRefId, String cex, boolean includeOpim) {
        super(msgRefId, null);
        this.cex = cex;
        this.includeOpim = includeOpim;
    }

    @Override
    protected void addFields(JSONObject p) throws JSONException {
        if (LogUtils.isNotEmpty(cex)) {
            // Only a non-empty cex is written.
            p.put("CEX", cex);
        }
        if (includeOpim) {
            JSONObject childrenSettings = new JSONObject();
            childrenSettings.put("OPIM", true);
            // For example, cex "X" with includeOpim true adds "CEX":"X" and "PRSTS":{"OPIM":true}
            // next to the base fields.
            p.put("PRSTS", childrenSettings);
        }
    }
}
