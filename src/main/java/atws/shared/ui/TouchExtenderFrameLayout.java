package atws.shared.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The idea of this layout is that it extends hit rect of it's child to span this layout even if x is outside of child
 * bounds.
 * It adjust x that is passed to child.
 */
public class TouchExtenderFrameLayout extends FrameLayout {

    private Rect hitRect;

    public TouchExtenderFrameLayout(Context context) {
        super(context);
        initHitRect();
    }

    public TouchExtenderFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHitRect();
    }

    public TouchExtenderFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHitRect();
    }

    private void initHitRect() {
        hitRect = new Rect();
    }

    // return true to intercept all screen touches
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Assumes at least one child; with none this throws.
        View firstChild = getChildAt(0);

        firstChild.getHitRect(hitRect);
        MotionEvent translatedEvent = MotionEvent.obtain(event);
        // Touches left of the child map to its left edge, right of it to its last pixel column, so
        // the child always gets an x inside itself; y is passed unchanged.
        if (x < hitRect.left) {
            translatedEvent.setLocation(0, y);
        } else if (x > hitRect.right) {
            translatedEvent.setLocation(hitRect.width() - 1, y);
        } else {
            translatedEvent.setLocation(x - hitRect.left, y);
        }
        // The obtained copy is never recycled here.
        firstChild.dispatchTouchEvent(translatedEvent);
        return true;
    }
}
