/*
 * Runs an ErrorReportUploader's upload on a background thread and reports back on the UI thread.
 * doInBackground maps uploadReport's boolean, or any Throwable, to OK or FAILED. Upload progress
 * arrives through onValue, is scaled and forwarded to updateProgress. onPostExecute hands the
 * result, or INTERRUPTED if cancelled, to onUploadFinished.
 */
package atws.shared.errorreport;

import android.os.AsyncTask;

import app.IntListener;
import app.LogUtils;

/**
 * A task uploading the archived log bundle in the background
 */
class UploadTask extends AsyncTask<ErrorReportUploader, Integer, UploadTask.UploadResult> implements IntListener {

    enum UploadResult {
        OK,
        FAILED,
        INTERRUPTED,
        ;
    }

    /**
     * Set in doInBackground before any progress is published, so onProgressUpdate can use it.
     */
    private ErrorReportUploader owner;


    @Override
    protected UploadResult doInBackground(ErrorReportUploader... params) {
        owner = params[0];
        UploadResult res;
        try {
            res = owner.uploadReport(this) ? UploadResult.OK : UploadResult.FAILED;
        }
        catch (Throwable e) {
            LogUtils.logError("uploadBitmapaAndLogToServer failed", e);
            res = UploadResult.FAILED;
        }
        return res;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        owner.updateProgress(values[0]);
    }

    @Override
    protected void onPostExecute(UploadResult result) {
        owner.onUploadFinished(isCancelled() ? UploadResult.INTERRUPTED : result);
    }

    public void onValue(int value) {
        // A listener value of 7 is published as 70.
        publishProgress(value * 10);
    }
}
