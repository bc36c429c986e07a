/*
 * Holds one label/value string pair, read from a JSON object's "label" and "value" keys, with a
 * lookup by label over a list.
 */
package app;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LabelValue {

    private String label;
    private String value;

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public LabelValue() {

    }

    public LabelValue(JSONObject value_obj) throws JSONException {
        label = value_obj.getString("label");
        value = value_obj.getString("value");
    }

    /**
     * Linear scan that returns the value of the first matching label; null when nothing matches or
     * the list is empty.
     */
    public static String findValue(String valuesLabel, List<LabelValue> data){

        for (LabelValue lv: data)
            if (lv.getLabel().equals(valuesLabel))
                return lv.getValue();

        return null; //Not found!
    }
}
