/*
 * A BackgroundActivityDialog with its own layout, whose positive button text can be tinted
 * new_blue on request.
 */
package atws.shared.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;

import atws.shared.AppResources;

public class FeatureIntroDialog extends BackgroundActivityDialog
{
    @Override
    protected int getLayoutId()
    {
        return AppResources.LayoutIds.feature_intro_dlg;
    }

    public FeatureIntroDialog(Activity activity, int titleId, boolean showOkButton, boolean showCancelButton, String message)
    {
        super(activity, titleId, showOkButton, showCancelButton, message);
    }

    /** The body text under the title; same as setMessage. */
    public void setBody(String body)
    {
        setMessage(body);
    }

    /**
     * If the dialog is already showing, this tints the button now. Otherwise it registers an
     * OnShowListener so the tint is applied once the button exists; that listener replaces any
     * show listener set earlier.
     */
    public void showWithOkColor()
    {
        if (isShowing()) {
            applyOkColor();
        } else {
            setOnShowListener(new OnShowListener()
            {
                public void onShow(final DialogInterface dialog)
                {
                    applyOkColor();
                }
            });
        }
    }

    private void applyOkColor()
    {
        Button button = getButton(BUTTON_POSITIVE);
        button.setTextColor(getContext().getResources().getColor(AppResources.ColorRes.new_blue));
    }
}
