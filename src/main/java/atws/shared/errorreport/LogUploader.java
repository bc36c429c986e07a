/*
 * Installs one asynchronous logger with three sinks: logcat as primary, the rotating file as the
 * full log and the IbKey file as the short log. When a report is archived, accepts() takes the
 * logger lock and calls rollover(). It then joins the rotating files and the IbKey file into a
 * single "aTws.log" tar entry and reopens both file sinks in append mode. Worker-thread failures
 * go to the default uncaught exception handler.
 */
package atws.shared.errorreport;

import android.content.Context;
import android.util.Log;

import app.AsyncLogger;
import app.LogSink;
import app.LogUtils;
import app.TarWriter;

import atws.shared.AppResources;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;

import com.connection.util.AppLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Main controller class for log file creation and uploading
 */
public class LogUploader extends AsyncLogger {

    /**
     * The file sinks open their files in their constructors through ComponentLocator's context, so
     * that context must be ready before a LogUploader is created.
     */
    private final LogSink logcatLogger = new LogcatLogger();
    private final RotatingFileLogger rotatingLogger = new RotatingFileLogger();
    private final FileLogger ibKeyLogger = new IbKeyLogger();

    @Override
    protected LogSink getPrimarySink() {
        return logcatLogger;
    }

    @Override
    protected LogSink getFullSink() {
        return rotatingLogger;
    }

    @Override
    protected LogSink getShortSink() {
        return ibKeyLogger;
    }

    /**
     * Initialize log sub-system
     */
    public static void init() {
        // A second call only logs a failure and returns, keeping the first instance and its sinks.
        if (getInstance() != null) {
            LogUtils.logFailure("Logging sub-system is already initialized!");
            return;
        }

        install(new LogUploader());
        AppLog.init(getFullLogger());
    }

    private File getLogFile(String fileName) {
        Context ctx = ComponentLocator.getAppSettings().getContext().getApplicationContext();
        String filename = new File(ctx.getFilesDir().getAbsolutePath(), fileName).getAbsolutePath();

        return new File(filename);
    }

    /**
     * Writes {@code files} into the {@code tar} archive.
     * They are not written as separate entries, but concatenated into a single entry
     * named by {@code fileName}
     */
    private void uploadLog(String fileName, TarWriter tar, List<String> files) throws IOException {
        InputStream source;
        long size;
        // The files are first joined into a temp file so the entry size is known before writing.
        // If that fails, they are joined again into memory, which holds the whole log set as one
        // byte array. An IOException from that second attempt propagates to accepts().
        File tmpFile = getLogFile("logUploadConcat.tmp");
        try {
            concatFiles(new FileOutputStream(tmpFile), files);
            source = new FileInputStream(tmpFile);
            size = tmpFile.length();

        } catch (IOException e) {
            Log.e("aTws", "can not create concat file for log upload: " + e, e);

            final ByteArrayOutputStream bout = new ByteArrayOutputStream();
            concatFiles(bout, files);
            byte[] bytes = bout.toByteArray();
            source = new ByteArrayInputStream(bytes);
            size = bytes.length;
        }
        // The temp file is deleted after the entry is written, including on the in-memory path,
        // where it may be partial or absent.
        tar.writeEntry(source, size, fileName);
        tmpFile.delete();
    }

    private final static byte[] skipMarkerBytes = ("\n\n\n...\n// Skipping content due to large size\n...\n\n\n").getBytes();

    private void concatFiles(OutputStream os, List<String> files) throws IOException {
        try {
            for (int i = 0; i < files.size(); ++i) {
                File file = new File(files.get(i));
                // The first file gets a bare header, and each later one is preceded by an ellipsis
                // separator. For example, files a and b give "// Appending file: a", a's bytes,
                // then the separator, "// Appending file: b" and b's bytes.
                copyStream(os, new ByteArrayInputStream(String.format(i == 0 ? "// Appending file: %s\n\n\n\n" : "\n\n\n...\n// Appending file: %s\n\n\n\n", file.getName()).getBytes()));
                long fileSize = file.length();
                Log.i("aTws", "add to log file " + file.getName() + "; len=" + fileSize);
                copyStream(os, new FileInputStream(file));
            }
            os.flush();
        } finally {
            // The destination is closed in every case, so a caller cannot write to it afterwards.
            os.close();
        }
    }

    private void copyStream(OutputStream dst, InputStream src)
            throws IOException {
        // Copies in 512-byte chunks until read returns -1, and always closes the source but not
        // the destination.
        try {
            byte[] buffer = new byte[512];
            int count;
            while ((count = src.read(buffer)) != -1) {
                dst.write(buffer, 0, count);
            }
        } finally {
            src.close();
        }
    }

    /**
     * Writes the current log files into the given tar archive
     */
    @Override
    public boolean accepts(TarWriter tar) {
        boolean result = true;
        // Holding getLock() for the whole sequence keeps other code synchronized on the same lock
        // from running between rollover and reopen.
        synchronized (getLock()) {
            try {
                rollover();
                List<String> files = rotatingLogger.getLogFilePaths();
                // The IbKey file is added last, so in the entry it follows the previous and
                // current rotating files.
                files.add(ibKeyLogger.getFilePath());
                uploadLog("aTws.log", tar, files);
            } catch (IOException e) {
                Log.e("aTws", ResourceLookup.getString(AppResources.StringRes.LOG_FILE_READING_ERROR), e);
                result = false;
            } finally {
                // Reopening is in finally so file logging resumes even when archiving fails;
                // append mode keeps what the files already hold.
                rotatingLogger.openFile(true);
                ibKeyLogger.openFile(true);
            }
            return result;
        }
    }

    @Override
    protected void onWorkerError(Thread t, Throwable e) {
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(t, e);
    }
}
