/*
 * Settings row layout that overrides InfoButtonLayout's two hooks to return the string resource
 * StringRes.PNL_INCLUDE_OPEN_POSITION and the dialog id 92, while both constructors only forward
 * to the superclass.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

import atws.shared.AppResources.StringRes;

public class IncludeOpenPosRelativeLayout extends InfoButtonLayout {
    @Override
    int getMessageId() {
        return StringRes.PNL_INCLUDE_OPEN_POSITION;
    }

    @Override
    int getDialogId() {
        return 92;
    }

    public IncludeOpenPosRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IncludeOpenPosRelativeLayout(Context context) {
        super(context);
    }
}
