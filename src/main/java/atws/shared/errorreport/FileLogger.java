package atws.shared.errorreport;

import android.content.Context;
import android.util.Log;

import atws.shared.app2.ComponentLocator;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Calendar;

/**
 * Writes log into file
 * If message is timed, then the time stamp is printed before message text
 * If exception is specified, its stack trace is printed after current message text
 */
abstract public class FileLogger extends BaseLogger {
    /**
     * The Calendar is reused for every timestamp and is not thread-safe; callers must serialize
     * writes.
     */
    private final Calendar calendar = Calendar.getInstance();
    private FileOutputStream outputStream;

    private static String stackTraceOf(Throwable ex) {
        return Log.getStackTraceString(ex);
    }

    /**
     * The constructor calls the overridable openLog, so subclass fields are not yet set when it
     * runs; subclass overrides must rely only on static state.
     */
    FileLogger() {
        openLog();
    }

    protected void openLog() {
        openFile(true);
    }

    /**
     * If the open fails, outputStream becomes null and later writes are dropped without notice
     * until the next successful open.
     */
    void openFile(boolean needAppend) {
        outputStream = openFileOutput(getFileName(), needAppend);
    }

    protected FileOutputStream openFileOutput(String fileName, boolean needAppend) {
        FileOutputStream fos = null;
        try {
            Context ctx = ComponentLocator.getAppSettings().getContext().getApplicationContext();
            String realName = fileName;
            Log.i("aTws", "Log file name: " + realName + "; append=" + needAppend);
            fos = ctx.openFileOutput(realName, Context.MODE_PRIVATE | (needAppend ? Context.MODE_APPEND : 0));
        } catch (FileNotFoundException e) {
            Log.e("aTws", "Exception when opening internal log file", e);
        }
        return fos;
    }

    /**
     * Closes and forgets the log file stream
     */
    private void closeStream() {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Throwable e) {
                Log.e("aTws", "Exception when closing the log stream", e);
            }
            outputStream = null;
        }
    }

    @Override
    protected void flush() {
        closeStream();
    }

    /**
     * Writes given error message and exception into log
     *
     * @param msg   message to write
     * @param t     may be null
     * @param monNs time stamp in milliseconds, or -1 for none
     */
    @Override
    protected void error(String msg, Throwable t, long monNs) {
        writeEntry(msg, monNs);
        if (t != null) {
            // The stack trace is written without a timestamp so it sits directly under its
            // message.
            writeEntry(stackTraceOf(t), -1);
        }
    }

    @Override
    protected void warn(String msg, long monNs) {
        writeEntry(msg, monNs);
    }

    @Override
    protected void info(String msg, long monNs) {
        writeEntry(msg, monNs);
    }

    @Override
    protected void debug(String msg) {
        // Plain debug messages always get the current wall-clock time.
        writeEntry(msg, System.currentTimeMillis());
    }

    /**
     * Writes single entry to the file. It must be exception free
     * If current date time stamp is specified, it is prepended to the message (and exceptionStr) text
     */
    private void writeEntry(String msg, long timestampMs) {
        if (outputStream != null) {
            try {
                StringBuilder sb = new StringBuilder();
                if (timestampMs != -1L) {
                    sb.append('[').append(formatTimestamp(timestampMs, calendar)).append("] ");
                }
                sb.append(msg).append('\n');
                outputStream.write(sb.toString().getBytes());
                // The stream is flushed after every entry, so a crash loses at most the entry
                // being written.
                outputStream.flush();
            } catch (Throwable ex) {
                // Any write failure closes the stream, so logging stays off until the file is
                // reopened.
                Log.e("aTws", "Exception when writing to the log stream; further logging to the stream is disabled", ex);
                closeStream();
            }
        }
    }

    protected abstract String getFileName();

    protected abstract String formatTimestamp(long timestampMs, Calendar cal);

    /**
     * @return full path to log file
     */
    protected abstract String getFilePath();

}
