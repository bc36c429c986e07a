/*
 * Wraps a JSON object as an "mt" message payload after stamping it with the seconds elapsed since
 * a start time.
 */
package app.report;

import app.LogUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import messages.Message2;
import messages.core.FixTags;

import org.json.JSONException;
import org.json.JSONObject;

public class TimedMessage extends Message2 {

    public String getJson() {
        return json;
    }

    private final String json;

    private static DecimalFormat timeFormat = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));

    public TimedMessage(JSONObject data, long start) {
        super("mt");
        JSONObject cursor = data;
        try {
            // start must be in seconds, as it is subtracted from a seconds value; e.g. start 1000
            // and now 1002.36 give "2.4", written with a dot through the US-locale one-decimal
            // format.
            double timestamp = System.currentTimeMillis() / 1000.0;
            double offset = timestamp - start;
            cursor.put("t", timeFormat.format(offset));
        } catch (JSONException e) {
            LogUtils.logException(e);
        }

        // The caller's JSONObject is changed in place and serialized after "t" is set; if put
        // fails, the payload goes out without it.
        assignId();
        json = cursor.toString();
        add(FixTags.jsonPayload.withValue(json));
    }

}
