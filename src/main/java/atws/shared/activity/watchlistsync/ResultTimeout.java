/*
 * Waits for one result with a 10 second limit, using a timer shared by all instances. Only one of
 * onCompleted or onTimedOut fires, for whichever of succeed, fail or the timer acts first. fail
 * also reports through onTimedOut, and a timeout runs onTimedOut on the timer's thread.
 */
package atws.shared.activity.watchlistsync;

import app.LogUtils;

import java.util.Timer;
import java.util.TimerTask;

public abstract class ResultTimeout {
    private volatile TimerTask pendingTimeout;
    private static final Timer timer = new Timer("WlistExportTimer");

    public ResultTimeout() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                LogUtils.logVerbose("Result operation timed out, handler canceled");
                onTimedOut();
                pendingTimeout = null;
            }
        };
        timer.schedule(task, 10000L);
        pendingTimeout = task;
    }

    public final void succeed() {
        if (cancelPendingTimeout()) {
            onCompleted();
        }
    }

    public final void fail() {
        if (cancelPendingTimeout()) {
            onTimedOut();
        }
    }

    private boolean cancelPendingTimeout() {
        TimerTask timeout = pendingTimeout;
        // TimerTask.cancel returns false once the task has run or was already cancelled, so a
        // second succeed or fail, or one after the timeout, does nothing.
        boolean cancelled = timeout != null && timeout.cancel();
        if (cancelled) {
            pendingTimeout = null;
        }
        return cancelled;
    }

    public abstract void onTimedOut();

    public abstract void onCompleted();
}
