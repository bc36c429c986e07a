/*
 * Indents child order rows by their nesting level. The gap view is hidden at level 0 and widened
 * by SHIFT_STEP pixels per level below that. If the layout has no gap view, the failure is logged
 * once at construction and every later update does nothing.
 */
package atws.shared.activity.liveorders;

import android.view.View;
import android.view.ViewGroup;

import app.LogUtils;

import app.rows.Row;
import app.orders.ListItem;

import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.CellHolder;

public class ChildOrderGapCell extends CellHolder {

    /** Width of gap between parent and child orders. */
    private final static int SHIFT_STEP = ResourceLookup.getDimensionPixels(AppResources.DimenRes.child_order_shift_step);

    private final View gapView;

    public ChildOrderGapCell(View vh) {
        super(vh);
        gapView = vh.findViewById(AppResources.ViewIds.child_order_gap);
        if (gapView == null) {
            LogUtils.logFailure("Unable to find order child gap view");
        }
    }

    @Override
    public void bind(Row _rd) {
        if (_rd instanceof ListItem) {
            ListItem i = ((ListItem) _rd);
            updateGap(i);
        }
    }

    public void updateGap(final ListItem i) {
        if (gapView != null) {
            int level = i.getLevel();
            if (level == 0) {
                gapView.setVisibility(View.GONE);
            } else {
                final ViewGroup.LayoutParams layoutParams = gapView.getLayoutParams();
                // For example, with a shift step of 16px, a level-2 child gets a 32px gap.
                layoutParams.width = gapWidth(level);
                gapView.setLayoutParams(layoutParams);
                gapView.setVisibility(View.VISIBLE);
            }
        }
    }

    public static int gapWidth(int level) {
        // The width grows linearly with level and has no upper bound.
        return SHIFT_STEP * level;
    }
}
