/*
 * Extends the handshake payload with an optional CEX field: addFields writes the constructor's cex
 * value under the "CEX" key and leaves the key out when cex is null.
 */
package atws.activity.webdrv;

import app.net2.HandshakePayload;

import org.json.JSONException;
import org.json.JSONObject;

public class CexRequest extends HandshakePayload {
    private final String cex;

    public CexRequest(final String conid, final String exchange, final String cex) {
        super(conid, exchange);
        this.cex = cex;
    }

    @Override
    protected void addFields(final JSONObject request) throws JSONException {
        if (cex != null) {
            request.put("CEX", cex);
        }
    }
}
