package signing;

import app.ObjectVector;
import messages.core.FixTags;

/**
 * Writes sign request entries into a message buffer: each item emits its payload field and, only
 * when flagged, an extra flag field.
 */
public class SignItem {
    private final String value;
    private final boolean flagged;

    public SignItem(String value, boolean flagged) {
        this.value = value;
        this.flagged = flagged;
    }

    public static void writeAll(ObjectVector items, StringBuffer buf) {
        for (int i = 0, size = items.size(); i < size; ++i) {
            ((SignItem) items.get(i)).writeTo(buf);
        }
    }

    private void writeTo(StringBuffer buf) {
        FixTags.storageSignPayload.append(buf, value);
        if (flagged)
            FixTags.usePaperUser.append(buf, flagged);
    }
}
