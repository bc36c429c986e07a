/*
 * A single shared instance sends one "SF" request per form name through the default TradingControl
 * and pairs it with a FormHandler. The handler reads the JSON payload of the reply, parses it with
 * parseForm into sections of FormItems, and hands the map to onLoaded. A JSON error or an error
 * text reply goes to onFailed instead. When sendMessage returns null, onFailed is called at once.
 */
package control;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.handlers.AbstractFixHandler;
import commands.Command;
import forms.FormCallback;
import forms.FormItem;
import messages.Message2;
import messages.MessageProxy;
import messages.core.FixTags;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import pricing.TradingControl;

/**
 * Loads support files (forms the server keeps by name, such as "mobile_tour") over the session.
 * The reply carries the form as JSON: an object whose keys are section names, each an array of
 * items with "name", "type" and "value".
 */
public final class SupportFileLoader {
    private static final SupportFileLoader INSTANCE = new SupportFileLoader();

    private SupportFileLoader() {
    }

    public static SupportFileLoader instance() {
        return INSTANCE;
    }

    /**
     * The callback is told of a failure at once when the request cannot be sent.
     */
    public void load(final String name, FormCallback callback) {
        Message2 request = new Message2("SF") {
            @Override
            protected void appendBody(StringBuffer msg) {
                // The name is captured by the anonymous message and written as its custom string
                // key.
                FixTags.customStringKey.appendString(msg, name);
            }
        };
        // The id is assigned before sending, since the Command handler is registered under the id
        // of the message it answers.
        request.assignId();
        // A null result is taken to mean the request was not sent; no reply will reach the
        // handler, so the callback is failed here.
        if (TradingControl.getDefaultInstance().sendMessage(request, new FormHandler(callback)) == null) {
            callback.onFailed("Support file request not sent: " + name);
        }
    }

    /**
     * Null or empty input gives an empty map without parsing. The LinkedHashMap keeps the sections
     * in the order keys() yields them.
     */
    static Map<String, List<FormItem>> parseForm(String json) throws JSONException {
        Map<String, List<FormItem>> form = new LinkedHashMap<>();
        if (json == null || json.isEmpty()) {
            return form;
        }
        JSONObject sections = new JSONObject(json);
        Iterator<String> names = sections.keys();
        while (names.hasNext()) {
            String section = names.next();
            // getJSONArray and getJSONObject throw JSONException when a section is not an array or
            // an item is not an object. optString gives "" for a missing key, so
            // {"intro":[{"name":"a","type":"text"}]} yields section "intro" with one item ("a",
            // "text", "").
            JSONArray array = sections.getJSONArray(section);
            List<FormItem> items = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                items.add(new FormItem(item.optString("name"), item.optString("type"), item.optString("value")));
            }
            form.put(section, items);
        }
        return form;
    }

    private static class FormHandler extends AbstractFixHandler implements Command {
        private final FormCallback callback;

        FormHandler(FormCallback callback) {
            this.callback = callback;
        }

        @Override
        public void handleMessage(MessageProxy msg) {
            Map<String, List<FormItem>> form;
            try {
                // Any JSONException from parsing becomes onFailed with its message, and onLoaded
                // is then skipped.
                form = parseForm(FixTags.jsonPayload.readStringIn(msg.getFields()));
            } catch (JSONException e) {
                callback.onFailed("Invalid support file: " + e.getMessage());
                return;
            }
            callback.onLoaded(form);
        }

        @Override
        public void handleText(String errorMsg) {
            callback.onFailed(errorMsg);
        }
    }
}
