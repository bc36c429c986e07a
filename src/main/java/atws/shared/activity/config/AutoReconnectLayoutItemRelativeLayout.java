/*
 * Settings row layout that overrides InfoButtonLayout's two hooks to return the string resource
 * StringRes.AUTO_RECONNECT_HELP and the dialog id 132, while both constructors only forward to the
 * superclass.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

import atws.shared.AppResources.StringRes;

public class AutoReconnectLayoutItemRelativeLayout extends InfoButtonLayout {
    @Override
    int getMessageId() {
        return StringRes.AUTO_RECONNECT_HELP;
    }

    @Override
    int getDialogId() {
        return 132;
    }

    public AutoReconnectLayoutItemRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoReconnectLayoutItemRelativeLayout(Context context) {
        super(context);
    }
}
