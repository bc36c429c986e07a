package atws.shared.app;

import atws.shared.app2.ComponentLocator;
import atws.shared.fyi.FyiDialogs;
import app.fixmsg.RejectListener;
import app.fixmsg.RejectMessage;

/**
 * Tracks the status code of the last received reject.
 */
public class StatusCodeTracker implements RejectListener {
    /**
     * Status code of the last received reject, -1 if none.
     */
    private int statusCode = -1;

    /**
     * Returns currently received status code reject
     */
    public int getStatusCode() {
        return statusCode;
    }

    /** 
     * Stores the status code of the reject and notifies the UI.
     */
    @Override
    public void onReject(RejectMessage message) {
        // Track status page
        statusCode = message.getRefSeqNum();

        // Notify UI about status page change
        notifyStatusChanged();
    }

    /** 
     * Shows FYI dialogs for the current activity if components are initialized.
     */
    private static void notifyStatusChanged() {

        // Before components are initialized there is no FYI host, so the change is only recorded.
        if (ComponentLocator.isInitialized()) {
            final FyiDialogs fyiDialogs = ComponentLocator.getFyiHost();

            if (fyiDialogs != null) {
                // show alert dialog
                fyiDialogs.onBulletinsUpdated(ComponentLocator.getCurrentActivityInstance());
            }
        }
    }

    /**
     * Resets status code.
     */
    public void reset() {
        statusCode = -1;
    }
}
