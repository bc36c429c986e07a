/*
 * Resizes a scrolling view in a CoordinatorLayout so it fills only the space left between an
 * AppBarLayout and a bottom sheet. During measurement it finds both views among the child's
 * dependencies. It subtracts the app bar's scroll range when the bar is not scrolled, and the
 * sheet's full height when expanded or its peek height otherwise, then measures the child again
 * with that height. When a dependency changes, it recomputes the target height and requests layout
 * if the child's height differs. The four dependency fields are filled by findDependencies and
 * cleared after each pass, so they hold values only within one call.
 */
package atws.shared.util;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ShrinkBehavior extends AppBarLayout.ScrollingViewBehavior {

    /**
     * Cached only during one measure or dependency-change pass; null between calls.
     */
    private AppBarLayout appBar;
    private AppBarLayout.Behavior appBarBehavior;
    private View bottomSheet;
    private BottomSheetBehavior bottomSheetBehavior;

    public ShrinkBehavior(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Keeps the first app bar and the first bottom sheet found and stops once both are set; fields
     * already set before the call are not replaced.
     */
    private void findDependencies(List<View> dependencies) {
        for (int i = 0, z = dependencies.size(); i < z; ++i) {
            View view = dependencies.get(i);
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) view.getLayoutParams();
            CoordinatorLayout.Behavior<?> behaviour = params.getBehavior();

            if (appBarBehavior == null && behaviour instanceof AppBarLayout.Behavior) {
                appBarBehavior = (AppBarLayout.Behavior) behaviour;
                appBar = (AppBarLayout) view;

                if (bottomSheetBehavior != null) {
                    return;
                }
            } else if (bottomSheetBehavior == null && behaviour instanceof BottomSheetBehavior) {
                bottomSheetBehavior = (BottomSheetBehavior) behaviour;
                bottomSheet = view;

                if (appBarBehavior != null) {
                    return;
                }
            }
        }
    }

    private void resetDependencies() {
        appBar = null;
        appBarBehavior = null;
        bottomSheet = null;
        bottomSheetBehavior = null;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // Bottom sheets count as dependencies alongside those the superclass accepts, so sheet
        // movement and state changes reach onDependentViewChanged.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) dependency.getLayoutParams();
        return params.getBehavior() instanceof BottomSheetBehavior || super.layoutDependsOn(parent, child, dependency);
    }

    @Override
    public boolean onMeasureChild(CoordinatorLayout parent, View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        // Adjusts only when the superclass measured the child; otherwise returns false so the
        // parent measures it normally.
        if (super.onMeasureChild(parent, child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed)) {
            List<View> dependencies = parent.getDependencies(child);

            findDependencies(dependencies);

            // Both views must be found and already laid out; otherwise the cache is cleared and
            // false is returned.
            if (appBar != null && bottomSheet != null && appBar.isLaidOut() && bottomSheet.isLaidOut()) {
                int totalHeight = child.getMeasuredHeight();

                // An offset of 0 means the app bar is not scrolled. Example: measured height 1000,
                // scroll range 150, offset 0 and a collapsed sheet with peek 200 give 650.
                if (appBarBehavior.getTopAndBottomOffset() == 0) {
                    totalHeight -= appBar.getTotalScrollRange();
                }

                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    totalHeight -= bottomSheet.getMeasuredHeight();
                } else {
                    totalHeight -= bottomSheetBehavior.getPeekHeight();
                }

                // A MATCH_PARENT child gets exactly this height; any other child gets it as an
                // upper bound.
                int heightSpec = child.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT
                        ? View.MeasureSpec.EXACTLY
                        : View.MeasureSpec.AT_MOST;

                heightSpec = View.MeasureSpec.makeMeasureSpec(totalHeight, heightSpec);

                parent.onMeasureChild(child, parentWidthMeasureSpec, widthUsed, heightSpec, heightUsed);

                resetDependencies();

                return true;
            } else {
                resetDependencies();
            }
        }

        return false;
    }

    /**
     * Reads the cached views, so findDependencies must have found both first. Starts from the
     * parent height minus the app bar height, adds the scroll range back once the bar has
     * scrolled, then subtracts the sheet's full height or its peek height.
     */
    private int computeTargetHeight(int totalHeight) {
        int targetHeight = totalHeight - appBar.getHeight();

        if (appBarBehavior.getTopAndBottomOffset() != 0) {
            targetHeight += appBar.getTotalScrollRange();
        }

        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            targetHeight -= bottomSheet.getHeight();
        } else {
            targetHeight -= bottomSheetBehavior.getPeekHeight();
        }

        return targetHeight;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        int height = child.getLayoutParams().height;
        // Children with a fixed pixel height are left entirely to the superclass.
        if (height != ViewGroup.LayoutParams.MATCH_PARENT && height != ViewGroup.LayoutParams.WRAP_CONTENT) {
            return super.onDependentViewChanged(parent, child, dependency);
        }

        List<View> dependencies = parent.getDependencies(child);
        findDependencies(dependencies);

        int targetHeight = computeTargetHeight(parent.getHeight());

        switch (height) {
            case ViewGroup.LayoutParams.WRAP_CONTENT:
                // A WRAP_CONTENT child fails here with an exception at runtime.
                throw new UnsupportedOperationException("Child with WRAP_CONTENT is not supported by ShrinkBehavior. It should be implemented if needed.");

            case ViewGroup.LayoutParams.MATCH_PARENT:
            default:
                // On a mismatch, requestLayout makes onMeasureChild run again with the new sizes,
                // and false reports that the child was not moved here.
                if (targetHeight != child.getHeight()) {
                    child.requestLayout();

                    resetDependencies();

                    return false;
                }
        }

        resetDependencies();

        return super.onDependentViewChanged(parent, child, dependency);
    }
}
