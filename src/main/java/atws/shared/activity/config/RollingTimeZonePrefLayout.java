/*
 * Settings row layout that returns StringRes.ROLLING_TIME_ZONE_TIP and dialog id 114 to
 * InfoButtonLayout. TimeZoneListAdapter's help icon passes the same id to showDialog.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

import atws.shared.AppResources.StringRes;

public class RollingTimeZonePrefLayout extends InfoButtonLayout {
    @Override
    int getDialogId() {
        return 114;
    }

    @Override
    int getMessageId() {
        return StringRes.ROLLING_TIME_ZONE_TIP;
    }

    public RollingTimeZonePrefLayout(Context context) {
        super(context);
    }

    public RollingTimeZonePrefLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
