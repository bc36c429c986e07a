/*
 * Info dialog with its own layout and one OK button that has no action, so the button only
 * persists a checked box and removes the managed dialog. Back and outside touches cancel it
 * without going through that path.
 */
package atws.shared.dialog;

import android.app.Activity;

import atws.shared.AppResources.LayoutIds;
import atws.shared.AppResources.StringRes;
import atws.shared.lang.ResourceLookup;

public class SuppressibleInfoDialog extends BackgroundActivityDialog {

    @Override
    protected int getLayoutId() {
        return LayoutIds.suppressible_info_dialog;
    }

    public SuppressibleInfoDialog(Activity context, int dialogId, boolean useDontShowAgain, boolean showDontShowAgain) {
        super(context, dialogId, useDontShowAgain, showDontShowAgain);
        setPositiveButton(ResourceLookup.getString(StringRes.OK), null);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }
}
