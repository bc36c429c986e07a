/*
 * Measures repeated intervals with System.nanoTime. start records a start time, and stop adds the
 * elapsed nanoseconds to a running total, count and maximum. getSummary and getReport format these
 * as milliseconds, and dump writes the report through AppLog.info. The start time also marks
 * whether an interval is open, with 0 meaning none is.
 */
package com.connection.util;

import java.util.Locale;

/**
 * Accumulating timer for profiling: each start/stop pair adds its elapsed time to the total and
 * counts one sample. Disabled timers record nothing.
 */
public class DebugLog {
    private final String name;
    /**
     * Written by setEnabled without the lock and read by start and stop under it, so volatile
     * makes a change visible to other threads.
     */
    public volatile boolean enabled;
    public long total;
    private long count;
    private long max;
    /**
     * 0 means no interval is open; stop and elapsedNanos test against it.
     */
    private long startNanos;

    public DebugLog() {
        this("", true);
    }

    public DebugLog(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * A second start before stop replaces the start time, so only the latest interval is counted.
     */
    public synchronized void start() {
        if (enabled) {
            startNanos = System.nanoTime();
        }
    }

    public synchronized void stop() {
        // A stop with no open interval, or while disabled, changes nothing. If the timer is
        // disabled between start and stop, the start time stays, so a stop after re-enabling
        // measures from it.
        if (enabled && startNanos != 0) {
            long elapsed = System.nanoTime() - startNanos;
            // Clearing the marker keeps a repeated stop from counting the same interval twice.
            startNanos = 0;
            total += elapsed;
            count++;
            if (elapsed > max) {
                max = elapsed;
            }
        }
    }

    /**
     * startTimer, stopTimer, markStart and markEnd only forward to start and stop.
     */
    public void startTimer() {
        start();
    }

    public void stopTimer() {
        stop();
    }

    public void markStart() {
        start();
    }

    public void markEnd() {
        stop();
    }

    public synchronized void reset() {
        total = 0;
        count = 0;
        max = 0;
        startNanos = 0;
    }

    /**
     * Nanoseconds since the running interval started, or 0 when none runs.
     */
    public synchronized long elapsedNanos() {
        return startNanos == 0 ? 0 : System.nanoTime() - startNanos;
    }

    public String formatElapsed() {
        return formatMillis(elapsedNanos());
    }

    public synchronized long getTotal() {
        return total;
    }

    public synchronized String getSummary() {
        // Integer division of nanoseconds: a total of 3,500,001 over 2 samples gives 1,750,000,
        // shown as "1.750ms". With no samples the average is 0, so nothing is divided by zero.
        long average = count == 0 ? 0 : total / count;
        return String.format(Locale.US, " n=%d total=%s avg=%s max=%s", count, formatMillis(total), formatMillis(average), formatMillis(max));
    }

    public String describe() {
        return getSummary();
    }

    public String getReport() {
        return name + getSummary();
    }

    public void dump() {
        AppLog.info(getReport());
    }

    private static String formatMillis(long nanos) {
        // Locale.US keeps a dot as the decimal mark; 1,234,567 ns is shown as "1.235ms".
        return String.format(Locale.US, "%.3fms", nanos / 1000000.0);
    }
}
