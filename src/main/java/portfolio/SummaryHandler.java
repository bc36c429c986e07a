/*
 * Builds an ordered name-to-value map from two parallel repeated groups of the reply and passes it
 * to the callback; server error text goes to onError instead.
 */
package portfolio;

import java.util.LinkedHashMap;
import java.util.Map;

import app.StringVector;
import app.handlers.AbstractFixHandler;
import commands.Command;
import messages.FixFieldMap;
import messages.MessageProxy;
import messages.core.FixTags;

/**
 * Pairs the repeated attribute names and values of the reply into the summary; a name without a
 * value maps to null.
 */
public class SummaryHandler extends AbstractFixHandler implements Command {
    private final SummaryCallback callback;

    public SummaryHandler(SummaryCallback callback) {
        this.callback = callback;
    }

    @Override
    public void handleMessage(MessageProxy msg) {
        FixFieldMap fields = msg.getFields();
        StringVector names = fields.getGroup(FixTags.genericAttributeName.getTag());
        StringVector values = fields.getGroup(FixTags.genericAttributeValue.getTag());
        Map<String, String> summary = new LinkedHashMap<>();
        // The names drive the loop, so values past the last name are dropped. A repeated name
        // keeps its first position but takes the later value: names [A, B, A] with values [1, 2,
        // 3] give {A=3, B=2}.
        for (int i = 0; i < names.size(); i++) {
            summary.put(names.getString(i), i < values.size() ? values.getString(i) : null);
        }
        callback.onSummary(summary);
    }

    @Override
    public void handleText(String errorMsg) {
        callback.onError(errorMsg);
    }
}
