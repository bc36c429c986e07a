/*
 * Settings row layout that overrides InfoButtonLayout's two hooks to return the string resource
 * StringRes.EXTENDED_LOG_DESCRIPTION and the dialog id 111, with both constructors only forwarding
 * to the superclass.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

import atws.shared.AppResources.StringRes;

public class ExtendedLogRelativeLayout extends InfoButtonLayout {

    @Override
    int getMessageId() {
        return StringRes.EXTENDED_LOG_DESCRIPTION;
    }

    @Override
    int getDialogId() {
        return 111;
    }

    public ExtendedLogRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedLogRelativeLayout(Context context) {
        super(context);
    }
}
