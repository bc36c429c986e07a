/*
 * Shows a progress state while ContactUsHtmlAction prepares contact-us content for an optional
 * message, then either stores and opens the returned content or shows an error dialog. Cancelling
 * marks the task dismissed, so a late result is dropped. createDialog builds the error dialog from
 * the "contact.us.error" bundle entry that onMessage fills.
 */
package atws.shared.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import atws.shared.util.ResultCallback;
import atws.shared.util.ViewUtils;
import app.login.SanitizedValue;

public class ContactUsDialogTask extends StatefulActivityBinder.ProgressState {

    private StatefulActivityBinder host;
    private boolean dismissed;
    private SanitizedValue message;

    private ContactUsDialogTask(StatefulActivityBinder host) {
        this(host, null);
    }

    private ContactUsDialogTask(StatefulActivityBinder host, String message) {
        // ProgressState is an inner class of StatefulActivityBinder, so its constructor needs the
        // host as enclosing instance.
        host.super(true);
        this.host = host;
        // show passes null here, so the wrapped message may hold null.
        this.message = new SanitizedValue(message);
        // Cancelling sets dismissed, so results arriving after the user closes the progress state
        // are ignored.
        setCancelAction(new Runnable() {
            public void run() {
                dismissed = true;
                ContactUsDialogTask.this.host.setRow(ContactUsDialogTask.this);
            }
        });
    }

    @Override
    protected void onFinish2() {
        ResultCallback callback = new ResultCallback() {
            @Override public void onResult(Object url) {
                // The result is cast to String and passed, with the file name contact_us.html, to
                // the dialog helper's storeAndOpen.
                handleSuccess((String) url);
            }

            public void handleSuccess(String url) {
                if (!dismissed) {
                    host.setRow(ContactUsDialogTask.this);
                    host.getDialogHelper().storeAndOpen(url, "contact_us.html");
                }
            }

            @Override
            public void onMessage(String message) {
                if (!dismissed) {
                    host.setRow(ContactUsDialogTask.this);
                    Activity activity = host.getActivity();
                    if (activity != null) {
                        final Bundle bundle = new Bundle();
                        bundle.putString("contact.us.error", message);
                        // The error text travels in the bundle under the same key that
                        // createDialog reads.
                        activity.showDialog(135, bundle);
                    }
                }
            }
        };

        ContactUsHtmlAction.launch(message, callback);
    }

    static void showWithMessage(StatefulActivityBinder host, String message) {
        new ContactUsDialogTask(host, message).start();
    }

    static void show(StatefulActivityBinder host) {
        new ContactUsDialogTask(host).start();
    }

    public static Dialog createDialog(Activity activity, Bundle bundle) {
        return ViewUtils.createMessageDialog(activity, bundle.getString("contact.us.error"), null);
    }
}
