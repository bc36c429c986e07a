/*
 * Widens the touch area of several child views at once by keeping a list of platform
 * TouchDelegates and passing each touch event to all of them. Its own base area is an empty rect,
 * and all handling goes through the overridden onTouchEvent.
 */
package atws.shared.util;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class TouchDelegateGroup extends TouchDelegate {
    private static final Rect emptyRect = new Rect();
    private final List<TouchDelegate> delegates = new ArrayList<TouchDelegate>();

    public TouchDelegateGroup(View uiComp) {
        super(emptyRect, uiComp);
    }

    public void addDelegate(final View uiComp, final Rect parentRect) {
        // The rect's values are not used as a rectangle; each one is an offset added to the
        // matching edge of the hit rect.
        expandTouchArea(uiComp, parentRect.top, parentRect.left, parentRect.bottom, parentRect.right);
    }

    public void expandTouchArea(final View view, final int top, final int left, final int bottom, final int right) {
        // Posted so the hit rect is read after the view's pending layout; the delegate starts
        // receiving events only once this runnable has run. Each offset is added to its edge, so
        // negative top and left values widen the area upward and leftward.
        view.post(new Runnable() {
            @Override
            public void run() {
                final Rect rect = new Rect();
                // Get hit rectangle of the ui component
                view.getHitRect(rect);
                // Expand rectangle in all directions
                rect.right += right;
                rect.left += left;
                rect.top += top;
                rect.bottom += bottom;
                final TouchDelegate delegate = new TouchDelegate(rect, view);
                delegates.add(delegate);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        boolean res = false;

        for (final TouchDelegate delegate : delegates) {
            // TouchDelegate.onTouchEvent can move the event into the target view's coordinates, so
            // the original point is restored before each delegate.
            event.setLocation(x, y);
            // bit logic - set result of all delegates to be true if at least one of them consume the event
            res |= delegate.onTouchEvent(event);
        }
        return res;
    }

    /**
     * Runnables still queued from expandTouchArea add their delegates after this call.
     */
    public void clearDelegates() {
        delegates.clear();
    }
}
