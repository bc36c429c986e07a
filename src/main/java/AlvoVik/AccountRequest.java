/*
 * Builds one account's identifiers, enrollment flag, day count and payment requests from JSON,
 * handing each request_list element to PaymentRequest.fromJson. Its printed form hides the request
 * list unless IbKeyClient.verbose is set.
 */
package AlvoVik;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountRequest {
    public final String acctId, ibAcctId, routingNum;
    public boolean enrolled;
    public int days;
    public PaymentRequest[] requests;

    public AccountRequest(String acctId, String ibAcctId, String routingNum, boolean enrolled,
                          int days, PaymentRequest[] requests) {
        this.acctId = acctId;
        this.ibAcctId = ibAcctId;
        this.routingNum = routingNum;
        this.enrolled = enrolled;
        this.days = days;
        this.requests = requests;
    }


    static public AccountRequest fromJson(JSONObject jobj) throws JSONException {
        // A missing or non-numeric days_back gives Integer.MAX_VALUE rather than 0.
        final int days = jobj.optInt("days_back", Integer.MAX_VALUE);
        // Stays null when request_list is absent; an empty array gives a zero-length array
        // instead.
        PaymentRequest requests[] = null;
        JSONArray jarray = jobj.optJSONArray("request_list");
        if (jarray != null) {
            int size = jarray.length();
            requests = new PaymentRequest[size];
            for (int i = 0; i < size; i++) {
                // optJSONObject returns null for an element that is not an object, and that null
                // is passed on as is.
                requests[i] = PaymentRequest.fromJson(jarray.optJSONObject(i));
            }
        }
        // optString gives an empty string, and optBoolean false, for any missing key.
        AccountRequest ret = new AccountRequest(jobj.optString("acct_id"),
                jobj.optString("ib_acct_id"), jobj.optString("routing_num"),
                jobj.optBoolean("enrolled"), days, requests);
        return ret;
    }

    @Override
    public String toString() {
        return IbKeyClient.verbose ? "{ ACCT_ID: " + acctId + ", IB_ACCT_ID: " + ibAcctId + ", ROUTING_NUM: " + routingNum +
                ", ENROLLED: " + enrolled + ", DAYS: " + days + ", REQUEST_LIST: " + Arrays.toString(requests) + " }":
                "{ ACCT_ID: " + acctId + ", IB_ACCT_ID: " + ibAcctId + ", ROUTING_NUM: " + routingNum +
                ", ENROLLED: " + enrolled + ", DAYS: " + days + ", REQUEST_LIST: <redacted> }";
    }
}
