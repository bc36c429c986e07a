package atws.activity.base;

import android.app.Activity;

/**
 * A screen that hosts fragments and is started and stopped as a whole.
 */
public interface FragmentHost {

    Activity getActivity();
}
