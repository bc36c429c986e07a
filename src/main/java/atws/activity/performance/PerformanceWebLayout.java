/*
 * Pairs an expandable order entry header panel with the performance web wrapper it holds, so code
 * holding the panel can reach the web app; the header gets the other constructor arguments.
 */
package atws.activity.performance;

import android.view.View;

import atws.shared.ui.OrderEntryHeader;

/**
 * Expandable order entry panel holding the performance details web app.
 */
public class PerformanceWebLayout extends OrderEntryHeader {
    private final PerformanceDetailsWebWrapper wrapper;

    public PerformanceWebLayout(PerformanceDetailsWebWrapper wrapper, View rootView, int contentId, int focusViewId, String title, boolean expanded) {
        super(rootView, contentId, focusViewId, title, expanded);
        this.wrapper = wrapper;
    }

    public PerformanceDetailsWebWrapper getWrapper() {
        return wrapper;
    }
}
