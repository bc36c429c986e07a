/*
 * Handshake payload for the calendar subscription. It adds the conid/exchange under "CEX" when
 * non-null, and, when compact is true, a "CAL" object holding {"compact": true}. When compact is
 * false, "CAL" is omitted rather than sent as false.
 */
package atws.activity.calendar;

import org.json.JSONException;
import org.json.JSONObject;

import app.net2.HandshakePayload;

public class CalendarRequestData extends HandshakePayload {
    private final String conidExchange;
    private final boolean compact;

    public CalendarRequestData(String version, String conidExchange, boolean compact) {
        super(version, null);
        this.conidExchange = conidExchange;
        this.compact = compact;
    }

    @Override
    protected void addFields(JSONObject o) throws JSONException {
        if (conidExchange != null) {
            o.put("CEX", conidExchange);
        }
        if (compact) {
            JSONObject subscription = new JSONObject();
            subscription.put("compact", compact);
            o.put("CAL", subscription);
        }
    }
}
