/*
 * Base alert dialog that inflates a layout chosen by the caller, wires up its message, checkbox
 * and buttons, and keeps per-dialog "don't show again" flags in persistent storage. Static helpers
 * write and query ids in two maps of that storage: the config map (suppress and isSuppressed) and
 * the settings map (markDismissed and isDismissed). Only the presence of a key counts; the stored
 * value is an empty string. On dismissal the dialog calls onDialogDismissed, which passes a
 * checked box on to the subclass's onSuppressed, and then runs the one-shot dismissAction.
 * showIfNeeded asks the subclass's isValid whether to skip the dialog and run closeAction, or to
 * have the owning activity show it by id.
 */
package atws.shared.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import atws.shared.AppResources.ViewIds;
import atws.shared.app.SafeAlertDialog;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.PersistentStorage;
import atws.shared.ui.component.LinkTextView;
import atws.shared.ui.component.VerticalEllipsisForConfig;

/**
 * Base class for alerts shown to the user.
 * User can choose not to show the same dialog later.
 */
public abstract class ActionDialog extends SafeAlertDialog implements ValidityCheck {

    protected final int dialogId;
    protected final TextView messageView;
    protected final LinkTextView extraLink;
    protected final TextView headerLabel;
    protected final CheckBox dontShowAgain;
    protected final Activity activity;
    private final Button positiveButton;
    private final Button negativeButton;

    private Runnable closeAction;
    protected Runnable dismissAction = null;

    protected ActionDialog(final Activity owner, final int dId, final int layoutId) {
        super(owner);
        dialogId = dId;
        activity = owner;
        // Runs before the layout is inflated and before any view field is assigned, and also
        // before subclass field initializers, so an override must not touch messageView, the
        // checkbox or the buttons.
        onCreateContent();
        final View view = getLayoutInflater().inflate(layoutId, null);
        setView(view);

        messageView = (TextView) view.findViewById(ViewIds.label);
        // A long message scrolls inside its own TextView rather than stretching the dialog.
        messageView.setMovementMethod(new ScrollingMovementMethod());

        dontShowAgain = (CheckBox) view.findViewById(ViewIds.dont_show_again);

        // The layout must hold a buttons container with both buttons inside; without it
        // findViewById returns null and the chained call fails during construction.
        positiveButton = (Button) view.findViewById(ViewIds.buttons).findViewById(ViewIds.positive_button);

        negativeButton = (Button) view.findViewById(ViewIds.buttons).findViewById(ViewIds.negative_button);

        // A dialog holds a single dismiss listener, so a later setOnDismissListener call on this
        // dialog replaces this one and turns off both the suppression hand-off and dismissAction.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDialogDismissed();
                runIfNotNull(dismissAction);
                // Cleared after running, so an action set once runs on at most one dismissal even
                // if the dialog is shown again.
                dismissAction = null;
            }
        });

        // Both views are optional in the layout; setExtraLink and setHeader do nothing when they
        // are null.
        extraLink = (LinkTextView) view.findViewById(ViewIds.extra_link);
        headerLabel = (TextView) view.findViewById(ViewIds.header_label);
    }

    static PersistentStorage getPersistentStorage() {
        return ComponentLocator.getStorage();
    }

    public static boolean isSuppressed(String id) {
        final PersistentStorage s = getPersistentStorage();
        // The key's presence is the whole flag; the stored value is never read.
        return s.getConfig().containsKey(id);
    }

    public static boolean isSuppressed(int id) {
        return isSuppressed(String.valueOf(id));
    }

    public static boolean isDismissed(int id) {
        return isDismissed(String.valueOf(id));
    }

    public static boolean isDismissed(String id) {
        final PersistentStorage s = getPersistentStorage();
        return s.getSettings().containsKey(id);
    }

    public static void suppress(int id) {
        suppress(String.valueOf(id));
    }

    /**
     * The id is written to config first and the dialogs map is saved after it.
     */
    public static void suppress(String id) {
        // isSuppressed reads only the key, so an empty string is stored as the value.
        getPersistentStorage().getConfig().put(id, "");
        getPersistentStorage().saveDialogs();
    }

    public static void markDismissed(int id) {
        markDismissed(String.valueOf(id));
    }

    /**
     * Writes the id to the settings map read by isDismissed and saves that map.
     */
    public static void markDismissed(String id) {
        getPersistentStorage().getSettings().put(id, "");
        getPersistentStorage().clearAll();
    }

    protected void onCreateContent() {
    }

    public boolean isDontShowAgainChecked() {
        return dontShowAgain.isChecked();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        final View v = getWindow().getDecorView();
        // Hides the vertical ellipsis icon inside this dialog's window once the window is
        // attached.
        VerticalEllipsisForConfig.setEllipsisIconVisible(v, false);
    }

    public Runnable getCloseAction() {
        return closeAction;
    }

    /**
     * The action is run instead of showing the dialog when the dialog is suppressed.
     *
     * @param closeAction action to run, may be null
     */
    public void setCloseAction(Runnable closeAction) {
        this.closeAction = closeAction;
    }

    public void setMessage(String txt) {
        messageView.setText(txt);
    }

    public void setMessage(final int txtId) {
        setMessage(ResourceLookup.getString(txtId));
    }

    public void setMessage(Spanned txt) {
        messageView.setText(txt);
    }

    public void setExtraLink(CharSequence s, boolean highlighted) {
        // Without an extra link view in the layout, the text and highlight are dropped without any
        // effect.
        if (extraLink != null) {
            extraLink.setText(s);
            extraLink.setVisibility(View.VISIBLE);
            extraLink.setHighlighted(highlighted);
        }
    }

    public void setHeader(final CharSequence s) {
        if (headerLabel != null) {
            headerLabel.setText(s);
            headerLabel.setVisibility(View.VISIBLE);
        }
    }

    public void onDialogDismissed() {
        // Only a checked box reaches onSuppressed; dismissing with the box unchecked records
        // nothing.
        if (dontShowAgain.isChecked()) {
            onSuppressed();
        }
    }

    protected abstract void onSuppressed();

    static void runIfNotNull(final Runnable action) {
        if (action != null) {
            action.run();
        }
    }

    /**
     * Returns true only when it asked the activity to show the dialog. Activity.showDialog(int)
     * shows whatever the activity builds for dialogId, which need not be this instance. When
     * isValid reports the dialog as suppressed, the close action runs if one is set and false is
     * returned.
     */
    public boolean showIfNeeded() {
        final boolean res;
        if (isValid()) {
            if (getCloseAction() != null) {
                getCloseAction().run();
            }
            res = false;
        } else {
            activity.showDialog(dialogId);
            res = true;
        }
        return res;
    }

    public boolean isDontShowVisible() {
        // Reports the checkbox visibility that the layout or a subclass set, not whether it is
        // checked.
        return dontShowAgain.getVisibility() == View.VISIBLE;
    }
}
