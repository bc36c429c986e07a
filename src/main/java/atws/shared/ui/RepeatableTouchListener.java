/*
 * Repeats onRepeat while a view is held, using one daemon Timer shared by all listeners.
 * ACTION_DOWN schedules a RepeatTask that ticks every 100 ms after a 250 ms delay and posts each
 * repeat to the view's UI thread. ACTION_MOVE outside the view swaps acceleration for a
 * distance-based interval. Release sets a flag that also cancels repeats already posted.
 */
package atws.shared.ui;

import android.graphics.Rect;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import app.LogUtils;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

// This listener repeatedly calls onRepeat() while the view is held, until the touch is released,
// and the repeat rate grows faster as the user's pointer gets farther from the view.
public abstract class RepeatableTouchListener implements View.OnTouchListener {
    /**
     * Weakly held so that a shared timer no longer referenced by any listener can be collected;
     * getSharedTimer then creates a new one.
     */
    private static WeakReference<Timer> sharedTimerRef;
    private final Timer timer;

    /**
     * Computed once, on the first touch, from that view's display metrics as 200 dp in pixels, and
     * then shared by all listeners.
     */
    private static int maxTouchDistance = -1;

    private RepeatTask repeatTask;
    private boolean released;
    private Rect hitRect = new Rect();

    private static Timer getSharedTimer() {
        Timer timer;

        if (sharedTimerRef != null) {
            timer = sharedTimerRef.get();
            if (timer != null) {
                return timer;
            }
        }

        // A daemon timer thread does not keep the process alive.
        timer = new Timer("Repeatable touch listener", true);
        sharedTimerRef = new WeakReference<>(timer);
        return timer;
    }

    public RepeatableTouchListener() {
        timer = getSharedTimer();
    }

    public abstract void onRepeat(View v);

    /**
     * Counts 100 ms ticks and fires once the count passes repeatInterval. Example: starting at 5,
     * the first fire needs 6 ticks (750 ms after touch-down including the delay); acceleration
     * then lowers the interval to 4, giving 500 ms, and down to 0, giving every tick.
     */
    private class RepeatTask extends TimerTask {
        private int ticks = 0;
        private final View targetView;
        /**
         * Volatile because the UI thread changes these while the timer thread reads them.
         */
        public volatile int repeatInterval;
        public volatile boolean accelerate;

        public RepeatTask(View targetView, int initialRepeatInterval, boolean accelerate) {
            this.targetView = targetView;
            this.repeatInterval = initialRepeatInterval;
            this.accelerate = accelerate;
        }

        @Override
        public void run() {
            if (ticks++ >= repeatInterval) {
                ticks = 0;

                if (accelerate) {
                    repeatInterval = Math.max(repeatInterval - 1, 0);
                }

                targetView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Drops a repeat that was posted before the release arrived.
                        if (released) return;

                        RepeatableTouchListener.this.onRepeat(targetView);
                    }
                });
            }
        }
    }

    /**
     * Distance from a point to the range, zero inside it. Example: range 10 to 50 and point 60
     * give left -50 and right 10, so the result is 10; a point of 50 gives 0.
     */
    private int distanceToRange(int min, int max, int point) {
        int leftDistance = min - point;
        int rightDistance = point - max;

        return leftDistance < 0 && rightDistance < 0 ? 0 : // no distance if point in range
                leftDistance > 0 && rightDistance > 0 ? Math.min(leftDistance, rightDistance) :
                        Math.max(leftDistance, rightDistance); // positive distance to the point that's outside range
    }

    private int distanceFromRect(Rect rect, int x, int y) {
        int dx = distanceToRange(rect.left, rect.right, x);
        int dy = distanceToRange(rect.top, rect.bottom, y);
        // Euclidean distance from the rectangle's edge, truncated to an int.
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (maxTouchDistance == -1) { // calculate max touch distance from view on first touch
            maxTouchDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, v.getResources().getDisplayMetrics());
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                released = false;

                // A new press cancels any task still running from an earlier press.
                if (repeatTask != null) {
                    repeatTask.cancel();
                }

                // The task starts with interval 5 and accelerates toward one repeat per tick while
                // the finger stays on the view.
                repeatTask = new RepeatTask(v, 5, true);

                timer.schedule(repeatTask, 250, 100);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                released = true;
                repeatTask.cancel();
                break;
            case MotionEvent.ACTION_MOVE:
                released = false;

                // The hit rect is in parent coordinates, so the event's view-local coordinates are
                // offset by the view's left and top below.
                v.getHitRect(hitRect);

                if (!hitRect.contains((int) event.getX() + v.getLeft(), (int) event.getY() + v.getTop())) {
                    // stop accelerating
                    if (repeatTask.accelerate) {
                        repeatTask.accelerate = false;
                    }

                    int distance = distanceFromRect(hitRect, (int) event.getX() + v.getLeft(), (int) event.getY() + v.getTop());
                    // Guards the division below; a point on the edge counts as 1 px away.
                    if (distance == 0) distance = 1;
                    int repeatInterval = Math.min(maxTouchDistance / distance, 5);

                    if (repeatTask.repeatInterval != repeatInterval) {
                        repeatTask.repeatInterval = repeatInterval;
                    }
                }
                break;
            default:
                // Any other action type also stops repeating.
                released = true;
                repeatTask.cancel();
                LogUtils.logVerbose("Unexpected MotionEvent.getAction() = " + event.getAction() + " arrived.");
                break;
        }
        // The event is never consumed, so the view's normal touch and click handling still runs.
        return false;
    }
}
