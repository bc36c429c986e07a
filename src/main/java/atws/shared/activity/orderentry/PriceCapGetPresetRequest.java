/*
 * Builds a JSON "get_preset" request for the primary price cap field of one order side. The
 * request optionally carries one product, and the constructor sends it as the message's JSON
 * payload.
 */
package atws.shared.activity.orderentry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.LogUtils;
import messages.core.FixTags;

/**
 * {@link ActivityMessages} "get preset" request for the price cap preset.
 */
public class PriceCapGetPresetRequest extends ActivityMessages {

    public PriceCapGetPresetRequest(int conid, char side) throws JSONException {
        addCommonFields();

        final JSONObject root = new JSONObject();
        root.put("action", "get_preset");

        final JSONObject data = new JSONObject();
        data.put("order_side", String.valueOf(side));

        // product_id is added only when conid is not the unset marker, so a preset can be asked
        // for without a product.
        if (!LogUtils.isUnset(conid)) {
            data.put("product_id", conid);
        }

        data.put("group_id", "primary");

        final JSONArray fields = new JSONArray();
        fields.put("price_cap_primary");
        data.put("fields", fields);

        root.put("data", data);
        sendMessage(FixTags.jsonPayload.encode(root.toString()));
    }
}
