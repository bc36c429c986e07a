package atws.shared.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import app.AsyncLogger;
import app.LogUtils;
import atws.shared.app2.ComponentLocator;
import atws.shared.util.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

/**
 * Crash handler for the app.
 * 
 * In case if application experienced unhandled exception it logs it and restarts the application with 2 sec delay.
 * If OutOfMemory exception is thrown, tries to clear caches to save some memory.
 */

public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    /** Singular instance of this handler. */
    private static CrashHandler instance;
    /** Default UncaughtExceptionHandler set in Java class. */
    private final Thread.UncaughtExceptionHandler defaultHandler;
    /** Object through which we can report crashes. */
    private static BaseTwsPlatform reporter = null;
    /** If a crash this session has been saved. */
    private static boolean crashLogExists = false;
    /** Guard preventing multiple restarts. */
    private static boolean restartPending;

    /** Returns the singular instance of this handler. */
    public static CrashHandler getInstance() {
        return instance;
    }

    /** Sets an object through which to report crashes. */
    public static void setReporter(BaseTwsPlatform r) {
        reporter = r;
    }

    /** Returns the directory path used for crash logs. */
    private static String getCrashDir() {
        return ComponentLocator.getAppSettings().getApplication().getFilesDir().getAbsolutePath();
    }

    /** Creates a new instance. */
    public CrashHandler() {
        // Keeps the previous default handler so that crashes which do not lead to a restart are
        // passed on to it.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        crashLogExists = hasCrashLog();
        instance = this;
    }

    /** Handles any exceptions from all over the app. */
    @Override
    public void uncaughtException(Thread t, Throwable ex) {
        try {
            LogUtils.logError("Uncaught exception in thread " + t.getName(), ex);
            logError("Uncaught exception in thread " + t.getName(), ex);
            if (ex instanceof OutOfMemoryError) {
                ViewUtils.clearCaches();
            }
            // The reporter must be set before a crash reaches here. Whatever happens, handleCrash
            // still runs in the finally block.
            reporter.connectInternal(true, false, false);
        } finally {
            // Passes the exception on after all the other logic.
            handleCrash(t, ex);
        }
    }

    /** Restarts the app, or else passes the exception to the default handler. */
    public void handleCrash(Thread t, Throwable ex) {
        boolean restarted = false;
        try {
            restarted = restartOnCrash(false);
        } finally {
            // The previous default handler runs only when no restart was scheduled and a thread is
            // given.
            if (!restarted && t != null) {
                defaultHandler.uncaughtException(t, ex);
            }
        }
    }

    /** Kills and restarts the app after a crash. */
    public static boolean restartOnCrash(boolean killedByOS) {
        boolean restarted = false;
        try {
            restarted = restartApp(killedByOS);
        } finally {
            if (restarted) {
                // The process is killed only after the restart has been scheduled or started.
                BaseTwsPlatform.killApp();
            }
        }
        return restarted;
    }

    public static boolean restartApp(boolean killedByOS) {
        return restartAppWithDelay(killedByOS, true);
    }

    public static boolean restartAppWithDelay(boolean killedByOS, boolean delayRestart) {
        Log.i("aTws", "restartApp(killedByOS=" + killedByOS + ",delayRestart=" + delayRestart);
        boolean restarted = false;
        Context ctx = ComponentLocator.getAppSettings().getApplication().getBaseContext();
        Intent intent = new Intent(ctx, ComponentLocator.getRestartHelper().getLaunchActivity());
        final boolean writeReport;
        if (killedByOS) {
            // restartPending allows at most one restart per process. A non-OS crash also needs the
            // crash marker file to be written.
            writeReport = !restartPending;
            intent.putExtra("restore.rw.from.kill", true);

        } else {
            writeReport = !restartPending && writeCrashMarker();
        }
        if (writeReport) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (delayRestart) {
                PendingIntent pendingIntent = PendingIntent.getActivity(ctx, -1, intent, 0);
                AlarmManager am = (AlarmManager) ComponentLocator.getAppSettings().getApplication().getSystemService(Context.ALARM_SERVICE);
                // Restart sooner if killed by OS.
                final int restartDelay = (killedByOS) ? 200 : 2000;

                Log.w("aTws", "Restarting app killedByOS=" + killedByOS + " restart timeout=" + restartDelay + " SDK:" +
                        Build.VERSION.SDK_INT);
                // The alarm uses the wall clock, RTC, and does not wake the device.
                am.setExact(AlarmManager.RTC, System.currentTimeMillis() + restartDelay, pendingIntent);
            } else {
                Log.w("aTws", "Restarting app not delayed: killedByOS=" + killedByOS + " SDK:" + Build.VERSION.SDK_INT);
                ctx.startActivity(intent);
            }
            restarted = true;
            restartPending = true;
        }

        return restarted;
    }

    /**
     * Indicates whether the crash should be reported.
     */
    public static boolean shouldReport() {
        return ComponentLocator.getAppSettings().getApplication() != null &&
                instance != null &&
                !ComponentLocator.getAppSettings().isBackground() &&
                !AutoLogout.isLoggedOut() && !recentCrash();
    }

    /** Writes the crash marker file. */
    private static boolean writeCrashMarker() {
        boolean result = true;
        try {
            final String fileName = getCrashDir() + "/crash.log";
            File file = new File(fileName);
            FileOutputStream outStream = new FileOutputStream(file, false /*don't append*/);
            try {
                // The content is a single byte. Only the file's existence and modification time
                // are used.
                outStream.write(1);
                outStream.flush();
            } finally {
                outStream.close();
            }
            logError("Crash report updated " + new Date());
        } catch (final Exception ex) {
            result = false;
            logError("Failed to update crash report!", ex);
        } catch (final Throwable t) {
            result = false;
            logError("Failed to update crash report!", t);
        }
        return result;
    }

    /** Indicates whether the app may have crashed. */
    public static boolean hasCrashLog() {
        boolean result = false;
        try {
            final String fileName = getCrashDir() + "/crash.log";
            File file = new File(fileName);
            result = file.exists();
        } catch (final Throwable t) {
            logError("Failed to get last crash report timestamp", t);
        }
        return result;
    }

    /** Returns last modified time of crash log file. */
    public static long getCrashLogTimestamp() {
        try {
            final String fileName = getCrashDir() + "/crash.log";
            File file = new File(fileName);
            if (file.exists()) {
                return file.lastModified();
            }
        } catch (final Throwable t) {
            logError("Failed to get last crash report timestamp", t);
        }
        return 0;
    }

    /** Deletes the crash report. */
    public static void clearCrashLog() {
        // Deletes only if a marker existed when the handler was created or since it was last
        // cleared.
        if (crashLogExists) {
            try {
                final String fileName = getCrashDir() + "/crash.log";
                new File(fileName).delete();
            } catch (final Throwable t) {
                logError("Failed to delete last crash report", t);
            }
            crashLogExists = false;
        }
    }

    /** Logs a message as an error to the console. */
    private static void logError(String msg) {
        Log.e("aTws", msg);
    }

    /** Logs error with stack trace to the console. */
    private static void logError(String msg, Throwable t) {
        logError(msg);
        Log.e("aTws", AsyncLogger.describe(t));
    }

    /** Indicates whether there is a recent crash. */
    public static boolean recentCrash() {
        long reportTimestamp = getCrashLogTimestamp();
        if (reportTimestamp > 0) {
            long now = System.currentTimeMillis();
            long delta = now - reportTimestamp;
            Log.i("aTws", "Found crash report! Crash happened " + (delta / 1000) + " sec ago");
            // A crash counts as recent if the marker was written at most 60000 ms ago.
            if (delta <= 60 * 1000) {
                // crash within the last minute
                return true;
            }
        }
        return false;
    }
}
