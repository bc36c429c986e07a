/*
 * Sends heartbeat messages at a fixed interval from one long-lived background thread and times
 * each response. The latest statistics and status are posted to the debug activity's ping fragment
 * on the UI thread. startPing and stopPing only toggle an atomic flag; the thread keeps looping
 * and sleeping either way. The constructor registers the subscription with AppRegistry, and
 * unsubscribe interrupts the thread. When an activity is unbound, startThread re-posts the last
 * stats and status rather than starting anything.
 */
package atws.activity.menu;

import android.app.Activity;

import app.LogUtils;

import app.dispatch.HeartbeatMessage;
import app.handlers.CommandListener;

import atws.activity.debug.DebugActivity;
import atws.app.AppRegistry;
import atws.shared.activity.base.BaseSubscription;

import messages.MessageProxy;

import pricing.TradingControl;

import java.util.concurrent.atomic.AtomicBoolean;

public class DebugPing extends BaseSubscription<Activity> {

    /**
     * Created once per DebugPing; begin starts it only the first time, and later calls just reset
     * the stats and change the interval.
     */
    private PingThread pingThread = new PingThread();

    public void startPing(long intervaleMs) {
        pingThread.begin(intervaleMs);
    }

    public void stopPing() {
        pingThread.halt();
    }

    @Override
    protected void onActivityBound(Activity activity) {
        onDetach((DebugActivity) activity);
    }

    @Override
    protected void onActivityUnbound(Activity activity) {
        startThread((DebugActivity) activity);
    }

    /**
     * Updates are dropped when no host activity is bound; the captured host is used on the UI
     * thread.
     */
    private void showStatus(final String title) {
        final DebugActivity host = (DebugActivity) getHost();
        if (host != null) {
            ((DebugActivity) getHost()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    host.getPingFragment().showStatus(title);
                }
            });
        }
    }

    private void showStats(final PingStats stats) {
        final DebugActivity host = (DebugActivity) getHost();
        if (host != null) {
            ((DebugActivity) getHost()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    host.getPingFragment().showStats(stats);
                }
            });
        }
    }

    /**
     * Immutable snapshot of round-trip timings; each response replaces it with a new instance from
     * update, and a value of 0 for min or max means no sample yet.
     */
    public static class PingStats {
        private int count;
        private long lastElapsed;
        private double average;
        private long min;
        private long max;

        public int getCount() {
            return count;
        }

        public long getLastElapsed() {
            return lastElapsed;
        }

        public double getAverage() {
            return average;
        }

        public long getMax() {
            return max;
        }

        public long getMin() {
            return min;
        }

        public PingStats() {
        }

        private PingStats(int count, long lastElapsed, double average, long min, long max) {
            this.count = count;
            this.lastElapsed = lastElapsed;
            this.average = average;
            this.min = min;
            this.max = max;
        }

        /**
         * Folds one sample into a running mean rounded to three decimals; for example, count 2
         * with average 100 and a 130 ms sample gives (200 + 130) / 3 = 110.0 with count 3.
         */
        private PingStats update(long started) {
            long elapsed = System.currentTimeMillis() - started;
            int cnt = count + 1;

            double avg = (double) Math.round((count * average + elapsed) / cnt * 1000) / 1000;

            // The zero checks make the first sample set both min and max; for example, with max 0
            // and a 40 ms sample, max becomes 40.
            long m = elapsed >= max || max == 0 ? elapsed : max;
            long n = elapsed <= min || min == 0 ? elapsed : min;
            LogUtils.logMessage("Processing:" + elapsed + " avg:" + avg + " msgr:" + cnt);
            return new PingStats(cnt, elapsed, avg, n, m);
        }
    }

    private class PingThread extends Thread {
        private long intervalMs;
        private PingStats stats;
        private String status;
        private AtomicBoolean active = new AtomicBoolean(false);

        PingThread() {
            super("Debug Ping thread");
        }

        /**
         * Resets the stats and sets the flag; the new interval is picked up when the running loop
         * wakes from its current sleep.
         */
        void begin(long intervalMs) {
            setStatus("Starting");
            stats = new PingStats();
            this.intervalMs = intervalMs;
            active.getAndSet(true);
            if (!this.isAlive() && !this.isInterrupted()) {
                this.start();
            }
        }

        void halt() {
            setStatus("Stopping");
            active.getAndSet(false);
        }

        /**
         * Runs forever, with one heartbeat per iteration while active and only a status update
         * while inactive; an interrupt ends the current sleep, sets the status to Interrupted, and
         * the loop carries on.
         */
        @Override
        public void run() {
            for (;;) {
                if (active.get()) {
                    setStatus("Ping with " + intervalMs / 1000.0 + " seconds interval");
                    final long start = System.currentTimeMillis();
                    HeartbeatMessage msg = HeartbeatMessage.createHeartbeat();
                    TradingControl.getInstance().sendMessage(msg, new CommandListener() {
                        @Override
                        public void onResponse(MessageProxy response) {
                            // Each response computes elapsed time from the start captured for its
                            // own request.
                            stats = stats.update(start);
                            showStats(stats);
                        }
                    });
                } else {
                    setStatus("Inactive");
                }
                try {
                    sleep(intervalMs);
                } catch (InterruptedException ie) {
                    setStatus("Interrupted");
                }
            }
        }

        private void setStatus(final String title) {
            this.status = title;
            showStatus(title);
        }

        /**
         * Re-posts the last snapshot and status, and does nothing before the first begin.
         */
        private void reportStats() {
            if (stats != null) {
                showStats(stats);
                showStatus(status);
            }
        }
    }

    protected void startThread(DebugActivity activity) {
        pingThread.reportStats();
    }

    protected void onDetach(DebugActivity activity) {
    }

    public DebugPing() {
        super(AppRegistry.DebugKey);
        AppRegistry.addSubscription(this);
    }

    @Override
    protected void subscribe() {
    }

    @Override
    protected void unsubscribe() {
        pingThread.interrupt();
    }
}
