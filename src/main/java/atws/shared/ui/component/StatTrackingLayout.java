/*
 * Brackets the draw, measure, layout and invalidate passes of a measurable linear layout with
 * start and stop calls on shared stat counters, then paints their totals over its children.
 * Whether stats exist is fixed when the view is built, so flipping the enabled flag later has no
 * effect on an existing view.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import atws.shared.ui.table.MeasurableLinearLayout;

public class StatTrackingLayout extends MeasurableLinearLayout {

    private final UiStatDisplay stats = UiStatDisplay.create(Color.RED);
    /**
     * Cached null check: the stats object is null whenever stats were off at construction, and
     * every hook below tests this flag first.
     */
    private final boolean statsEnabled = stats != null;

    public StatTrackingLayout(Context context) {
        super(context);
    }

    public StatTrackingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (statsEnabled) {
            stats.dataStat.start();
        }

        super.onDraw(canvas);
        if (statsEnabled) {
            stats.dataStat.stop();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Stats are drawn after the children so the text stays on top; onDraw feeds the d: figure,
        // onMeasure m:, onLayout l: and invalidate i:.
        super.dispatchDraw(canvas);
        if (statsEnabled) {
            stats.draw(canvas, this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (statsEnabled) {
            stats.modelStat.start();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (statsEnabled) {
            stats.modelStat.stop();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (statsEnabled) {
            stats.lineStat.start();
        }
        super.onLayout(changed, l, t, r, b);
        if (statsEnabled) {
            stats.lineStat.stop();
        }
    }

    @Override
    public void invalidate() {
        if (statsEnabled) {
            stats.indexStat.start();
        }

        super.invalidate();
        if (statsEnabled) {
            stats.indexStat.stop();
        }
    }
}
