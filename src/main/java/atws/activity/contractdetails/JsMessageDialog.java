/*
 * Shows the bundle's JS_MESSAGE text, rendered through ViewUtils.toHtmlText, in an alert with a
 * single OK button. Both OK and cancel remove managed dialog id 84 from the owner activity. show
 * and dismiss do nothing once ActivityAwareDialog reports the activity finished, so the dialog's
 * window is not opened or closed for a finished activity.
 */
package atws.activity.contractdetails;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import atws.app.R;
import atws.shared.app.ActivityAwareDialog;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

public final class JsMessageDialog extends AlertDialog {
    public JsMessageDialog(Activity context, Bundle bundle) {
        super(context);
        setMessage(ViewUtils.toHtmlText(bundle.getString("JS_MESSAGE")));

        setButton(DialogInterface.BUTTON_POSITIVE, ResourceLookup.getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getOwnerActivity().removeDialog(84);
            }
        });

        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                getOwnerActivity().removeDialog(84);
            }
        });
    }

    @Override
    public void dismiss() {
        if (!ActivityAwareDialog.isActivityFinished(getContext())) {
            super.dismiss();
        }
    }

    @Override
    public void show() {
        if (!ActivityAwareDialog.isActivityFinished(getContext())) {
            super.show();
        }
    }
}
