/*
 * Turns every field of a reply into a map from tag to string value and passes it to the callback;
 * error texts go to onError. LookupHandler reuses toMap, so lookup results come out in the same
 * tag order.
 */
package requests;

import java.util.Map;
import java.util.TreeMap;

import app.handlers.AbstractFixHandler;
import commands.Command;
import messages.FixFieldMap;
import messages.MessageProxy;

/**
 * Hands every field of the reply to the callback, keyed by tag in ascending order.
 */
public class FieldsHandler extends AbstractFixHandler implements Command {
    private final FieldsCallback callback;

    public FieldsHandler(FieldsCallback callback) {
        this.callback = callback;
    }

    static Map<Integer, String> toMap(FixFieldMap fields) {
        // A TreeMap orders the tags numerically, so tags 55, 6 and 100 come out as 6, 55, 100.
        Map<Integer, String> values = new TreeMap<>();
        for (Object key : fields.keySet()) {
            // keySet is untyped here, so each key is cast; the cast assumes every key is an
            // Integer tag.
            Integer tag = (Integer) key;
            values.put(tag, fields.getStringValue(tag));
        }
        return values;
    }

    @Override
    public void handleMessage(MessageProxy msg) {
        callback.onFields(toMap(msg.getFields()));
    }

    @Override
    public void handleText(String errorMsg) {
        callback.onError(errorMsg);
    }
}
