/*
 * Builds a cancellable report dialog with a comment box, a screenshot check box, the user name and
 * an identifier row. Pressing Upload passes the trimmed comment and the check state to the
 * ErrorReportUploader, registers a callback that shows an upload-failure dialog, and starts the
 * upload on the owning activity. The identifier row is shown only when BaseIbKeyModel returns
 * non-empty text.
 */
package atws.shared.errorreport;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.LogUtils;

import atws.ibkey.model.BaseIbKeyModel;
import atws.shared.AppResources;
import atws.shared.app.SafeAlertDialog;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

/**
 * Sends the log file(s), and also attaches a screenshot, if any
 */
public class LogUploadDialog extends SafeAlertDialog {

    private final Activity activity;
    private final ErrorReportUploader uploadHandler;

    private EditText commentField;
    private CheckBox screenshotCheck;
    private TextView uidText;
    private View uidContainer;


    /**
     * Given to the uploader as its failure callback; it builds the failure dialog from the owner
     * activity only when it runs.
     */
    private final Runnable uploadAction = new Runnable() {
        @Override
        public void run() {
            ViewUtils.createUploadFailureDialog(getOwnerActivity()).show();
        }
    };

    public LogUploadDialog(Activity owner, ErrorReportUploader uploadHandler) {
        super(owner);
        this.activity = owner;
        this.uploadHandler = uploadHandler;
        // uploadHandler is assigned just above because createView reads the user name and
        // screenshot from it. createView also fills commentField, screenshotCheck and the uid
        // views that uploadTask and the identifier code below use, so it must run before them.
        setView(createView(getContext()));
        setCancelable(true);

        final Runnable uploadTask = new Runnable() {
            @Override
            public void run() {
                LogUploadDialog.this.uploadHandler.setReport(commentField.getText().toString().trim(), screenshotCheck.isChecked());
                LogUploadDialog.this.uploadHandler.setOnFailure(uploadAction);
                LogUploadDialog.this.uploadHandler.startUpload(activity);
            }
        };

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Every dismissal, Cancel included, removes the activity's managed dialog with id
                // 9, so a later request for that id builds a new dialog instead of reusing a saved
                // one.
                activity.removeDialog(9);
            }
        });

        setTitle(AppResources.StringRes.REPORT_PROBLEM);
        setButton(DialogInterface.BUTTON_POSITIVE, ResourceLookup.getString(AppResources.StringRes.UPLOAD), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                uploadTask.run();
            }
        });
        setButton(DialogInterface.BUTTON_NEGATIVE, ResourceLookup.getString(AppResources.StringRes.CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        String uid = BaseIbKeyModel.getApiIdentifier();
        // An empty or missing identifier hides the whole container, label included, not just the
        // text.
        if (LogUtils.isEmptyText(uid)) {
            uidContainer.setVisibility(View.GONE);
        } else {
            uidContainer.setVisibility(View.VISIBLE);
            uidText.setText(uid);
        }
    }

    private View createView(Context context) {
        View dialogView = LayoutInflater.from(context).inflate(AppResources.LayoutIds.log_upload_dialog, null);
        commentField = (EditText) dialogView.findViewById(AppResources.ViewIds.comment);
        screenshotCheck = (CheckBox) dialogView.findViewById(AppResources.ViewIds.attach_screenshot);
        uidContainer = dialogView.findViewById(AppResources.ViewIds.uid_container);
        uidText = (TextView) dialogView.findViewById(AppResources.ViewIds.uid_text_view);

        TextView view = (TextView) dialogView.findViewById(AppResources.ViewIds.details);
        String userName = uploadHandler.getUserName();
        // With no user name, the details view keeps the visibility set in the layout.
        if (userName != null) {
            view.setText(userName);
            view.setVisibility(View.VISIBLE);
        }

        TextView status = (TextView) dialogView.findViewById(AppResources.ViewIds.status);
        // When screenshots are enabled but none was captured, the check box is shown disabled and
        // the status text is shown beside it. When a screenshot exists, the box is enabled and the
        // status is hidden.
        if (uploadHandler.isScreenshotEnabled()) {
            screenshotCheck.setVisibility(View.VISIBLE);
            screenshotCheck.setEnabled(uploadHandler.getScreenshot() != null);
            status.setVisibility(uploadHandler.getScreenshot() != null ? View.GONE : View.VISIBLE);
        } else {
            screenshotCheck.setVisibility(View.GONE);
            status.setVisibility(View.GONE);
        }
        return dialogView;
    }
}
