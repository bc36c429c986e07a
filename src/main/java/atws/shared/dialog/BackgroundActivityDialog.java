/*
 * Alert dialog with a "don't show again" checkbox whose buttons all go through one wrapper: save
 * the suppression if the box is checked, run the caller's action, then remove the activity's
 * managed dialog by id. A checked box writes the dialog key to the config map through
 * ActionDialog.suppress and, for keys known to ConfirmationRegistry, also to the user's
 * confirmations. isValid reads that suppression back, so show and showOrRunAction run the confirm
 * action in place of the dialog once the key is stored. The dialog cannot be cancelled unless
 * setCloseAction or a subclass turns cancelling on.
 */
package atws.shared.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import atws.shared.AppResources.LayoutIds;
import atws.shared.AppResources.ViewIds;
import atws.shared.app.SafeAlertDialog;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.component.LinkTextView;
import atws.shared.util.ViewUtils;
import pricing.IdRegistry;
import app.LogUtils;

public class BackgroundActivityDialog extends SafeAlertDialog implements ValidityCheck {

    private final int dialogId;
    private final TextView messageView;
    private final Activity activity;
    /**
     * Runs in place of the dialog once its key is suppressed; ConfirmDialog sets it to the Yes
     * action.
     */
    private Runnable confirmAction;

    private final TextView extraText;
    private final LinkTextView extraLink;

    private final CheckBox dontShowAgain;

    private View contentView;

    /**
     * Called from the constructor before subclass fields are initialized, so an override must
     * return a value that does not depend on subclass state.
     */
    protected int getLayoutId() {
        return LayoutIds.suppressible_dlg;
    }

    protected Activity getActivity() {
        return activity;
    }

    protected CheckBox getDontShowCheckBox() {
        return dontShowAgain;
    }

    @Override
    public View getContentView() {
        return contentView;
    }

    public TextView getMessageView() {
        return messageView;
    }

    public BackgroundActivityDialog(Activity context, int dialogId) {
        this(context, dialogId, true, false);
    }

    /**
     * useDontShowAgain sets the checkbox visibility and showDontShowAgain its initial checked
     * state; the two-argument constructor shows the box unchecked.
     */
    public BackgroundActivityDialog(Activity context, int dialogId, boolean useDontShowAgain, boolean showDontShowAgain) {
        this(context, dialogId, useDontShowAgain, showDontShowAgain, null);
    }

    public BackgroundActivityDialog(Activity context, int dialogId, boolean useDontShowAgain, boolean showDontShowAgain, String title) {
        super(context);
        this.dialogId = dialogId;
        this.activity = context;

        contentView = getLayoutInflater().inflate(getLayoutId(), null);
        setView(contentView);

        dontShowAgain = (CheckBox) contentView.findViewById(ViewIds.dialog_check_box);
        dontShowAgain.setVisibility(useDontShowAgain ? View.VISIBLE : View.GONE);
        // The box can be checked while hidden (useDontShowAgain false, showDontShowAgain true).
        // persistIfChecked reads only the checked state, so such a dialog records suppression on
        // any button press.
        dontShowAgain.setChecked(showDontShowAgain);

        if (LogUtils.isNotEmpty(title)) {
            setTitle(title);
        }

        messageView = (TextView) contentView.findViewById(ViewIds.label);
        // setMessage passes text through ViewUtils.toStyledText, and LinkMovementMethod makes the
        // links in that styled text clickable.
        messageView.setMovementMethod(new LinkMovementMethod());

        // Back and outside touches do not close the dialog by default; setCloseAction turns
        // cancelling on together with a listener that runs the same wrapper as the buttons.
        setCancelable(false);

        extraText = (TextView) contentView.findViewById(ViewIds.extra_text_label);
        extraLink = (LinkTextView) contentView.findViewById(ViewIds.extra_link);

        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Once the dialog is shown, its window is resized to wrap its content on both
                // axes.
                getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
    }

    /**
     * Key under which suppression is stored and read: the dialog id as a decimal string unless
     * overridden, for example dialog id 12 gives "12".
     */
    protected String getDialogKey() {
        return String.valueOf(dialogId);
    }

    @Override
    public boolean isValid() {
        // True means the key is suppressed and the dialog should not appear.
        return ActionDialog.isSuppressed(getDialogKey());
    }

    public Runnable getConfirmAction() {
        return confirmAction;
    }

    public void setConfirmAction(Runnable confirmAction) {
        this.confirmAction = confirmAction;
    }

    /** Same as setConfirmAction: the action that runs in place of the dialog once it is suppressed. */
    public void setOnConfirm(Runnable confirmAction) {
        setConfirmAction(confirmAction);
    }

    public void setDismissAction(Runnable confirmAction) {
        setConfirmAction(confirmAction);
    }

