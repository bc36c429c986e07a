package app;

/**
 * Hits trigger Runnable run when hit threshold is reached.
 * Can be used to trigger an action only when more than certain number of hits is reached.
 */
public class ThresholdTrigger {

    /** hit count that triggers the action */
    private final int threshold;

    /** performed action */
    private Runnable action;

    /** invalidation time window interval, after it is passed counter is set to 0 */
    private final long windowMillis;

    /** last hit time */
    private long lastHitTime;

    /** current hit count */
    private int count;

    public ThresholdTrigger( int threshold, Runnable action, long windowMillis ) {
        this.windowMillis = windowMillis;
        this.threshold = threshold;
        this.action = action;
    }

    public int getCount() {
        return count;
    }

    public void hit() {
        final long cur = System.currentTimeMillis();
        final boolean windowPassed = cur - lastHitTime > windowMillis;
        if( windowMillis != 0 && (lastHitTime > 0 && windowPassed) ) {
            // more than window time passed since last hit -- reset the value
            count = 0;
        }
        count++;

        if( count >= threshold ) {
            lastHitTime = 0;
            count = 0;
            if( action != null )
                action.run();
        } else {
            lastHitTime = cur;
        }
    }
}
