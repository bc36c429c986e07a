/*
 * Turns raw touch events into item taps on an enclosing ListView. A press records its position,
 * and a move of 10 pixels or more on either axis cancels the tap. A release still inside that slop
 * walks up the view parents to the first ListView and reports the row position of the touched
 * view's branch to the subclass through onItemTapped.
 */
package atws.shared.columns;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

public abstract class ColumnTouchListener implements View.OnTouchListener {
    /**
     * A value of -1 in either coordinate means there is no pending press, either because none was
     * seen or because a move cancelled it.
     */
    private float _downX = -1;
    private float _downY = -1;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                _downX = event.getX();
                _downY = event.getY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (hasDownPosition() && !isWithinTapSlop(event)) {
                    _downX = -1;
                    _downY = -1;
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (isTap(event)) {
                    dispatchTap(v);
                }
                break;
            }
        }
        // Every event is consumed, so the view never passes touches on to its own click or
        // long-click handling.
        return true;
    }

    private boolean isTap(MotionEvent event) {
        return hasDownPosition() && isWithinTapSlop(event);
    }

    private boolean isWithinTapSlop(MotionEvent event) {
        return isNearDown(event.getX(), event.getY());
    }

    private boolean isNearDown(float x, float y) {
        // The slop is strict on both axes: a release 9.9 pixels away counts as a tap, but one 10
        // pixels away does not.
        return Math.abs(x - _downX) < 10 && Math.abs(y - _downY) < 10;
    }

    private boolean hasDownPosition() {
        return _downX != -1.0f && _downY != -1.0f;
    }

    /**
     * Recurses up the hierarchy until it reaches a ListView; if the chain ends first, or the
     * position is invalid, no tap is reported.
     */
    private void dispatchTap(View aView) {
        ViewGroup parent = aView.getParent() instanceof ViewGroup ? (ViewGroup) aView.getParent() : null;
        if (parent != null) {
            if (parent instanceof ListView) {
                ListView adapterView = (ListView) parent;
                int position = adapterView.getPositionForView(aView);
                if (position != AdapterView.INVALID_POSITION) {
                    onItemTapped(adapterView, position);
                }
            } else {
                dispatchTap(parent);
            }
        }
    }

    protected abstract void onItemTapped(ListView aParent, int position);
}
