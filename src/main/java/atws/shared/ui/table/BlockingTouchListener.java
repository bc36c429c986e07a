/*
 * Touch listener for table rows: on ACTION_DOWN it asks the enclosing
 * OneWayScrollPaceableRecyclerView's TableModel to pause updates, and on UP, CANCEL or any other
 * non-move action it resumes them. It calls onTap only when the press had paused updates, stayed
 * within 15 dp and did not arrive during layout. Gesture state is the down and moved flags plus
 * the down coordinates, and each new listener for a view takes them over from the one stored in
 * the view's tag. Trace logging happens only while a login is pending.
 */
package atws.shared.ui.table;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;

import app.ThrottledLogger;
import atws.shared.AppResources.ColumnDimens;
import atws.shared.util.ViewUtils;
import pricing.TradingControl;

/**
 * Listener attached to row in table that pauses/restores data updates on touch
 * and reports a "Tap" gesture.
 */
public abstract class BlockingTouchListener implements View.OnTouchListener {
    private boolean m_isDown;
    private boolean m_isMoved;
    // touch initial coordinates
    private float m_x;
    private float m_y;
    private OneWayScrollPaceableRecyclerView m_recyclerView;
    private static final int BLOCKING_KEY = ColumnDimens.blocking_listener_key;
    private static final ThrottledLogger LOG = new ThrottledLogger("BTL: ");

    protected BlockingTouchListener(View v) {
        // The previous listener on this view is found under BLOCKING_KEY, and its gesture state is
        // copied so a rebinding during a press does not lose the down position.
        BlockingTouchListener oldListener = (BlockingTouchListener) v.getTag(BLOCKING_KEY);
        if (oldListener != null) {
            m_isDown = oldListener.m_isDown;
            m_isMoved = oldListener.m_isMoved;
            m_x = oldListener.m_x;
            m_y = oldListener.m_y;
            if ( TradingControl.isLoginPending() )
                LOG.logTrace("BlockingTouchListener<> copy state: down=" + m_isDown +
                    "; moved=" + m_isMoved + "; x=" + m_x + "; y=" + m_y);
        }

        // Registering this instance under the key lets the next listener made for the view inherit
        // its state.
        v.setTag(BLOCKING_KEY, this);
    }

    protected abstract void onTap();

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = true;
        boolean b = TradingControl.isLoginPending();
        if (b) {
            LOG.logTrace("onTouch: " + event);
            LOG.logTrace(" on: " + v);
            LOG.logTrace(" this: " + this);
        }
        OneWayScrollPaceableRecyclerView recyclerView = findRecyclerView(v);
        // touches delivered while the list computes its layout must not notify the adapter
        boolean lo = recyclerView == null || !recyclerView.isComputingLayout();

        if (!lo) {
            LOG.logError("MotionEvent delivered during layout! Event:" + event, new Exception());
        }

        float x = event.getX();
        float y = event.getY();
        int a = event.getAction();
        if (a == MotionEvent.ACTION_DOWN) {
            m_x = x;
            m_y = y;
            if (b) LOG.logTrace(" ACTION_DOWN: x=" + m_x + "; y=" + m_y);
            // m_isDown holds whether applyFlags reported a change, not merely that a press
            // happened, so a press that paused nothing can never end in a tap.
            boolean paused = setPaused(v, true, lo);
            if (b) LOG.logTrace("  paused=" + paused);
            m_isDown = paused;
            m_isMoved = false;
        } else if (a == MotionEvent.ACTION_MOVE) {
            boolean isOk = isDistanceOk(event);
            if (b)
                LOG.logTrace(" ACTION_MOVE: x=" + x + "; y=" + y + "; down=" + m_isDown + "; isDistanceOk=" + isOk);
            m_isMoved = true;
            // Only ACTION_DOWN is reported as handled, which keeps the rest of the gesture coming
            // to this view; moves and the end of the gesture return false.
            handled = false;
        } else {
            if (a == MotionEvent.ACTION_UP) {
                boolean isOk = isDistanceOk(event);
                if (b)
                    LOG.logTrace(" ACTION_UP: x=" + x + "; y=" + y + "; down=" + m_isDown + "; isDistanceOk=" + isOk);

                if (m_isDown && isOk && lo) {
                    onTap();
                }
            } else if (a == MotionEvent.ACTION_CANCEL) {
                boolean isOk = isDistanceOk(event);
                if (b)
                    LOG.logTrace(" ACTION_CANCEL: x=" + x + "; y=" + y + "; down=" + m_isDown + "; isDistanceOk=" + isOk);
                // A cancelled gesture (e.g. the parent list took it to scroll) is no tap.
            }
            // any other action ends the touch sequence
            setPaused(v, false, lo);
            m_isDown = false;
            m_isMoved = false;
            handled = false;
        }
        return handled;
    }

    private OneWayScrollPaceableRecyclerView findRecyclerView(View on) {
        // The parent lookup is cached once found; a null result is not cached, so the search runs
        // again on the next event.
        if (m_recyclerView == null) {
            m_recyclerView = (OneWayScrollPaceableRecyclerView) ViewUtils.findParent(on, OneWayScrollPaceableRecyclerView.class);
            if (TradingControl.isLoginPending())
                LOG.logTrace("  m_recyclerView=" + m_recyclerView);
        }
        return m_recyclerView;
    }

    private boolean isDistanceOk(MotionEvent event) {
        boolean b = TradingControl.isLoginPending();
        boolean isOk = true;
        // Without any ACTION_MOVE since the down, the distance counts as zero and the touch still
        // qualifies as a tap.
        if (!m_isMoved) {
            if (b)
                LOG.logTrace("  isDistanceOk=TRUE since not moved");
        } else {
            float x = event.getX();
            float y = event.getY();
            float dx = x - m_x;
            float dy = y - m_y;
            float distance = (float) Math.sqrt((double) (dx * dx + dy * dy));
            // Pixels are divided by the system display density to compare in dp; e.g. dx 18 and dy
            // 24 give 30 px, which at density 3.0 is 10 dp and still a tap, while at density 1.0
            // it is 30 dp and is not.
            float distancePxInDp = distance / Resources.getSystem().getDisplayMetrics().density;
            isOk = distancePxInDp < 15;
            if (b)
                LOG.logTrace("  isDistanceOk=" + isOk + ";  x=" + x + "; y=" + y + "; dx=" + dx +
                    "; dy=" + dy + "; distancePx=" + distance + "; distanceDp=" + distancePxInDp);

        }
        return isOk;
    }

    private boolean setPaused(View v, boolean pause, boolean lo) {
        if (TradingControl.isLoginPending())
            LOG.logTrace("  setFireDataChangedEventPaused(" + pause + " allowNotify:" + lo + ")");

        OneWayScrollPaceableRecyclerView recyclerView = findRecyclerView(v);
        boolean changed = false;
        if (recyclerView != null) {
            // The adapter must be a TableModel; applyFlags gets the pause flag plus whether
            // notifying is allowed, and its result becomes the down state on ACTION_DOWN.
            changed = ((TableModel) recyclerView.getAdapter()).applyFlags(pause, lo);
        } else {
            // Without a parent list nothing is paused and false is returned, so a later ACTION_UP
            // cannot trigger onTap.
            LOG.logSevere("error in setFireDataChangedEventPaused(" + pause + ") - no parent recyclerView found for " + v);
        }
        return changed;
    }
}
