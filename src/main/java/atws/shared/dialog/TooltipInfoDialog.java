/*
 * SuppressibleInfoDialog that keeps a tooltipShown flag across instance state. onSaveInstanceState
 * adds the flag to the dialog's bundle under "TOOLTIP_INFO_STATE", and onRestoreInstanceState
 * reads it back, with false when the key is absent. The flag is only stored here; callers set it
 * and read it.
 */
package atws.shared.dialog;

import android.app.Activity;
import android.os.Bundle;

public class TooltipInfoDialog extends SuppressibleInfoDialog {

    private boolean tooltipShown;

    public boolean isTooltipShown() {
        return tooltipShown;
    }

    public void setTooltipShown(final boolean shown) {
        tooltipShown = shown;
    }

    public TooltipInfoDialog(Activity activity, int dialogId, boolean withDontShowAgain, boolean showDontShowAgain) {
        super(activity, dialogId, withDontShowAgain, showDontShowAgain);
    }

    @Override
    public Bundle onSaveInstanceState() {
        final Bundle bundle = super.onSaveInstanceState();
        bundle.putBoolean("TOOLTIP_INFO_STATE", tooltipShown);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);

        if (bundle != null) {
            final Boolean res = bundle.getBoolean("TOOLTIP_INFO_STATE", false);
            if (res != null) {
                tooltipShown = res;
            }
        }
    }
}
