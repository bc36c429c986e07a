/*
 * Settings row layout that overrides InfoButtonLayout's two hooks to return the string resource
 * StringRes.SIMPLIFIED_USER_INTERFACE_HELP and the dialog id 118, while both constructors only
 * forward to the superclass.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

import atws.shared.AppResources.StringRes;

public class BasicDisplayModeItemRelativeLayout extends InfoButtonLayout {
    @Override
    int getMessageId() {
        return StringRes.SIMPLIFIED_USER_INTERFACE_HELP;
    }

    @Override
    int getDialogId() {
        return 118;
    }

    public BasicDisplayModeItemRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BasicDisplayModeItemRelativeLayout(Context context) {
        super(context);
    }
}
