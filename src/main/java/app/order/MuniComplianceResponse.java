/*
 * Parses a municipal compliance JSON payload into comparable securities plus compliance, prompt
 * and error strings. The constructor walks the comparables array and builds a ComparableSecurity
 * for each entry. Each ComparableSecurity keys its market data fields by the integer fix number,
 * so getMdField can look them up with a FixTag. Parse failures and empty input are only logged and
 * leave a response holding whatever was read so far; the static parse returns null for empty input
 * instead.
 */
package app.order;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pricing.TradingControl;
import messages.core.FixTags.FixTag;
import app.JsonHelper;
import app.LogUtils;

/**
 * Municipal compliance data parsed from a JSON payload, including the comparable securities,
 * the compliance text, a prompt and an error.
 */
public class MuniComplianceResponse {
    private final List<ComparableSecurity> comparables = new ArrayList();
    private String compliance;
    private String prompt;
    private String error;

    /**
     * Inner class, so it needs an enclosing response, which the outer constructor supplies.
     */
    public class ComparableSecurity {
        private final HashMap<Integer, String> mdFields = new HashMap();
        private final String conidEx;
        private final String last;
        private final String lastTradeDate;
        private final String lastYield;
        private final String price;
        private final String size;
        private final String yieldValue;

        public ComparableSecurity(JSONObject json) throws JSONException {
            this.conidEx = JsonHelper.getStringOrNull(json, "conidEx");
            this.last = JsonHelper.getStringOrNull(json, "last");
            this.lastTradeDate = JsonHelper.getStringOrNull(json, "last_trade_date");
            this.lastYield = JsonHelper.getStringOrNull(json, "last_yield");
            this.price = JsonHelper.getStringOrNull(json, "price");
            this.size = JsonHelper.getStringOrNull(json, "size");
            this.yieldValue = JsonHelper.getStringOrNull(json, "yield");
            // md_fields is optional. Each entry maps its fix number to its value, and a later
            // entry with the same number replaces an earlier one. An entry without fix is stored
            // under whatever key JsonHelper.getIntOrZero yields.
            if (json.has("md_fields")) {
                JSONArray mdFields = json.getJSONArray("md_fields");
                for (int i = 0; i < mdFields.length(); i++) {
                    JSONObject mdField = mdFields.getJSONObject(i);
                    this.mdFields.put(JsonHelper.getIntOrZero(mdField, "fix"),
                            JsonHelper.getStringOrNull(mdField, "value"));
                }
            }
        }

        public String getConidEx() {
            return this.conidEx;
        }

        public String getLast() {
            return this.last;
        }

        public String getLastTradeDate() {
            return this.lastTradeDate;
        }

        public String getLastYield() {
            return this.lastYield;
        }

        public String getPrice() {
            return this.price;
        }

        public String getSize() {
            return this.size;
        }

        public String getYield() {
            return this.yieldValue;
        }

        public String getMdField(FixTag tag) {
            if (this.mdFields == null || tag == null) {
                return null;
            }
            // Looks up by tag.getTag(), so the key is the same integer that the JSON fix field
            // carried.
            return this.mdFields.get(tag.getTag());
        }
    }

    public MuniComplianceResponse(String json) {
        if (LogUtils.isNotEmpty(json)) {
            try {
                JSONObject jsonPayload = new JSONObject(json);
                // The payload is logged only while TradingControl reports a login as pending.
                if (TradingControl.isLoginPending()) {
                    LogUtils.logMessage("MuniCompliance<> json=" + jsonPayload);
                }
                // Comparables are parsed first, so a JSONException inside one of them leaves
                // compliance, prompt and error null and keeps the comparables added before it.
                if (jsonPayload.has("comparables")) {
                    JSONArray comparables = jsonPayload.getJSONArray("comparables");
                    for (int i = 0; i < comparables.length(); i++) {
                        this.comparables.add(new ComparableSecurity(comparables.getJSONObject(i)));
                    }
                }
                this.compliance = JsonHelper.getStringOrNull(jsonPayload, "compliance");
                this.prompt = JsonHelper.getStringOrNull(jsonPayload, "prompt");
                this.error = JsonHelper.getStringOrNull(jsonPayload, "error");
            } catch (JSONException e) {
                LogUtils.logFailure("Could not parse json payload (7178) from OrderRulesResponse message.");
            }
        } else {
            // Empty input yields an object with no comparables and null strings; parse avoids this
            // case by returning null.
            LogUtils.logFailure("JSON payload (7178) in OrderRulesResponse message is null. Cannot create Muni Compliance.");
        }
    }

    public List<ComparableSecurity> getComparables() {
        return this.comparables;
    }

    public String getCompliance() {
        return this.compliance;
    }

    public String getPrompt() {
        return this.prompt;
    }

    public String getError() {
        return this.error;
    }

    /**
     * Callers of parse must handle null, whereas direct construction always yields an object.
     */
    public static MuniComplianceResponse parse(String json) {
        return LogUtils.isEmpty(json) ? null : new MuniComplianceResponse(json);
    }
}
