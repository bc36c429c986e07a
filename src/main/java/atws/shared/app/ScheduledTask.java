/*
 * Keeps at most one pending Runnable with a delay measured on the elapsed-realtime clock, and runs
 * it from runIfDue once that delay has passed. Subclasses set and clear the task through the
 * protected methods, while an outside caller polls runIfDue and may call stop. Scheduling again
 * replaces any pending task and restarts its timer. The static tickStuck flag makes the next
 * runIfDue call post a notification and block the calling thread for ten minutes.
 */
package atws.shared.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import app.LogUtils;
import atws.shared.AppResources;
import atws.shared.app2.ComponentLocator;

public abstract class ScheduledTask {
    /**
     * Shared by every instance; the first instance to poll after it is set clears it, so only one
     * blocking pause happens per setting.
     */
    public static boolean tickStuck = false;

    private long lastStart;
    private long timeoutMs;
    private volatile Runnable task;

    /** Returns true if there is a task pending. */
    protected boolean hasTask() {
        return task != null;
    }

    /** Schedules the provided task. */
    protected void schedule(long timeoutMs, Runnable task) {
        // elapsedRealtime does not jump when the wall clock is changed, so the delay holds across
        // clock adjustments.
        lastStart = SystemClock.elapsedRealtime();
        this.timeoutMs = timeoutMs;
        this.task = task;
    }

    /** Empties the task.  */
    protected void clearTask() {
        task = null;
    }

    /** Runs any pending task that is due. */
    public void runIfDue() {
        if (tickStuck) {
            tickStuck = false;
            LogUtils.logVerbose("Tick will be stuck");

            try {
                Application application = ComponentLocator.getAppSettings().getApplication();
                Notification notification = new NotificationCompat.Builder(application, "default")
                        .setSmallIcon(AppResources.DrawableRes.ib_icon)
                        .setContentTitle("this Tick will be stuck")
                        .setContentText("this Tick will be stuck !!")
                        .setContentIntent(PendingIntent.getActivity(application, 0, new Intent(), 0))
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .build();

                NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(123, notification);
                LogUtils.logVerbose("notification sent");

                //stuck
                Thread.sleep(10 * 60 * 1000);
            } catch (Throwable e) {
                LogUtils.logError("error in tick stuck: " + e, e);
            }
        }

        // The volatile task is read once into a local, so a concurrent clearTask cannot make the
        // null check and the run see different values.
        Runnable t = task;
        if (t != null) {
            long timeSpan = SystemClock.elapsedRealtime() - lastStart;
            // A timeout of zero or less runs the task on the very next poll.
            if (timeSpan >= timeoutMs) {
                // Clearing before running lets the runnable schedule a follow-up task without it
                // being wiped right afterwards.
                clearTask();
                t.run();
            }
        }
    }

    /** Stops the scheduled action. */
    public void stop() {
        if (hasTask()) {
            LogUtils.logMessage(getClass().getName() + " stop");
        }
        clearTask();
    }
}
