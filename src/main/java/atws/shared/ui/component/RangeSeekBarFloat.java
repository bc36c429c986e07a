package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class RangeSeekBarFloat extends RangeSeekBar<Float> {

    /**
     * Creates RangeSeekBar with custom min and max values.
     * @param min The minimal value of the seek bar
     * @param max The maximal value of the seek bar
     */
    public RangeSeekBarFloat(Float min, Float max, Float step, Context context) {
        super(min, max, step, context);
    }

    /**
     * Creates RangeSeekBar with custom min and max values.
     * @param min The minimal value of the seek bar
     * @param max The maximal value of the seek bar
     */
    public RangeSeekBarFloat(Float min, Float max, Float step, Context context, AttributeSet attrs) {
        super(min, max, step, context, attrs);
    }

    /**
     * The XML constructor uses a preset range of -100..100 with step 2, and preselects -50..60.
     */
    public RangeSeekBarFloat(Context context, AttributeSet attrs) {
        this(-100f, 100f, 2f, context, attrs);
        setSelectedMinValue(-50f);
        setSelectedMaxValue(60f);
    }

    private boolean dragEnabled = true;

    /**
     * Whether the thumbs follow the finger; when off the bar only shows the range.
     */
    public void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return dragEnabled && super.onTouchEvent(ev);
    }
}
