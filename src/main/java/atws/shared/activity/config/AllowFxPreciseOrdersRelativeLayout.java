/*
 * Settings row layout that overrides InfoButtonLayout's two hooks to return the string resource
 * StringRes.ALLOW_FX_PRECISE_ORDERS_DESCRIPTION and the dialog id 90, while both constructors only
 * forward to the superclass.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

import atws.shared.AppResources.StringRes;

public class AllowFxPreciseOrdersRelativeLayout extends InfoButtonLayout {
    public AllowFxPreciseOrdersRelativeLayout(Context context) {
        super(context);
    }

    public AllowFxPreciseOrdersRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    int getMessageId() {
        return StringRes.ALLOW_FX_PRECISE_ORDERS_DESCRIPTION;
    }

    @Override
    int getDialogId() {
        return 90;
    }
}
