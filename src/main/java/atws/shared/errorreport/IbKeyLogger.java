package atws.shared.errorreport;

import android.content.Context;
import android.util.Log;

import atws.ibkey.model.BaseIbKeyModel;
import atws.shared.app2.ComponentLocator;
import atws.shared.util.TimeFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * Writes log into file, which is trimmed on reset if exceeding maxLength (keeps about headLength bytes from
 * the beginning and tailLength bytes from the end)
 * If message is timed, then the time stamp is printed before message text
 * If exception is specified, its stack trace is printed after current message text
 */
public class IbKeyLogger extends FileLogger {

    /**
     * Trimming starts above 1.5 MB and keeps about 256 KB from the head plus 512 KB from the tail,
     * about 768 KB in all.
     */
    private final int maxLength = 3 * 512 * 1024;
    private final int headLength = 256 * 1024;
    private final int tailLength = 512 * 1024;
    private static final String aTwsIbKey = "aTws-IbKey.log";
    private static final String aTwsIbKeyTmp = "aTws-IbKey-tmp.log";
    private final static byte[] skipMarkerBytes = ("\n\n\n...\n// Skipping content due to large size\n...\n\n\n").getBytes();
    private final int bufSize = 4 * 1024; // 4KB


    @Override
    protected String getFileName() {
        return aTwsIbKey;
    }

    @Override
    protected String getFilePath() {
        Context ctx = ComponentLocator.getAppSettings().getContext().getApplicationContext();
        return ctx.getFilesDir().getAbsolutePath() + File.separatorChar + aTwsIbKey;
    }

    @Override
    protected String formatTimestamp(long timestampMs, Calendar cal) {
        return TimeFormatter.formatDate(timestampMs, cal);
    }


    @Override
    protected void logWarn(String message) {
        flush();

        // When a fresh report is not needed, the file is reopened without append, which empties
        // it.
        boolean isIbKeyActivated = BaseIbKeyModel.needsReportFresh();
        Log.i("aTws", "reset ibkey log file. ibKeyActivated=" + isIbKeyActivated);
        if (isIbKeyActivated) {
            File source = resolveFile(aTwsIbKey);
            long sourceFileLength = source.length();
            Log.i("aTws", " sourceLength=" + sourceFileLength);
            if (sourceFileLength > maxLength) {
                // truncate the log file:
                // copy 'headLength' bytes from the beginning and 'tailLength' from the end;
                // in real this is approximate because it reads entire blocks
                try {
                    FileInputStream strInput = new FileInputStream(source);

                    File target = resolveFile(aTwsIbKeyTmp);
                    try {
                        FileOutputStream strOutput = new FileOutputStream(target);
                        try {
                            // total starts at bufSize so the loop stops one block early; the
                            // subtraction below undoes that offset.
                            int total = bufSize, read = 1;
                            byte[] buf = new byte[bufSize];
                            while ((read > 0) && (total < headLength)) {
                                read = strInput.read(buf);
                                // This assumes read is at least 0. A read of -1 at end of file
                                // would make write throw, which the size check above makes
                                // unlikely.
                                strOutput.write(buf, 0, read);
                                total += read;
                            }
                            total -= bufSize; // this "zero" iteration, when read "=" bufSize, does not actually read anything

                            // write log skipped marker
                            strOutput.write(skipMarkerBytes);

                            // Example: with a 2,000,000-byte source and 258,048 bytes of head
                            // copied, skip is 2,000,000 − 258,048 − 524,288 = 1,217,664.
                            long skip = (sourceFileLength - total - tailLength);
                            strInput.skip(skip);
                            total = bufSize;
                            read = 1;
                            while ((read > 0) && (total < tailLength)) {
                                read = strInput.read(buf);
                                strOutput.write(buf, 0, read);
                                total += read;
                            }

                            strOutput.flush();
                        } finally {
                            strOutput.close();
                        }
                    } finally {
                        strInput.close();
                    }

                    // The trimmed copy replaces the log only if the original is deleted; otherwise
                    // the temp file is left in place.
                    if (source.delete()) {
                        target.renameTo(source);
                    } else {
                        Log.e("aTws", "Could not delete original dsa log file.");
                    }
                } catch (FileNotFoundException e) {
                    Log.e("aTws", "Exception when opening dsa related internal log files (open log file for read and tmp file to write.", e);
                } catch (final IOException e) {
                    Log.e("aTws", "Exception when reading/writing dsa related internal log files", e);
                }
            }

            // Reopen (append) log file
            openFile(true);
        } else {
            openFile(false);
        }
    }


    private File resolveFile(String fileName) {
        Context ctx = ComponentLocator.getAppSettings().getContext().getApplicationContext();
        String filename = new File(ctx.getFilesDir().getAbsolutePath(), fileName).getAbsolutePath();

        return new File(filename);
    }
}
