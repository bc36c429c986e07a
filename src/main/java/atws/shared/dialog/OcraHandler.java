package atws.shared.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import atws.shared.AppResources;
import atws.shared.app.ActivityAwareDialog;
import atws.shared.app2.ComponentLocator;
import properties.PropertyMap;

/**
 * Base of the dialogs whose choice can be remembered: the content layout holds the message
 * panel, the "don't ask again" check box and the buttons; work that needs the dialog on screen
 * waits until it is shown (and runs then when the dialog holds a remembered choice).
 */
public abstract class OcraHandler extends ActivityAwareDialog {

    protected final CheckBox checkBox;
    /** Runs once when the dialog is dismissed, after it is gone; cleared when run. */
    protected Runnable dismissAction;
    private final View contentView;
    private final List<Runnable> pendingTasks = new ArrayList<Runnable>();
    private boolean ready;

    /**
     * @param id the dialog's id with its activity (the request id its callers show it under), not
     * a title
     * @param layoutId content layout with dialog_check_box and the buttons panel
     */
    protected OcraHandler(Activity activity, int id, int layoutId) {
        super(activity);
        contentView = getLayoutInflater().inflate(layoutId, null);
        setContentView(contentView);
        checkBox = (CheckBox) contentView.findViewById(AppResources.ViewIds.dialog_check_box);
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                onReady();
            }
        });
    }

    private void onReady() {
        List<Runnable> tasks;
        synchronized (pendingTasks) {
            ready = true;
            tasks = new ArrayList<Runnable>(pendingTasks);
            pendingTasks.clear();
        }
        onPrepared();
        // The waiting tasks answer with the remembered choice, so only a dialog holding one (valid)
        // runs them; the others wait for the user's choice.
        if (isValid()) {
            for (Runnable task : tasks) {
                task.run();
            }
        }
    }

    public View getContentView() {
        return contentView;
    }

    /** Runs the task once the dialog is shown holding a remembered choice; at once when it already is. */
    public void runWhenReady(Runnable task) {
        boolean runNow;
        synchronized (pendingTasks) {
            runNow = ready;
            if (!ready) {
                pendingTasks.add(task);
            }
        }
        if (runNow) {
            task.run();
        }
    }

    public OcraHandler getOcraHandler() {
        return this;
    }

    /**
     * Where remembered choices live when the user's own settings do not keep them: the app-wide
     * dialog settings.
     */
    public PropertyMap getDefaultProperties() {
        return ComponentLocator.getStorage().getConfig();
    }

    /** A remembered choice can be read: the app-wide storage exists. */
    public boolean isSelectionAvailable() {
        return ComponentLocator.isInitialized() && ComponentLocator.getStorage() != null;
    }

    /** The user asked not to be asked again. */
    public boolean isSuppressChecked() {
        return checkBox != null && checkBox.getVisibility() == View.VISIBLE && checkBox.isChecked();
    }

    /** Shows the text in the message label. */
    public void setDescription(String description) {
        TextView label = (TextView) contentView.findViewById(AppResources.ViewIds.label);
        if (label != null) {
            label.setText(description);
        }
    }

    public void display() {
        show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        Runnable action = dismissAction;
        dismissAction = null;
        if (action != null) {
            action.run();
        }
    }

    /** Whether the dialog has what it needs to be shown. */
    public abstract boolean isValid();

    /** Called when the dialog is on screen, before the waiting tasks run. */
    public void onPrepared() {
    }
}
