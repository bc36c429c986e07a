/*
 * Sets or clears the scroll flag of a view inside an AppBarLayout on each global layout, so the
 * bar scrolls away only when the content does not fit. It measures the container's first child
 * plus padding and compares that with the room left below the view. Each change to the flags
 * requests a new layout, which calls this listener again with the updated flags.
 */
package atws.activity.orders;

import android.support.design.widget.AppBarLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import app.LogUtils;

/**
 * Layout listeners which set and reset ScrollView's and AppBar's scroll
 * flags depending to screen size and diff between them.
 */
public class ScrollFlagsLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private final View view;

    private final ViewGroup parent;

    private Runnable pendingAction;

    ScrollFlagsLayoutListener(View v, ViewGroup p) {
        view = v;
        parent = p;
    }

    @Override
    public void onGlobalLayout() {
        final View child = parent.getChildAt(0);

        if (child != null) {
            // For example, a child 900 px high with 16 px of top and bottom padding gives 932.
            int parentChildrenHeight = child.getHeight() + parent.getPaddingTop() + parent.getPaddingBottom();
            final AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) view.getLayoutParams();
            if ((params.getScrollFlags() & AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL) > 0) {
                if ((params.getScrollFlags() & AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED) > 0) {
                    // With exit-until-collapsed the view keeps its minimum height, so that height
                    // is given back. For example, parent 1000, view 300 and minimum 100 leave 800:
                    // content of 932 keeps scrolling, while 780 clears the flag.
                    int availableHeight = (parent.getHeight() - view.getHeight()) + view.getMinimumHeight();
                    if (parentChildrenHeight <= availableHeight) {
                        params.setScrollFlags(params.getScrollFlags() & ~AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
                        view.requestLayout();
                    }
                } else {
                    int availableHeight = parent.getHeight() - view.getHeight();
                    if (parentChildrenHeight <= availableHeight) {
                        params.setScrollFlags(params.getScrollFlags() & ~AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
                        view.requestLayout();
                    }
                }
            } else {
                // Scrolling is turned back on only when the content exceeds the full parent
                // height, not the reduced room used to turn it off.
                if (parentChildrenHeight > parent.getHeight()) {
                    params.setScrollFlags(
                            params.getScrollFlags() | AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
                    view.requestLayout();
                }
            }
        } else {
            LogUtils.logVerbose("ScrollView doesn't have a child in Order Edit screen. It is strange.");
        }
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }
}
