/*
 * Collects a report into one in-memory tar archive and uploads it from a background task; the
 * archive holds an optional screenshot, the comment, the app logs and the device logcat. A single
 * static instance holds the state of the current report. On the user path, captureAndShowDialog
 * resets that state, may grab a delayed screenshot and shows dialog 9. A report is sent by calling
 * setReport and then startUpload. The automated path sets a fixed comment and callbacks and calls
 * startUpload directly. startUpload shows dialog 10 and runs UploadTask, which calls uploadReport
 * off the UI thread and ends in onUploadFinished, which reports the result and clears the
 * per-report state.
 */
package atws.shared.errorreport;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.AsyncLogger;
import app.DeviceIdentity;
import app.IntListener;
import app.LogUtils;
import app.StringUtils;
import app.TarWriter;

import atws.shared.AppResources;
import atws.shared.app2.ComponentLocator;
import atws.shared.persistent.AppPreferences;
import atws.shared.ui.SafeProgressDialog;
import atws.shared.util.FeedbackSender;
import atws.shared.util.TimeFormatter;
import atws.shared.util.ViewUtils;

import lombok.SneakyThrows;

import net.upload.ResultCallback;

import pricing.TradingControl;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class ErrorReportUploader {

    /**
     * When true, each upload also writes the archive bytes to a file in the app's files directory,
     * overwriting the previous one.
     */
    public static boolean debugEnabled = false;

    /**
     * Shared by every static entry point, so starting a new report overwrites the fields of one
     * still being prepared or sent.
     */
    private static final ErrorReportUploader instance = new ErrorReportUploader();

    /**
     * Set by createProgressDialog and cleared by onUploadFinished; while it is null, progress
     * updates are dropped and the result toast and callbacks are skipped.
     */
    private ProgressDialog progressDialog;
    /**
     * Task of the running upload, or null when none runs; cancelUpload uses it to stop the upload.
     */
    private UploadTask uploadTask;
    private String comment;
    /**
     * Captured bitmap, kept only if setReport asks for it, and recycled when the upload finishes.
     */
    private Bitmap screenshot;
    private boolean screenshotEnabled;
    /**
     * Picks the _ULOG_ or _CRASH_ marker in the uploaded file name.
     */
    private boolean userLog;

    /**
     * Exposed through getUserName; uploadReport takes the name from getUsernameForUpload instead.
     */
    private String userName;

    /**
     * Run after an OK result, then cleared by onUploadFinished.
     */
    private Runnable onSuccess;

    /**
     * Run after a FAILED or INTERRUPTED result, then cleared by onUploadFinished.
     */
    private Runnable onFailure;


    boolean isScreenshotEnabled() {
        return screenshotEnabled;
    }

    String getUserName() {
        return userName;
    }

    Bitmap getScreenshot() {
        return screenshot;
    }

    private void setOnSuccess(Runnable onSuccess) {
        this.onSuccess = onSuccess;
    }

    void setOnFailure(Runnable onFailure) {
        this.onFailure = onFailure;
    }

    private ErrorReportUploader() {
    }

    /**
     * Writes the message only while LogUtils is recording; otherwise debug lines are dropped.
     */
    private static void logDebug(String msg) {
        if (LogUtils.isRecording()) {
            LogUtils.logMessage(msg);
        }
    }

    /**
     * Same flow as captureAndShowDialog, with no user name.
     */
    public static void showDialog(final Activity activity, final boolean withScreenshot, boolean userLog) {
        captureAndShowDialog(activity, withScreenshot, null, userLog);
    }

    public static void captureAndShowDialog(final Activity activity, final boolean withScreenshot, final String username, boolean userLog) {
        // Reset the shared state left by any earlier report; the old screenshot reference is only
        // dropped here, not recycled.
        instance.screenshotEnabled = withScreenshot;
        instance.screenshot = null; // release previous screenshot
        instance.userName = username;
        instance.userLog = userLog;

        final View decorView = activity.getWindow().getDecorView();
        // Without a decor view, or with screenshots off, the dialog opens at once.
        final boolean makeScreenshot = withScreenshot && decorView != null;
        if (makeScreenshot) {
            // The keyboard is hidden and the view invalidated first, so the delayed capture draws
            // the window without the keyboard.
            ViewUtils.hideKeyboard(activity, decorView.getWindowToken());

            decorView.invalidate();

            // Runs 200 ms later on the looper of the calling thread, giving the invalidated view
            // time to redraw; dialog 9 opens only after the capture, so the screenshot does not
            // include it.
            final Runnable createScreenShotAndShowDialog = new Runnable() {
                public void run() {
                    decorView.setDrawingCacheEnabled(true);
                    instance.screenshot = Bitmap.createBitmap(decorView.getDrawingCache());
                    decorView.setDrawingCacheEnabled(false);
                    activity.showDialog(9);
                }
            };
            // capture the screen after a short delay
            new Handler().postDelayed(createScreenShotAndShowDialog, 200 /*ms*/);
        }
        else {
            activity.showDialog(9);
        }
    }

    /**
     * Called to send the automated error report to server.
     * The given callbacks are run when the upload succeeds or fails.
     */
    public static void sendAutomatedReport(Activity activity, Runnable onSuccess, Runnable onError) {
        // The automated report carries no screenshot, and userLog false puts _CRASH_ in the file
        // name.
        instance.setReport("Automated error report", false);
        instance.userLog = false;
        instance.setOnSuccess(onSuccess);
        instance.setOnFailure(onError);
        instance.startUpload(activity);
    }

    public static LogUploadDialog createReporter(Activity activity) {
        return new LogUploadDialog(activity, instance);
    }

    public static ProgressDialog createProgressDialog(Activity activity) {
        // Registered on the shared instance so updateProgress and onUploadFinished can reach it;
        // cancelling the dialog stops the running upload.
        ProgressDialog progress = new SafeProgressDialog(activity);
        progress.setMessage(activity.getResources().getString(AppResources.StringRes.UPLOADING_LOG_FILE));
        // Horizontal style shows the progress UploadTask publishes, which is the listener value
        // times ten.
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                ErrorReportUploader.instance.cancelUpload();
            }
        });
        instance.progressDialog = progress;
        return progress;
    }

    /**
     * With addScreenshot false the captured screenshot is dropped, so only the comment and logs
     * are bundled.
     */
    void setReport(String comment, boolean addScreenshot) {
        this.comment = comment;
        if (!addScreenshot) {
            screenshot = null;
        }
    }

    void startUpload(Activity activity) {
        // A new task is made each time, because an AsyncTask can be executed only once.
        uploadTask = new UploadTask();
        // progress dialog
        activity.showDialog(10);
        // The task gets this instance and reports back to it through updateProgress and
        // onUploadFinished.
        uploadTask.execute(this);
    }

    private void cancelUpload() {
        // cancel(true) interrupts the background upload; when it succeeds, AsyncTask skips
        // onPostExecute, so the result is reported here, once.
        if (uploadTask != null && uploadTask.cancel(true)) {
            onUploadFinished(UploadTask.UploadResult.INTERRUPTED);
        }
    }

    /**
     * Ignored when no progress dialog is registered or it is hidden.
     */
    void updateProgress(int value) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setProgress(value);
        }
    }

    void onUploadFinished(UploadTask.UploadResult res) {
        if (progressDialog != null) {
            progressDialog.setProgress(0);
            // Removing the dialog through its owner activity makes the activity forget it; without
            // an owner it is only dismissed.
            if (progressDialog.getOwnerActivity() != null) {
                progressDialog.getOwnerActivity().removeDialog(10);
            }
            else {
                LogUtils.logFailure("uploadCompleted: can not obtain parent window for the progress dialog");
                progressDialog.dismiss();
            }
            int stringId;
            switch (res) {
                case OK:
                    stringId = AppResources.StringRes.LOG_FILE_WAS_UPLOADED;
                    break;
                case INTERRUPTED:
                    stringId = AppResources.StringRes.LOG_FILE_UPLOADING_INTERRUPTED;
                    break;
                default:
                    // error occurred
                    stringId = AppResources.StringRes.ERROR_UPLOADING_LOG_FILE;
                    break;
            }
            Toast.makeText(progressDialog.getContext(), stringId, Toast.LENGTH_SHORT).show();
            // Exactly one of the two callbacks runs, and only while a progress dialog exists;
            // without one, neither runs.
            if (res == UploadTask.UploadResult.OK && onSuccess != null) {
                onSuccess.run();
            }
            if (res != UploadTask.UploadResult.OK && onFailure != null) {
                onFailure.run();
            }

            progressDialog = null;
        }
        // This cleanup runs even without a progress dialog, so the next report starts with no
        // screenshot or callbacks left over.
        uploadTask = null;
        if (screenshot != null) {
            screenshot.recycle();
        }
        screenshot = null;
        onSuccess = null;
        onFailure = null;
    }

    /**
     * Method for createBundle and uploading log bundle to the server.
     * Should be called on non-UI thread.
     *
     * @return true if upload was completed successfully.
     * false if upload was interrupted or was failed with error.
     */
    boolean uploadReport(IntListener listener) {
        // Returns true only when the bundle was built and uploadFile returned without throwing;
        // any failure leaves ok false.
        boolean ok = false;
        LogUtils.logMessage("createBundleAndUpload");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // If the bundle cannot be built, nothing is uploaded and false is returned.
        if (createBundle(screenshot, comment, bos)) {
            String sUrl = "https://reports.example/cgi-bin/error.pl";
            // the report server setting, where one is set, takes the place of the default
            if (AppPreferences.instance != null && AppPreferences.instance.getReportUrl() != null) {
                sUrl = AppPreferences.instance.getReportUrl();
            }

            String username = getUsernameForUpload();
            // Without preferences the network is taken as public.
            boolean isPublic = AppPreferences.instance == null || AppPreferences.instance.isPublicNetwork();
            // userLog picks the prefix, aTws_ULOG_ for a user report or aTws_CRASH_ for the
            // automated one, passed to TimeFormatter.buildTimestampedName.
            String fileName = TimeFormatter.buildTimestampedName("aTws" + (userLog ? "_ULOG_" : "_CRASH_"), ".tar.gz.zip");
            logDebug("uploading log with screenshot=" + String.valueOf(screenshot != null) +
                     "(username=" + FeedbackSender.maskMiddle(username) + ") isPublicNetwork=" + String.valueOf(isPublic));
            // The whole archive is held in memory as one byte array, and its length is logged
            // before sending.
            final byte[] data = bos.toByteArray();
            logDebug("Uploading: tar archive size = " + Integer.toString(data.length));
            ByteArrayInputStream iis = new ByteArrayInputStream(data);

            // Debug builds also keep a local copy of the archive, read from a separate stream so
            // the upload stream still holds the whole archive.
            if (debugEnabled) {
                writeArchive(new ByteArrayInputStream(data));
            }

            try {
                // The inner catch rethrows InterruptedIOException because it is an IOException
                // subclass; without it a cancelled upload would be logged as an upload error
                // instead of an interruption.
                try {
                    logDebug("Uploading log bundle to " + sUrl);
                    // The listener gets progress values during the upload, which UploadTask turns
                    // into dialog progress.
                    ResultCallback.uploadFile(sUrl, username, iis, fileName, isPublic, listener);
                    logDebug("Log bundle was successfully uploaded to " + sUrl);
                    ok = true;
                }
                catch (InterruptedIOException exc) {
                    throw exc;
                }
                catch (IOException e) {
                    LogUtils.logError("Error when uploading log bundle to " + sUrl, e);
                }
            }
            catch (InterruptedIOException exc) {
                LogUtils.logValue("Uploading log bundle interrupted", true);
            }
            catch (Exception err) {
                // Any other exception, such as a runtime failure inside uploadFile, also leaves ok
                // false.
                LogUtils.logError("Uploading log bundle failed", err);
            }
        }
        return ok;
    }

    /**
     * SneakyThrows lets a file IOException leave undeclared; the call in uploadReport sits outside
     * its try blocks, so the exception reaches UploadTask, which turns it into FAILED.
     */
    @SneakyThrows
    private void writeArchive(InputStream iis) {
        Context context = ComponentLocator.getAppSettings().getApplication().getApplicationContext();
        // The file is overwritten on each call, since append is false.
        File archiveFile = new File(context.getFilesDir().getAbsolutePath(), "logArchive" + ".7z");
        OutputStream archiveStream = new FileOutputStream(archiveFile, false);
        byte[] buf = new byte[1024];
        int len;
        // Copies in 1 KB chunks until read returns no more data.
        while ((len = iis.read(buf)) > 0) {
            archiveStream.write(buf, 0, len);
        }
        archiveStream.close();
    }

    /**
     * Entries go in this order: Screenshot.png, comment.txt, the app logs, then Android.log;
     * finish completes the tar before ok is set, so any exception returns false.
     */
    private static boolean createBundle(Bitmap screenshot, String comment, OutputStream out) {
        boolean ok = false;
        TarWriter tarWriter = new TarWriter(out);
        try {
            if (screenshot != null) {
                addScreenshot(tarWriter, screenshot);
            }

            if (!LogUtils.isEmpty((CharSequence)comment)) {
                byte[] bCmt;
                try {
                    // Java's UTF-16 charset writes a byte-order mark followed by big-endian text;
                    // the platform default encoding is the fallback.
                    bCmt = comment.getBytes("UTF-16");
                }
                catch (UnsupportedEncodingException e) {
                    bCmt = comment.getBytes();
                    LogUtils.logError("Failed to encode UTF-16", e);
                }
                tarWriter.writeEntry(bCmt, "comment.txt");
            }
            // App logs are added only when a LogUploader instance exists.
            if (LogUploader.getInstance() != null) {
                LogUploader.getInstance().writeLogs(tarWriter);
            }
            // add logcat content
            addAndroidLog(tarWriter);

            tarWriter.finish();
            ok = true;

        }
        catch (InterruptedIOException exc) {
            LogUtils.logValue("Uploading log bundle interrupted", true);
        }
        catch (Exception err) {
            LogUtils.logError("Uploading log bundle failed", err);
            Log.e("aTws", AsyncLogger.describe(err));
        }
        return ok;
    }

    /**
     * Without preferences a fixed name is returned unchanged. Otherwise the stored name is masked
     * when the snapshot flag is on, then falls back to the hardware id and then to Unknown, and
     * finally loses spaces and plus signs: ab cd+1 becomes ab_cd1.
     */
    private static String getUsernameForUpload() {
        String username;
        if (AppPreferences.instance == null) {
            username = "earlycr";
        }
        else {
            username = AppPreferences.instance.getUname();
            // mask the user name when this flag is set
            if (TradingControl.getInstance().getSnapshotHolder().isEnabled()) {
                username = StringUtils.obfuscate(username);
            }
            // The empty check runs after masking, so it tests the value that will be sent.
            if (LogUtils.isEmpty((CharSequence)username)) {
                username = DeviceIdentity.getInstance().getHardwareId();
                if (LogUtils.isEmpty((CharSequence)username)) {
                    username = "Unknown";
                }
            }
            username = StringUtils.replaceAll(username, " ", "_");
            username = StringUtils.replaceAll(username, "+", "");
        }
        return username;
    }

    private static void addAndroidLog(TarWriter tarWriter) throws IOException {
        // Encoded with the platform default charset.
        byte[] data = readLogcat().getBytes();
        tarWriter.writeEntry(data, "Android.log");
    }

    public static String readLogcat() throws IOException {
        // -d dumps the current log buffer and exits, so the read loop below ends; -v time puts a
        // timestamp on each line.
        Process process = Runtime.getRuntime().exec("logcat -d -v time");

        BufferedReader bufferedReader = new BufferedReader(
                                                           new InputStreamReader(process.getInputStream()));

        StringBuilder log = new StringBuilder();
        String line;
        // Every line, including the last, ends with a newline.
        while ((line = bufferedReader.readLine()) != null) {
            log.append(line).append('\n');
        }

        return log.toString();
    }

    private static void addScreenshot(TarWriter tarWriter, Bitmap screenshot) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 90 has no effect on the output.
        screenshot.compress(Bitmap.CompressFormat.PNG, 90, os);
        tarWriter.writeEntry(os.toByteArray(), "Screenshot.png");
    }

    /**
     * Clicking opens the report dialog as a user report (userLog true) and consumes the click; a
     * null preference is ignored.
     */
    public static void attachToPreference(android.preference.Preference pref, final Activity activity, final boolean withScreenshot) {
        if (pref != null) {
            pref.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(android.preference.Preference preference) {
                    showDialog(activity, withScreenshot, true);
                    return true;
                }
            });
        }
    }

    /**
     * Same as the other overload, for the support-library preference class.
     */
    public static void attachToPreference(android.support.v7.preference.Preference pref, final Activity activity, final boolean withScreenshot) {
        if (pref != null) {
            pref.setOnPreferenceClickListener(new android.support.v7.preference.Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(android.support.v7.preference.Preference preference) {
                    showDialog(activity, withScreenshot, true);
                    return true;
                }
            });
        }
    }

}
