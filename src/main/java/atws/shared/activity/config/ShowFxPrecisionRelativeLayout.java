/*
 * Settings row layout that overrides InfoButtonLayout's two hooks to return the string resource
 * StringRes.SHOW_FX_PRECISION_DESCRIPTION and the dialog id 75, while both constructors only
 * forward to the superclass.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

import atws.shared.AppResources.StringRes;

public class ShowFxPrecisionRelativeLayout extends InfoButtonLayout {
    @Override
    int getMessageId() {
        return StringRes.SHOW_FX_PRECISION_DESCRIPTION;
    }

    @Override
    int getDialogId() {
        return 75;
    }

    public ShowFxPrecisionRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowFxPrecisionRelativeLayout(Context context) {
        super(context);
    }
}
