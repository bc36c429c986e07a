/*
 * Builds a dialog that shows the error message left by an order presets update, reading it from a
 * bundle.
 */
package atws.shared.activity.orderentry;

import android.app.Activity;
import android.os.Bundle;

import app.LogUtils;
import atws.shared.R;
import atws.shared.dialog.BackgroundActivityDialog;
import atws.shared.lang.ResourceLookup;

/**
 * Displays error messages after order presets update.
 */
public class InvalidPresetsDialog extends BackgroundActivityDialog {

    private static final String okLabel = ResourceLookup.getString(R.string.OK_UPPERCASE);

    public InvalidPresetsDialog(Activity activity, int dialogId) {
        super(activity, dialogId, false, false);
    }

    /**
     * Creates dialog object using the message from the bundle.
     */
    public static InvalidPresetsDialog fromBundle(Activity activity, Bundle bundle) {
        // The dialog is created before the message is checked, and it is dropped when the message
        // is missing.
        InvalidPresetsDialog dialog = new InvalidPresetsDialog(activity, 124);
        // A null bundle is treated like a missing ERROR_MESSAGE entry. In that case a failure is
        // logged and null is returned, so callers must handle null.
        String message = bundle != null ? bundle.getString("ERROR_MESSAGE") : null;
        if (!LogUtils.isEmpty(message)) {
            dialog.setMessage(message);
            dialog.setPositiveButton(okLabel, null);
            dialog.setCanceledOnTouchOutside(true);
            return dialog;
        } else {
            LogUtils.logFailure("Cannot create InvalidPresetsDialog, message is empty");
            return null;
        }
    }
}
