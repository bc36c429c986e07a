/*
 * Turns JSON payment requests into value objects with final fields and renders them for logging.
 * parse wraps a string in a JSONObject and hands it to fromJson, which first builds any aggregated
 * sub-requests with the short constructor, then the main request with the full one.
 * RequestState.fromString maps the state text to the enum, and readOptionalBoolean maps absent
 * flags to null. AccountRequest.fromJson calls fromJson for each entry in its request list.
 */
package AlvoVik;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentRequest {
    public final long requestId, requestDate, updateDeadline;
    public final RequestState state;
    public final float amount;
    public final String currency, fromBank;
    /**
     * Boxed so each flag can be null when its JSON key is absent or unreadable.
     */
    public final Boolean updateAllowed, updateRequired, allowAuthAction, allowDenyAction;
    /**
     * Null when there are no sub-requests; fromJson never stores an empty list here.
     */
    public final ArrayList<PaymentRequest> aggregates;

    public enum RequestState {CONFIRMED, PROCESSED, PENDING, AFFIRMED, REJECTED, CANCELED;

        /**
         * Matching is exact and case-sensitive; any other text, including the empty string
         * optString gives for a missing state, throws IllegalArgumentException.
         */
        public static RequestState fromString(String state) {
            final RequestState rval;
            switch (state) {
                case "CONFIRMED":
                    rval = RequestState.CONFIRMED;
                    break;
                case "PROCESSED":
                    rval = RequestState.PROCESSED;
                    break;
                case "PENDING":
                    rval = RequestState.PENDING;
                    break;
                case "AFFIRMED":
                    rval = RequestState.AFFIRMED;
                    break;
                case "REJECTED":
                    rval = RequestState.REJECTED;
                    break;
                case "CANCELED":
                    rval = RequestState.CANCELED;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown String Value: " + state);
            }
            return rval;
        }
    }

    public PaymentRequest(long requestId, RequestState state, float amount, String currency,
                          String bank, long requestDate, long updateDeadline, Boolean updateAllowed,
                          Boolean updateRequired, Boolean allowAuthAction, Boolean allowDenyAction,
                          ArrayList<PaymentRequest> aggregates) {

        this.requestId = requestId;
        this.state = state;
        this.amount = amount;
        this.currency = currency;
        this.fromBank = bank;
        this.requestDate = requestDate;
        this.updateDeadline = updateDeadline;
        this.updateAllowed = updateAllowed;
        this.updateRequired = updateRequired;
        this.allowAuthAction = allowAuthAction;
        this.allowDenyAction = allowDenyAction;
        this.aggregates = aggregates;
    }

    /**
     * Used for aggregated sub-requests: the deadline is 0, and the four flags and the aggregate
     * list are null.
     */
    public PaymentRequest(long requestId, RequestState state, float amount, String currency,
                          String bank, long requestDate) {

        this.requestId = requestId;
        this.state = state;
        this.amount = amount;
        this.currency = currency;
        this.fromBank = bank;
        this.requestDate = requestDate;
        this.updateDeadline = 0;
        this.updateAllowed = null;
        this.updateRequired = null;
        this.allowAuthAction = null;
        this.allowDenyAction = null;
        this.aggregates = null;
    }

    private static Boolean readOptionalBoolean(JSONObject jobj, String key) {
        Boolean rval = null;
        try {
            // getBoolean throws JSONException when the key is missing or not readable as a
            // boolean, and the catch turns that into null, so each flag has three states.
            rval = jobj.getBoolean(key);
        }
        catch (JSONException ignored) {
        }
        return rval;
    }

    public static PaymentRequest parse(String jsonInput) throws JSONException {
        // Null or empty input returns null; malformed JSON still throws JSONException from the
        // JSONObject constructor.
        if ((jsonInput == null) || jsonInput.isEmpty()) {
            return null;
        }

        JSONObject ipReqObj = new JSONObject(jsonInput);
        return PaymentRequest.fromJson(ipReqObj);
    }

    public static PaymentRequest fromJson(JSONObject jobj) throws JSONException {
        final ArrayList<PaymentRequest> aggregates;
        JSONArray jarray = jobj.optJSONArray("aggr_list");
        // An empty aggr_list counts as missing, so aggregates stays null.
        if ((jarray == null) || jarray.length() <= 0) {
            aggregates = null;
        } else {
            aggregates = new ArrayList<>();
            for (int i = 0; i < jarray.length(); i++) {
                // getJSONObject throws JSONException for an element that is not an object.
                JSONObject jreq = jarray.getJSONObject(i);
                // The short constructor means any nested aggr_list, deadline or flags inside a
                // sub-request are ignored. add at index i appends, since i always equals the list
                // size. request_date is scaled by 1000, so 1500 becomes 1500000.
                aggregates.add(i, new PaymentRequest(jreq.optLong("request_id"),
                        RequestState.fromString(jreq.optString("state")),
                        Float.parseFloat(jreq.optString("amount")), jreq.optString("currency"),
                        jreq.optString("from_bank"), jreq.optLong("request_date") * 1000));
            }
        }

        final PaymentRequest mainReq;
        // A missing or non-numeric amount reaches Float.parseFloat as an empty or unparsable
        // string and throws NumberFormatException. A missing update_deadline stays 0 after
        // scaling.
        mainReq = new PaymentRequest(jobj.optLong("request_id"),
                RequestState.fromString(jobj.optString("state")),
                Float.parseFloat(jobj.optString("amount")), jobj.optString("currency"),
                jobj.optString("from_bank"), jobj.optLong("request_date") * 1000,
                jobj.optLong("update_deadline") * 1000,
                readOptionalBoolean(jobj, "update_allowed"),
                readOptionalBoolean(jobj, "update_required"),
                readOptionalBoolean(jobj, "allow_auth_action"),
                readOptionalBoolean(jobj, "allow_deny_action"),
                aggregates);
        return mainReq;
    }

    @Override
    public String toString() {
        // Without IbKeyClient.verbose, amount, currency and bank show as <redacted>. Neither form
        // prints the auth and deny flags or the aggregates.
        return IbKeyClient.verbose ? "{ REQUEST_ID: " + requestId + ", STATE: " + state.toString() + ", AMOUNT: " + amount +
                ", CURRENCY: " + currency + ", FROM_BANK " + fromBank + ", REQUEST_DATE: " + requestDate +
                ", UPDATE_DEADLINE: " + updateDeadline + ", UPDATE_ALLOWED: " + updateAllowed + ", UPDATE_REQUIRED: " + updateRequired+ " }":
                "{ REQUEST_ID: " + requestId + ", STATE: " + state.toString() + ", AMOUNT: <redacted>" +
                ", CURRENCY: <redacted>, FROM_BANK <redacted>, REQUEST_DATE: " + requestDate +
                ", UPDATE_DEADLINE: " + updateDeadline + ", UPDATE_ALLOWED: " + updateAllowed + ", UPDATE_REQUIRED: " + updateRequired+ " }";
    }
}
