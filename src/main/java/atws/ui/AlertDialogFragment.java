/*
 * Shows a generic alert dialog configured entirely from fragment arguments and reports user
 * actions to an optional listener. Callers build the arguments with createArguments.
 * onCreateGuarded reads the id, and onCreateDialog reads the title, HTML message and button
 * labels. Every listener callback carries that id, so one listener can serve several dialogs. The
 * listener is a plain field, not part of the arguments, so it is absent until setListener is
 * called on this instance.
 */
package atws.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import atws.shared.activity.launcher.BaseDialogFragment;

/**
 * Fragment to provide a generic alert dialog.
 */
public class AlertDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    private DialogListener listener;
    private int dialogId;

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected String getLogTag() {
        return "Alert Dialog";
    }

    /**
     * Null button texts are left out of the bundle, and onCreateDialog then adds no button of that
     * kind. The title is stored even when null and is skipped when building.
     */
    public static Bundle createArguments(int id, String title, String message, String positiveButtonText, String negativeButtonText) {
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("title", title);
        args.putString("message", message);
        if (positiveButtonText != null) {
            args.putString("positiveButton", positiveButtonText);
        }
        if (negativeButtonText != null) {
            args.putString("negativeButton", negativeButtonText);
        }
        return args;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        dialogId = getArguments().getInt("id");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        String positive = getArguments().getString("positiveButton");
        String negative = getArguments().getString("negativeButton");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The message is parsed as HTML, so tags such as links and bold text are rendered instead
        // of shown literally.
        builder.setMessage(Html.fromHtml(message));
        if (title != null) {
            builder.setTitle(title);
        }
        if (positive != null) {
            builder.setPositiveButton(positive, this);
        }
        if (negative != null) {
            builder.setNegativeButton(negative, this);
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onDialogCancelled(dialogId, dialog);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDialogDismissed(dialogId, dialog);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // to make <a href="url"> work
        TextView textView = (TextView) getDialog().findViewById(android.R.id.message);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (listener != null) {
            listener.onDialogButtonClicked(dialogId, dialogInterface, i);
        }
    }

    public interface DialogListener {
        void onDialogCancelled(int id, DialogInterface dialog);

        void onDialogButtonClicked(int id, DialogInterface dialog, int buttonWhich);

        void onDialogDismissed(int id, DialogInterface dialog);
    }

}
