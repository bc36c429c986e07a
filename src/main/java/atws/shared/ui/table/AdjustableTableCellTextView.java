/*
 * Extends the auto-fitting text view so that setting identical text is skipped, avoiding a refit,
 * and a real change notifies a parent that implements ActionListener. setTextGravity sets
 * pendingRefresh first because the inherited version re-sets the current text, which would
 * otherwise be skipped as unchanged.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewParent;

import app.LogUtils;

import atws.shared.ui.component.ActionListener;

/**
 * AdjustableTextView for table cells: unchanged text is not set again, and the parent is notified
 * whenever the text is set.
 */
public class AdjustableTableCellTextView extends AdjustableTextView {
    private boolean pendingRefresh = false;

    public AdjustableTableCellTextView(Context context) {
        super(context);
    }

    public AdjustableTableCellTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdjustableTableCellTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setTextGravity(int gravity) {
        pendingRefresh = true;
        super.setTextGravity(gravity);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (monitorEnabled) {
            monitor.sizeStat.reset();
        }
        // pendingRefresh is cleared only after a real set, so each forced refresh is used up by
        // exactly one setText.
        if (!LogUtils.sameText(text, getText()) || pendingRefresh) {
            super.setText(text, type);
            ViewParent parent = getParent();
            if (parent instanceof ActionListener) {
                ((ActionListener) parent).onAction();
            }
            pendingRefresh = false;
        }
        if (monitorEnabled) {
            monitor.sizeStat.describe();
        }
    }
}
