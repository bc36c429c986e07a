/*
 * Shows a dialog fragment with an indeterminate spinner and the shared wait message. It is not
 * cancelable by default, and configure can make it cancelable and set the listener that receives
 * the cancel.
 */
package atws.shared.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import atws.shared.AppResources;
import atws.shared.activity.launcher.BaseDialogFragment;
import atws.shared.lang.ResourceLookup;

/**
 * Indeterminate progress dialog with optional 'Cancel' operation and OnCancel callback.
 */
public class ProgressDialogFragment extends BaseDialogFragment {

    private DialogInterface.OnCancelListener cancelListener;

    @Override
    public void onCreateGuarded(Bundle bundle) {
        // The fragment goes back to non-cancelable with no listener, so a configure call only
        // takes effect if it is made after this reset.
        setCancelable(false);
        cancelListener = null;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void configure(boolean isCancelable, DialogInterface.OnCancelListener listener) {
        setCancelable(isCancelable);
        cancelListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog stays null when no activity is attached.
        ProgressDialog progress = null;
        if (getActivity() != null) {
            progress = new SafeProgressDialog(getActivity());
            progress.setMessage(ResourceLookup.getString(AppResources.StringRes.WAIT));
            // The listener is read only when the dialog is built, so a later configure call does
            // not reach a dialog that already exists.
            progress.setOnCancelListener(cancelListener);
            progress.setIndeterminate(true);
        }

        return progress;
    }

    @Override
    protected boolean isAllowedToShow() {
        return super.isAllowedToShow();
    }

    @Override
    @SuppressWarnings("RefusedBequest")
    protected String getLogTag() {
        return "Progress Dialog";
    }
}
