/*
 * Settings row layout that overrides InfoButtonLayout's two hooks to return the string resource
 * StringRes.SYNC_COLUMNS_LAYOUT_DESCRIPTION and the dialog id 80, while both constructors only
 * forward to the superclass.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

import atws.shared.AppResources.StringRes;

public class SyncColumnsLayoutIemRelativeLayout extends InfoButtonLayout {
    @Override
    int getMessageId() {
        return StringRes.SYNC_COLUMNS_LAYOUT_DESCRIPTION;
    }

    @Override
    int getDialogId() {
        return 80;
    }

    public SyncColumnsLayoutIemRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SyncColumnsLayoutIemRelativeLayout(Context context) {
        super(context);
    }
}
