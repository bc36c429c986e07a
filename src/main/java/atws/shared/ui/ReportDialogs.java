package atws.shared.ui;

import android.app.Activity;

import atws.shared.errorreport.ErrorReportUploader;

/**
 * Entry point of the error report dialog for code outside the error report package; the report
 * itself is made by ErrorReportUploader.
 */
public class ReportDialogs {

    /**
     * Takes a screenshot when asked (after hiding the keyboard) and opens the report dialog with
     * the given user name and whether the user log goes with it.
     */
    public static void captureAndShowDialog(Activity activity, boolean withScreenshot, String username, boolean userLog) {
        ErrorReportUploader.captureAndShowDialog(activity, withScreenshot, username, userLog);
    }
}
