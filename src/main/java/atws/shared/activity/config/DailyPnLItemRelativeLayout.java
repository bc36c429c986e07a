/*
 * Settings row layout that overrides InfoButtonLayout's two hooks to return the string resource
 * StringRes.PNL_INCLUDE_OPEN_POSITION_HELP and the dialog id 130, while both constructors only
 * forward to the superclass.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

import atws.shared.AppResources.StringRes;

public class DailyPnLItemRelativeLayout extends InfoButtonLayout {
    @Override
    int getMessageId() {
        return StringRes.PNL_INCLUDE_OPEN_POSITION_HELP;
    }

    @Override
    int getDialogId() {
        return 130;
    }

    public DailyPnLItemRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DailyPnLItemRelativeLayout(Context context) {
        super(context);
    }
}