    /**
     * Runs the action whenever the dialog is dismissed, whichever way it was closed.
     */
    public void setOnDismiss(final Runnable action) {
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The action must not be null. It runs on every dismissal, including those after a
                // button click, since the alert closes itself after a button's listener.
                action.run();
            }
        });
    }

    /**
     * Runs the action, through the same path as the buttons, when the dialog is cancelled (back
     * or outside touch), which this turns on. A null action leaves cancelling as it was.
     */
    public void setCloseAction(Runnable closeAction) {
        if (closeAction != null) {
            // The cancel path persists a checked box, runs closeAction and removes the managed
            // dialog, just like a button press.
            final Runnable dismissAction = wrapWithDismiss(closeAction);
            setCancelable(true);
            setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dismissAction.run();
                }
            });
        }
    }

    public View getRootView() {
        return getContentView();
    }

    public void setText(String txt) {
        setMessage(txt);
    }

    public void setInfoRes(int txtId) {
        setMessage(txtId);
    }

    public void setOkButton(String buttonText, Runnable onClick) {
        setPositiveButton(buttonText, onClick);
    }

    public void addButton(String buttonText, Runnable onClick) {
        // Like setOkButton this fills the positive slot, so whichever of the two is called later
        // wins.
        setPositiveButton(buttonText, onClick);
    }

    public void setMessage(String txt) {
        messageView.setText(ViewUtils.toStyledText(txt));
    }

    public void setMessage(final int txtId) {
        setMessage(ResourceLookup.getString(txtId));
    }

    public void setNegativeButton(String buttonText, Runnable onClick) {
        final Runnable dismissAction = wrapWithDismiss(onClick);
        // The alert closes itself after a button's listener returns, so the listener only has to
        // run the wrapper.
        setButton(BUTTON_NEGATIVE, buttonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                dismissAction.run();
            }
        });
    }

    public void setPositiveButton(String buttonText, Runnable onClick) {
        final Runnable dismissAction = wrapWithDismiss(onClick);
        setButton(BUTTON_POSITIVE, buttonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                dismissAction.run();
            }
        });
    }

    public void setNeutralButton(String buttonText, Runnable onClick) {
        final Runnable dismissAction = wrapWithDismiss(onClick);
        setButton(BUTTON_NEUTRAL, buttonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                dismissAction.run();
            }
        });
    }

    /**
     * Persisting comes first, so the action already sees the suppression saved. removeDialog comes
     * last and drops the activity's managed copy, so the next showDialog(dialogId) builds a fresh
     * dialog.
     */
    private Runnable wrapWithDismiss(final Runnable onClick) {
        return new Runnable() {
            @Override
            public void run() {
                persistIfChecked();
                // A null action is allowed; SuppressibleInfoDialog's OK button relies on it, so
                // only persisting and removal happen.
                ActionDialog.runIfNotNull(onClick);
                activity.removeDialog(dialogId);
            }
        };
    }

    public void persistIfChecked() {
        if (dontShowAgain.isChecked()) {
            recordSuppression(getDialogKey());
        }
    }

    /**
     * The key goes to the user's confirmations only when it is non-empty and ConfirmationRegistry
     * knows it, while ActionDialog.suppress is called with every key. Example: a registered "12"
     * lands in both stores, and an unregistered "12" lands only in the config map.
     */
    protected void recordSuppression(final String id) {
        if (LogUtils.isNotEmpty(id)) {
            if (ConfirmationRegistry.getById(id) != null) {
                saveSuppression(id);
            }
        }
        ActionDialog.suppress(id);
    }

    /**
     * The id is registered with IdRegistry even when no UserPersistentStorage instance exists;
     * only the confirmations write and save are skipped in that case.
     */
    protected static void saveSuppression(final String id) {
        IdRegistry.tryRegister(id);
        final PersistentSettings s = UserPersistentStorage.getInstance();
        if (s != null) {
            s.getConfirmations().put(id, "");
            s.save();
        }
    }

    /**
     * Returns true only when showDialog was requested from the activity; a suppressed key runs the
     * confirm action, if any, and returns false.
     */
    public boolean showOrRunAction() {
        final boolean res;
        if (isValid()) {
            if (getConfirmAction() != null) {
                getConfirmAction().run();
            }
            res = false;
        } else {
            activity.showDialog(dialogId);
            res = true;
        }
        return res;
    }

    public boolean showDialog() {
        return showOrRunAction();
    }

    public void display() {
        show();
    }

    @Override
    public void show() {
        // While isActivityFinished() is true nothing happens at all, not even the confirm action.
        if (!isActivityFinished()) {
            if (isValid()) {
                if (getConfirmAction() != null) {
                    getConfirmAction().run();
                }
            } else {
                // Shows this instance directly, unlike showOrRunAction, which goes through the
                // activity's managed dialogs.
                super.show();
            }
        }
    }

    public void setExtraText(CharSequence s) {
        // Null or empty text hides the view and keeps its old text; any other text is set and
        // shown.
        boolean emptyString = LogUtils.isEmpty(s);
        extraText.setVisibility(emptyString ? View.GONE : View.VISIBLE);
        if (!emptyString) {
            extraText.setText(s);
        }
    }

    public void setExtraLink(CharSequence s, Runnable action) {
        if (extraLink != null) {
            extraLink.setText(s);
            extraLink.setVisibility(View.VISIBLE);

            // With a null action the link is shown, but no click action is set by this call.
            if (action != null) {
                extraLink.setClickAction(action, false);
            }
        }
    }
}
