/*
 * Keeps the full log in files named by creation time plus "_aTws.log" in the app files directory.
 * It reuses the newest file if it is at most a day old and otherwise creates a new one. Whenever
 * the file is chosen, matching files older than two days or with unparsable names are deleted. The
 * current and previous names are static and shared by all instances, and getLogFilePaths() lists
 * them oldest first.
 */
package atws.shared.errorreport;

import android.content.Context;
import android.util.Log;

import app.AsyncLogger;
import app.LogUtils;

import atws.shared.app.ClientEnvironment;
import atws.shared.app2.ComponentLocator;
import atws.shared.util.TimeFormatter;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Writes log into a file, which is rotated every 24 hours. When it is 48 hours old it is deleted.
 * If message is timed, then the time stamp is printed before message text
 * If exception is specified, its stack trace is printed after current message text
 */
public class RotatingFileLogger extends FileLogger {

    /**
     * Empty until initCurrentLogFile() runs; getLogFilePaths() skips previousFileName while it is
     * empty.
     */
    private static String currentFileName = "";
    private static String previousFileName = "";

    /**
     * Only for quick testing
     */
    public static boolean simulateCreateFailure = false;

    /**
     * Produces fixed-width stamps of year, month and day, a dot, then hours, minutes and seconds,
     * so string order of names follows time order.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd.HHmmss", Locale.getDefault());

    /**
     * Reverse lexical order on names; because each name starts with the fixed-width stamp, the
     * newest file comes first.
     */
    public static final Comparator<File> newestFirst = new Comparator<File>() {
        @Override
        public int compare(File o1, File o2) {
            return compareFileNames(o1, o2);
        }

        public int compareFileNames(File a, File b) {
            return b.getName().compareTo(a.getName());
        }
    };

    @Override
    protected void openLog() {
        // The file name must be chosen before openFile, which opens whatever getFileName()
        // returns.
        initCurrentLogFile();
        openFile(true);
    }

    @Override
    protected String getFileName() {
        return currentFileName;
    }

    @Override
    protected String getFilePath() {
        return getCurrentLogPath(ComponentLocator.getAppSettings().getContext().getApplicationContext());
    }

    @Override
    protected String formatTimestamp(long timestampMs, Calendar cal) {
        return TimeFormatter.formatTime(timestampMs, cal);
    }

    /**
     * The previous file is listed before the current one, so the uploaded log reads in time order.
     */
    protected List<String> getLogFilePaths() {
        List<String> files = new ArrayList<String>();
        Context ctx = ComponentLocator.getAppSettings().getContext().getApplicationContext();
        if (LogUtils.isNotEmpty(previousFileName)) {
            files.add(getFilesDirPath(ctx) + File.separatorChar + previousFileName);
        }

        files.add(getCurrentLogPath(ctx));

        return files;
    }

    public static String getCurrentLogPath(Context ctx) {
        return getFilesDirPath(ctx) + File.separatorChar + currentFileName;
    }

    private static String getFilesDirPath(Context ctx) {
        return ctx.getFilesDir().getAbsolutePath();
    }

    @Override
    protected void logWarn(String message) {
        // Closes the stream and chooses the file again, which may create a new one and delete old
        // ones, then reopens it in append mode. The header lines are marked detailed so they are
        // written even when extended logging is off.
        flush();
        initCurrentLogFile();
        openFile(true);

        logInfo(AsyncLogger.format(null, "Trader log files check done", message), true, System.currentTimeMillis());
        logInfo(AsyncLogger.format(null, "White-labeled:FALSE; ProbLab:FALSE;", message), true, System.currentTimeMillis());
        ClientEnvironment.logStartupInfo();
        ComponentLocator.getAppHost().onLogFileReset();
    }


    private void initCurrentLogFile() {
        String filesDirPath = getFilesDirPath(ComponentLocator.getAppSettings().getContext().getApplicationContext());
        List<File> logFiles = listLogFiles(new File(filesDirPath));

        Collections.sort(logFiles, RotatingFileLogger.newestFirst);
        if (logFiles.isEmpty()) {
            setCurrentFile(filesDirPath);
        } else {
            String newerFile = logFiles.get(0).getName();
            // Example: a newest file stamped 23 hours ago is reused and the second-newest becomes
            // previous; one stamped 25 hours ago becomes previous and a new file is created.
            if (isWithinLast24Hours(newerFile)) {
                currentFileName = newerFile;
                Log.i("aTws", "Found file created less than 24h ago. Writing log to file: " + currentFileName);
                // With a single file, previousFileName keeps whatever value it already had.
                if (logFiles.size() > 1) {
                    previousFileName = logFiles.get(1).getName();
                }
            } else {
                previousFileName = newerFile;
                setCurrentFile(filesDirPath);
            }
        }
    }

