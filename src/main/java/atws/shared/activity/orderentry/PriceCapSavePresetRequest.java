/*
 * Builds a JSON "set_preset" request and sends it from the constructor. The request stores a price
 * cap value, extra value and modifier for one product, one order side and the primary group.
 */
package atws.shared.activity.orderentry;

import org.json.JSONException;
import org.json.JSONObject;

import messages.core.FixTags;

/**
 * "save preset" request that stores the price cap preset.
 */
class PriceCapSavePresetRequest extends ActivityMessages {

    public PriceCapSavePresetRequest(SymbolPriceKey key, int conid, char side) throws JSONException {
        addCommonFields();
        final JSONObject root = new JSONObject();
        root.put("action", "set_preset");

        final JSONObject data = new JSONObject();
        data.put("order_side", String.valueOf(side));
        // Unlike the get request, product_id is always written, whatever conid holds.
        data.put("product_id", conid);
        data.put("group_id", "primary");

        final JSONObject fieldsData = new JSONObject();
        fieldsData.put("fields", toJson(key));
        data.put("fields_data", fieldsData);

        root.put("data", data);
        sendMessage(FixTags.jsonPayload.encode(root.toString()));
    }

    /**
     * Maps the key's symbol, price and exchange slots to value, extra_value and modifier under
     * price_cap_primary, the same nesting PriceCapPreset reads back.
     */
    public static JSONObject toJson(SymbolPriceKey key) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("value", key.getSymbol());
        o.put("extra_value", key.getPrice());
        o.put("modifier", key.getExchange());

        final JSONObject res = new JSONObject();
        res.put("price_cap_primary", o);
        return res;
    }
}
