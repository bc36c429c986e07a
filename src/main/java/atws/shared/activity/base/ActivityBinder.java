/*
 * Declares how an activity is marked active or inactive and how to check whether it is bound.
 */
package atws.shared.activity.base;

import android.app.Activity;

public interface ActivityBinder {

    void setActive(Activity act, boolean bActive);

    boolean isBound(Activity act);
}
