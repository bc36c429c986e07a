/*
 * Receives order warnings with their two request ids and plain messages, and is told when dialogs
 * open and close.
 */
package atws.shared.activity.orderentry;

import java.util.Hashtable;

public interface WarningHandler {

    public void showWarnings(Hashtable warnings, Long firstId, Long secondId);

    public void showMessage(String msg);

    public void onDialogsShown();

    public void onDialogsClosed();
}
