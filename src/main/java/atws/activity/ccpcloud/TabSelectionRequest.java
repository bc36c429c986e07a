/*
 * Builds the handshake payload with version "1", adding a "WL" object whose "TAB" is "SYSTEM" for
 * the system watchlist source and "USER" for any other value, null included.
 */
package atws.activity.ccpcloud;

import app.net2.HandshakePayload;

import atws.shared.watchlist.WatchlistStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class TabSelectionRequest extends HandshakePayload {
    private final WatchlistStorage.WatchlistSource tab;
    public TabSelectionRequest(WatchlistStorage.WatchlistSource tab) {
        super("1", null);
        this.tab = tab;
    }

    @Override
    protected void addFields(JSONObject json) throws JSONException {
        JSONObject wl = new JSONObject();
        json.put("WL", wl);
        wl.put("TAB", tab == WatchlistStorage.WatchlistSource.SYSTEM ?  "SYSTEM" : "USER");
    }
}
