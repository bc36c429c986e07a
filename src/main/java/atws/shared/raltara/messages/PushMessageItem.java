/*
 * Wraps one push log entry as a table row whose caption and value are the entry's text form;
 * expanding the row marks the entry as viewed through PushSubscriptionManager.
 */
package atws.shared.raltara.messages;

import app.rows.Row;
import app.session.Selectable;

import com.raltara.service.LogEntry;

public class PushMessageItem extends Row<Selectable, String> {

    private final LogEntry message;

    public LogEntry getMessage() {
        return message;
    }

    public PushMessageItem(LogEntry msg) {
        message = msg;
    }

    public Object getValue() {
        return getCaption();
    }

    public String getCaption() {
        return message.toString();
    }

    public void setExpanded(boolean f) {
        super.setExpanded(f);
        // Only expanding dismisses; collapsing leaves the entry alone, and dismissing an entry
        // that is already closed does nothing.
        if (f) {
            PushSubscriptionManager.getInstance().dismiss(message);
        }
    }

    public String toString() {
        return message.toString();
    }
}
