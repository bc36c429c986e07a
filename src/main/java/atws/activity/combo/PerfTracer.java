/*
 * Collects timing for the option chain table. When enabled is set, start resets three shared
 * timers and the start time, and stop logs the elapsed milliseconds together with the totals of
 * the adapter view timer and the cell create and update timers.
 */
package atws.activity.combo;

import app.LogUtils;

public class PerfTracer {
    public static boolean enabled;
    public static long startTime = System.nanoTime();

    public static void log(String tag) {
        if (enabled) {
            buildTimingReport(tag);
        }
    }

    public static String buildTimingReport(String tag) {
        // Dividing nanoseconds by 1E06F gives float milliseconds; for example, 2,500,000 ns gives
        // 2.5 ms.
        String text = tag + ": (" + (System.nanoTime() - startTime) / 1E06F + " ms) \n OptionChainTableAdapter.getView"
                + OptionChainTableAdapter.animationTimer.getTotal()
                + "\n OptionChainViewHolder.create" + OptionChainCell.timingBefore.getTotal()
                + "\n OptionChainViewHolder.update" + OptionChainCell.timingAfter.getTotal() + "\n";
        // A direct call logs even when tracing is disabled; only log checks the flag.
        LogUtils.logFailure(text);
        return text;
    }

    /**
     * Starts a timing: the timers are reset when tracing is enabled.
     */
    public static void start() {
        if (enabled) {
            resetTimers();
        }
    }

    /**
     * Ends a timing started by start and logs the report under the tag.
     */
    public static void stop(String tag) {
        log(tag);
    }

    public static void resetTimers() {
        OptionChainTableAdapter.animationTimer.reset();
        OptionChainCell.timingBefore.reset();
        OptionChainCell.timingAfter.reset();
        startTime = System.nanoTime();
    }
}
