/*
 * ActionDialog whose isValid reads the settings map through isDismissed, so the dialog counts as
 * suppressed once markDismissed has stored its id.
 */
package atws.shared.dialog;

import android.app.Activity;

public class SuppressibleActionDialog extends ActionDialog {

    @Override
    public boolean isValid() {
        return isDismissed(dialogId);
    }

    @Override
    public void onSuppressed() {
        isDismissed(dialogId);
    }

    protected SuppressibleActionDialog(final Activity owner, final int dId, final int layoutId) {
        super(owner, dId, layoutId);
    }
}
