package atws.activity.base;

import atws.shared.app2.ActivityTracker;

/**
 * The activity tracker as seen from the activity layer: the current activity is the one the
 * activity dialog controller recorded when it was created, cleared when it is destroyed.
 */
public class ActivityBaseTracker extends ActivityTracker {

    private ActivityBaseTracker() {
    }
}
