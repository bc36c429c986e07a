/*
 * Adds optional timing and an overlay to the caching row container: draw, measure, layout and
 * invalidate are each wrapped in start and stop calls on separate timers of a UiStatDisplay, and
 * dispatchDraw lets it paint over the children. UiStatDisplay.create may return null, and then
 * every hook simply calls the superclass.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

public class UiStatTableRowCellContainerLayout extends TableRowCellContainerLayout {

    public UiStatTableRowCellContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UiStatTableRowCellContainerLayout(Context context) {
        super(context);
    }

    public void draw(Canvas canvas) {
        if (statEnabled) {
            // Wraps the whole draw, including the children drawn by dispatchDraw, in the dataStat
            // timer.
            statHelper.dataStat.start();
        }
        super.draw(canvas);
        if (statEnabled) {
            statHelper.dataStat.stop();
        }
    }

    protected void dispatchDraw(Canvas canvas) {
        // The overlay is drawn after the children, so it appears on top of the cells.
        super.dispatchDraw(canvas);
        if (statEnabled) {
            statHelper.draw(canvas, this);
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (statEnabled) {
            statHelper.modelStat.start();
        }
        // The timed span includes the cache lookup in the superclass, so hits show up as short
        // modelStat times.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (statEnabled) {
            statHelper.modelStat.stop();
        }
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (statEnabled) {
            statHelper.lineStat.start();
        }
        super.onLayout(changed, l, t, r, b);
        if (statEnabled) {
            statHelper.lineStat.stop();
        }
    }

    public void invalidate() {
        if (statEnabled) {
            statHelper.indexStat.start();
        }
        super.invalidate();
        if (statEnabled) {
            statHelper.indexStat.stop();
        }
    }

    /**
     * statEnabled must be declared after statHelper because it reads it; during the superclass
     * constructor both still hold Java defaults, so calls made then skip the statistics.
     */
    private final UiStatDisplay statHelper = UiStatDisplay.create(Color.RED);
    private final boolean statEnabled = statHelper != null;
}
