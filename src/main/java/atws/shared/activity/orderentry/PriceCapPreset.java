/*
 * Holds a price cap preset: the current value, extra value and modifier packed into one
 * SymbolPriceKey, plus label/value choice lists keyed by dependency name. fromResponse decodes a
 * message's JSON payload, and parsePreset builds an instance only from a complete "get_preset"
 * reply. Every other reply yields null after logging, and a reply with no action also shows the
 * server's disclaimer in a toast. The getters come in alias pairs that read the same key, and
 * label lookups search the "price_cap_primary" and "modifier" lists.
 */
package atws.shared.activity.orderentry;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.LabelValue;
import app.LogUtils;
import atws.shared.app2.ComponentLocator;
import atws.shared.util.ViewUtils;
import messages.MessageProxy;
import messages.core.FixTags;

/**
 * Price cap preset parsed from the "get preset" response.
 */
public class PriceCapPreset extends ActivityMessages {
    private String presetName;
    /**
     * Choice lists keyed by each dependency entry's name; an empty immutable map when the reply's
     * array is empty, so both list getters then return null.
     */
    private Map<String, List<LabelValue>> dependencies;

    /**
     * SymbolPriceKey serves as a three-string holder: value, extra value and modifier sit in its
     * symbol, price and exchange slots, matching the fields the save request writes.
     */
    private SymbolPriceKey fields2;
    public String getValue() { return fields2.getSymbol(); }
    public String getExtraValue() { return fields2.getPrice(); }
    public String getModifier() { return fields2.getExchange(); }
    public SymbolPriceKey getFields2() { return fields2; }

    /**
     * Null when the reply had no dependency named price_cap_primary; getModifierItems behaves the
     * same for "modifier".
     */
    public List<LabelValue> getPriceCapItems() { return dependencies.get("price_cap_primary"); }
    public List<LabelValue> getModifierItems() { return dependencies.get("modifier"); }

    /**
     * Looks the string up in the price cap choices through LabelValue.findValue; priceCapValue is
     * an alias for this lookup.
     */
    public String findPriceCapLabel(String value) {
        return LabelValue.findValue(value, getPriceCapItems());
    }

    public String findModifierLabel(String value) {
        return LabelValue.findValue(value, getModifierItems());
    }

    /**
     * Stores the given reference, not a copy; setCurrent does the same.
     */
    public void setFields2(final SymbolPriceKey fields2) {
        this.fields2 = fields2;
    }

    // The help sheet's names: value is the price cap, extra value the offset and modifier the
    // offset type.

    public SymbolPriceKey getCurrent() {
        return fields2;
    }

    public void setCurrent(SymbolPriceKey current) {
        fields2 = current;
    }

    public List<LabelValue> getPriceCaps() {
        return getPriceCapItems();
    }

    public List<LabelValue> getOffsetTypes() {
        return getModifierItems();
    }

    public String getOffset() {
        return getExtraValue();
    }

    public String getOffsetType() {
        return getModifier();
    }

    /** The price cap value shown under the given label, or null. */
    public String priceCapValue(String label) {
        return findPriceCapLabel(label);
    }

    /** The offset type value shown under the given label, or null. */
    public String offsetTypeValue(String label) {
        return findModifierLabel(label);
    }

    /**
     * Constructor.
     *
     * @param value price cap value
     * @param extraValue extra price cap value
     */
    public PriceCapPreset(String present, String value, String extraValue, String modifier, Map<String, List<LabelValue>> dependencies) {
        // The first parameter is the preset name; value, extraValue and modifier go into a new key
        // in that order.
        this.presetName = present;
        this.dependencies = dependencies;

        this.fields2 = new SymbolPriceKey(value, extraValue, modifier);
    }

    /**
     * Reads the JSON payload field from the message and hands it to parsePreset, so a null result
     * means the reply was not a usable get_preset response.
     */
    public static PriceCapPreset fromResponse(MessageProxy message) {
        final String responseRaw = FixTags.jsonPayload.decode(message.getFields());
        return parsePreset(responseRaw);
    }

    /**
     * Trace:
     * {"action":"get_preset","data":{"name":..,"fields_data":{"fields":{"price_cap_primary":{value,extra_value,modifier}}},"dependencies":[{"name":"modifier","values":[..]}]}}
     * yields a preset whose modifier list holds those values. Any missing required key throws
     * JSONException, which the catch turns into a logged null.
     */
    private static PriceCapPreset parsePreset(String responseRaw) {
        try {
            final JSONObject response = new JSONObject(responseRaw);
            // optString yields an empty string for a missing key, so a missing action is empty.
            final String action = response.optString("action");

            if (LogUtils.equalsSafe(action, "get_preset")) {
                final JSONObject data = response.getJSONObject("data");
                final String name = data.getString("name");

                final JSONObject fieldsData = data.getJSONObject("fields_data");
                final JSONObject fields = fieldsData.getJSONObject("fields");
                final JSONObject primary = fields.getJSONObject("price_cap_primary");
                final String value = primary.getString("value");
                final String extraValue = primary.getString("extra_value");
                final String modifier = primary.getString("modifier");

                Map<String, List<LabelValue>> dependencies = Collections.emptyMap();

                // The dependencies key is required even when it has no entries; an empty array
                // keeps the empty map.
                final JSONArray dependenciesJson = data.getJSONArray("dependencies");
                if (dependenciesJson.length() > 0) {
                    dependencies = new HashMap<>();

                    for (int i = 0; i < dependenciesJson.length(); i++) {
                        // Entries and their values are cast to JSONObject; each value object is
                        // handed to LabelValue's JSON constructor in order.
                        final JSONObject dep = (JSONObject) dependenciesJson.get(i);
                        final JSONArray values = dep.getJSONArray("values");

                        final List<LabelValue> labels = new ArrayList<>();
                        for (int j = 0; j < values.length(); j++) {
                            final JSONObject o = (JSONObject) values.get(j);
                            labels.add(new LabelValue(o));
                        }

                        // A repeated dependency name replaces the earlier list.
                        dependencies.put(dep.getString("name"), labels);
                    }
                }

                return new PriceCapPreset(name, value, extraValue, modifier, dependencies);
            }

            // An empty or missing action marks a server-side failure; data.disclaimer is required
            // here, and its absence throws into the catch below.
            if (LogUtils.isEmpty(action)) {
                final String disclaimer = response.getJSONObject("data").getString("disclaimer");
                LogUtils.logFailure("PriceCapGetPresetResponse: Server could not process JSON string");

                // The response may arrive on another thread, so the toast is posted to the UI thread.
                ViewUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final Context c = ComponentLocator.getAppSettings().getContext();
                        Toast.makeText(c, disclaimer, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // Any other action is only logged, and the caller receives null.
                LogUtils.logFailure("PriceCapGetPresetResponse: Malformed server response. Invalid action received: " + action);
            }

        } catch (JSONException e) {
            LogUtils.logError("Could not parse PriceCapGetPresetResponse: " + e.getMessage(), e);
        }

        return null;
    }
}
