package atws.shared.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import atws.shared.activity.optionchain.TouchHandler;

/**
 * Intercepts all touches and forwards them to every child, shifted by a per-child offset,
 * so that all children react in sync. A click outside of a child is sent to it as MotionEvent.ACTION_CANCEL.
 */
public class SyncEventRelativeLayout extends RelativeLayout {

    // movement below this distance is treated as a click.
    private int m_touchSlop;
    private float m_downX, m_downY;
    private float[] m_childOffsetX, m_childOffsetY;
    private Object m_syncHandler;

    public Object getSyncHandler() {
        return m_syncHandler;
    }

    /**
     * Stored as Object, so getSyncHandler callers must cast it back.
     */
    public void setSyncHandler(TouchHandler syncHandler) {
        this.m_syncHandler = syncHandler;
    }

    public SyncEventRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTouchSlop(context);
    }

    public SyncEventRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchSlop(context);
    }

    public SyncEventRelativeLayout(Context context) {
        super(context);
        initTouchSlop(context);
    }

    private void initTouchSlop(Context context) {
        m_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    // return true to intercept all screen touches
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    // ignore IllegalArgumentException thrown while dispatching
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Defaults to true so an event whose dispatch threw still counts as handled.
        boolean ret = true;
        try {
            ret = super.dispatchTouchEvent(event);
        } catch (IllegalArgumentException e) {}
        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // intercept and trap all touch events here
        if (event.getPointerCount() > 1) {
            // ignore all multitouch events here
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        int action = event.getAction();
        // Offsets are computed once per gesture on ACTION_DOWN; later events reuse them.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            m_downX = x;
            m_downY = y;
            // calculate the X,Y coordinates to pass to our target view
            m_childOffsetX = new float[getChildCount()];
            m_childOffsetY = new float[getChildCount()];

            float foundCellX = 0;
            float foundCellY = 0;
            Rect hitRect = new Rect();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.getHitRect(hitRect);
                // remember the last view in the layout that contains the point
                if (hitRect.contains((int) x, (int) y)) {
                    foundCellX = hitRect.left;
                    foundCellY = hitRect.top;
                }
            }
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.getHitRect(hitRect);
                int width = hitRect.width();
                // Otherwise the offset snaps to whole child widths; e.g. cell left 0, width 100
                // and x 250 gives 200, so the child sees x 50.
                if (width >= x - foundCellX) {
                    // x is within one cell width: use the top left corner of the found cell
                    m_childOffsetX[i] = foundCellX;
                } else {
                    m_childOffsetX[i] = width * ((int) ((x - foundCellX) / width)) + foundCellX;
                }
                int height = hitRect.height();
                if (height >= y - foundCellY) {
                    // y is within one cell height: use the top left corner of the found cell
                    m_childOffsetY[i] = foundCellY;
                } else {
                    m_childOffsetY[i] = height * ((int) ((y - foundCellY) / height)) + foundCellY;
                }
            }
        }

        // A release within the touch slop of the down point in both axes counts as a click.
        if (event.getAction() == MotionEvent.ACTION_UP && ((int) Math.abs(x - m_downX)) < m_touchSlop && ((int) Math.abs(y - m_downY)) < m_touchSlop) {
            Rect hitRect = new Rect();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.getHitRect(hitRect);
                if (!hitRect.contains((int) x, (int) y)) {
                    // cancel the click for children that do not contain the point
                    event.setAction(MotionEvent.ACTION_CANCEL);
                }
                event.setLocation(x - m_childOffsetX[i], y - m_childOffsetY[i]);
                // Each child gets its own copy, since the shared event is changed again for the
                // next child.
                child.dispatchTouchEvent(MotionEvent.obtainNoHistory(event));
                event.setLocation(x, y);
                event.setAction(action);
            }
        } else {
            // Assumes an ACTION_DOWN came first; without it the offset arrays are null.
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                event.setLocation(x - m_childOffsetX[i], y - m_childOffsetY[i]);
                child.dispatchTouchEvent(MotionEvent.obtainNoHistory(event));
                // restore the original location
                event.setLocation(x, y);
            }
        }
        return true;
    }
}
