/*
 * Settings row layout that overrides InfoButtonLayout's two hooks to return the string resource
 * StringRes.DEBUG_MODE_DESCRIPTION and the dialog id 112, with both constructors only forwarding
 * to the superclass.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

import atws.shared.AppResources.StringRes;

public class DebugModeRelativeLayout extends InfoButtonLayout {

    @Override
    int getMessageId() {
        return StringRes.DEBUG_MODE_DESCRIPTION;
    }

    @Override
    int getDialogId() {
        return 112;
    }

    public DebugModeRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DebugModeRelativeLayout(Context context) {
        super(context);
    }
}
