/*
 * A thread that waits startDelay milliseconds, runs its task, and then repeats every period
 * milliseconds until interrupted, or runs it just once when period is 0. The startTimer factories
 * build and start it; cancel stops it through interruption.
 */
package app;

import com.connection.thread.DumpableThread;

public class TimerThread extends DumpableThread {
    private final long startDelay;
    private final long period;
    private final Runnable task;

    public static TimerThread startTimer(String name, long startDelay, long period, Runnable task) {
        TimerThread retVal = new TimerThread(name, startDelay, period, task);
        retVal.start();
        return retVal;
    }

    public static TimerThread startTimer(String name, long startDelay, Runnable task) {
        TimerThread result = new TimerThread(name, startDelay, 0, task);
        result.start();
        return result;
    }

    /**
     * An interrupt during a sleep ends the thread. During the task it leaves the interrupt status
     * set, so the next sleep throws at once and the loop exits.
     */
    public void cancel() {
        if (isAlive()) {
            interrupt();
        }
    }

    @Override
    public void runTarget() {
        try {
            Thread.sleep(startDelay);
        } catch (InterruptedException e) {
            if (LogUtils.isRecording()) {
                LogUtils.logMessage(StringUtils.concat("Timer ", getName(), " interrupted"));
            }
            return;
        }

        // Runs with a fixed delay: the period counts from the end of each run, so a 1000 ms period
        // with a 200 ms task starts runs about every 1200 ms.
        while (isAlive() && isRunning()) {

            try {
                task.run();
            } catch (Throwable e) {
                LogUtils.logError(StringUtils.concat("Error execution timer ", getName(), " task: ",
                        AsyncLogger.describe(e)), e);
            }

            if (period == 0) {
                break;
            }

            try {
                Thread.sleep(period);
            } catch (InterruptedException e) {
                if (LogUtils.isRecording()) {
                    LogUtils.logMessage(StringUtils.concat("Timer ", getName(), " interrupted"));
                }
                break;
            }
        }
    }

    public TimerThread(String threadName, long startDelay, long period, Runnable task) {
        super(threadName);
        this.startDelay = startDelay;
        this.period = period;
        this.task = task;
    }
}