    private List<File> listLogFiles(File logDir) {
        File[] files = logDir.listFiles();
        List<File> checkedFiles = new ArrayList<File>();

        for (int i = 0; i < files.length; i++) {
            final File file = files[i];
            final String fileName = file.getName();
            // Only plain files ending in aTws.log are considered; a matching name with no
            // underscore has no date part and is deleted.
            if (file.isFile() && fileName.endsWith("aTws.log")) {
                // Delete older than 48 hours files
                if (shouldDelete(fileName)) {
                    Log.i("aTws", "Deleting file: " + fileName);
                    if (!file.delete()) {
                        Log.e("aTws", "Could not delete file: " + fileName);
                    }
                } else {
                    checkedFiles.add(file);
                }
            }
        }
        return checkedFiles;
    }

    /**
     * Returns true for a missing or unparsable date part, so malformed names are deleted as well;
     * only a parsed date within the last two days keeps a file.
     */
    private boolean shouldDelete(String fileName) {
        String fileDatePart = extractDatePart(fileName);
        if (LogUtils.isNotEmpty(fileDatePart)) {
            try {
                boolean isOlderThanTwoDays = isOlderThanTwoDays(fileDatePart);
                if (isOlderThanTwoDays) {
                    Log.i("aTws", "File is older than 48 hours and will be deleted. File name: " + fileName);
                }
                return isOlderThanTwoDays;
            } catch (ParseException e) {
                Log.e("aTws", "Malformed log file: " + fileName);
            }
        }
        return true;
    }

    private boolean isOlderThanTwoDays(String fileDate) throws ParseException {
        Date fileCreationDate = dateFormat.parse(fileDate);
        Calendar calendar = Calendar.getInstance();
        // Example: a file stamped 49 hours ago falls before the cutoff and is deleted, while one
        // stamped 47 hours ago is kept.
        calendar.add(Calendar.DAY_OF_YEAR, -2);
        return fileCreationDate.before(calendar.getTime());
    }

    private String extractDatePart(String fileName) {
        // For "<stamp>_aTws.log" this returns "<stamp>"; a name without an underscore gives null.
        String[] split = fileName.split("_");
        return split.length > 1 ? split[0] : null;
    }

    private boolean isWithinLast24Hours(String fileName) {
        String fileDate = extractDatePart(fileName);
        if (LogUtils.isNotEmpty(fileDate)) {
            try {
                Date fileCreationDate = dateFormat.parse(fileDate);
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                Date twentyFourHoursBack = calendar.getTime();
                // The boundary is inclusive: a file exactly 24 hours old still counts as recent.
                return fileCreationDate.after(twentyFourHoursBack) || fileCreationDate.equals(twentyFourHoursBack);
            } catch (ParseException ignored) {
                // reported as malformed below
            }
        }
        // Reached when the date part is missing or unparsable; returning false makes the caller
        // start a new file.
        Log.e("aTws", "Got malformed log file after we have already removed malformed log files. Investigate why this happened! File name: " + fileName);
        return false;
    }

    private void setCurrentFile(String filesDirPath) {
        File newLogFile = createNewLogFile(filesDirPath);
        // On failure currentFileName keeps its old value, which may be empty, and the following
        // openFile uses that name.
        if (newLogFile != null) {
            currentFileName = newLogFile.getName();
        }
    }

    private File createNewLogFile(String filesDirPath) {
        if (simulateCreateFailure) {
            Log.e("aTws", "Intentionally failing to create a log file just to see what happens.");
            return null;
        }

        // Names have one-second resolution, so two files created within the same second share a
        // name; createNewFile then returns false, but the existing file is still returned and
        // used.
        String fileName = dateFormat.format(new Date(System.currentTimeMillis())) + "_aTws.log";
        String fullPath = filesDirPath + File.separatorChar + fileName;
        File newLogFile = new File(fullPath);

        try {
            if (newLogFile.createNewFile()) {
                Log.i("aTws", "Created new log file. Filename=" + fileName);
            } else {
                Log.e("aTws", "Cannot create new file. File already exists. Filename=" + fileName);
            }
            return newLogFile;
        } catch (IOException e) {
            Log.e("aTws", "Cannot create a log file. Filename=" + fileName);
            Log.e("aTws", e.getMessage(), e);
            return null;
        }

    }
}
