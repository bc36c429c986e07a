/*
 * Yes/No dialog where the Yes action also serves as the confirm action, so once the box is checked
 * and Yes pressed, later show calls run Yes directly. Checking the box disables the negative
 * button (BUTTON2 is the same slot as BUTTON_NEGATIVE), so No cannot be pressed while the box is
 * checked and so cannot store a suppression.
 */
package atws.shared.dialog;

import android.app.Activity;
import android.widget.Button;
import android.widget.CompoundButton;

import atws.shared.AppResources.StringRes;
import atws.shared.lang.ResourceLookup;

public class ConfirmDialog extends BackgroundActivityDialog {
    public ConfirmDialog(Activity activity, int dialogId, Runnable yesAction, int message) {
        // Dialog with no No action: pressing No only persists a checked box and removes the
        // managed dialog.
        this(activity, dialogId, yesAction, null);
        setMessage(message);
    }

    public ConfirmDialog(Activity activity, int dialogId, Runnable yesAction, Runnable noAction, String message) {
        this(activity, dialogId, yesAction, noAction);
        setMessage(message);
    }

    public ConfirmDialog(Activity activity, int dialogId, Runnable yesAction, Runnable noAction) {
        super(activity, dialogId);
        setCancelable(true);
        setPositiveButton(ResourceLookup.getString(StringRes.YES), yesAction);
        setNegativeButton(ResourceLookup.getString(StringRes.NO), noAction);
        setConfirmAction(yesAction);

        getDontShowCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                final Button btn = getButton(BUTTON2);
                // getButton returns null until the alert has created its buttons, so a change
                // before then has no effect.
                if (btn != null) {
                    btn.setEnabled(!isChecked);
                }
            }
        });
    }
}
