package atws.shared.activity.alerts;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;

import alerts.AlertCallback;
import alerts.AlertDetails;
import alerts.AlertHelper;
import alerts.AlertInfo;
import alerts.MtaReportType;
import alerts.SendAlertRequest;

import app.LogUtils;
import app.StringUtils;

import atws.shared.AppResources;
import atws.shared.activity.base.StatefulActivityBinder;
import atws.shared.activity.base.StatefulActivityBinder.ActivityActionState;
import atws.shared.activity.base.StatefulActivityBinder.DialogState;
import atws.shared.activity.base.StatefulActivityBinder.WarningDialogState;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;

import java.util.Arrays;
import java.util.List;

/**
 * An abstract base class for alert editing.
 * This class provides the core functionality for editing and managing alerts,
 * and it's designed to be extended by concrete implementations.
 */
public abstract class AlertEditController extends AlertConditionController {

    // Internal state
    private AlertInfo alertModel; // The current alert model being edited
    private boolean[] activeFlags; // Active flags for conditions
    private List<Integer> conditionIndices; // Indices of selected conditions
    private Long alertId; // ID of the alert being edited
    private AlertInfo pendingAlert; // Alert waiting to be applied

    // Callback handler for alert operations
    private final AlertCallback alertListener = new AlertCallback() {
        @Override
        public void onSuccess() {
            AlertInfo details = getAlertController().getDetails();
            // Details without an alert id are ignored: the progress dialog stays open and nothing
            // is applied.
            if (details.getAlertId() != null) {
                // A merge into the already pending alert is preferred; the loaded details replace
                // it only when there is none yet or the merge reports false.
                if (pendingAlert == null || !pendingAlert.mergeFrom(details)) {
                    pendingAlert = details;
                }
                // The progress dialog started in loadAlert is released before the alert is
                // applied, so it never stays over the editor.
                getBaseActivity().setRow(getDeactivateProgress());
                // Applying is posted rather than run inline, so the UI is updated outside this
                // callback; the runnable reads pendingAlert when it runs, not when it is posted.
                postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        applyAlert(pendingAlert);
                    }
                });
            }
        }

        @Override
        public void onFailure() {
            // The id is logged as "null" when no alert id was set.
            String failureDetails = StringUtils.concat("[alertId=", String.valueOf(AlertEditController.this.alertId) + "]",
                    getAlertController().getErrorMessage());
            LogUtils.logFailure(failureDetails);
            // Failing to load details ends the task through finishTask once the error is
            // dismissed, so the editor is never shown without data.
            getMessageBox().showError("Details are not loaded: " + getAlertController().getErrorMessage(),
                    getBaseActivity().finishTask);
        }
    };

    // Task for handling alert loading
    protected AlertLoadTask loadTask = new AlertLoadTask();

    // Dialog for condition type selection
    private ConditionTypeDialog conditionDialog = new ConditionTypeDialog();

    protected final SendAlertRequest alertChange = new SendAlertRequest();

    private final WarningDialogState conditionAdapter;

    protected AlertEditController(StatefulActivityBinder<?> baseBinder) {
        super(baseBinder);
        // Built here rather than at the field so getTitleId, supplied by the subclass, is read
        // only after the base binder is set.
        conditionAdapter = getBaseActivity().new WarningDialogState(getTitleId());
    }

    /**
     * Gets the current alert model being edited.
     */
    public AlertInfo getAlertModel() {
        return alertModel;
    }

    /**
     * Gets the active flags for conditions.
     */
    public boolean[] getActiveFlags() {
        return activeFlags;
    }

    /**
     * Gets the indices of selected conditions.
     */
    public List<Integer> getConditionIndices() {
        return conditionIndices;
    }

    /**
     * Gets the pending alert waiting to be applied.
     */
    public AlertInfo getPendingAlert() {
        return pendingAlert;
    }

    /**
     * Gets the alert callback handler.
     */
    public AlertCallback getAlertListener() {
        return alertListener;
    }

    /**
     * Sets the alert ID for editing.
     * @param alertId The ID of the alert to edit
     */
    public void setAlertId(Long alertId) {
        this.alertId = alertId;
    }

    /**
     * Sets the pending alert to be applied.
     * @param alert The alert to apply
     */
    public void setPendingAlert(AlertInfo alert) {
        pendingAlert = alert;
    }

    /**
     * Clears the internal state of the activity.
     */
    public void clearState() {
        alertModel = null;
        activeFlags = null;
        conditionIndices = null;
    }

    /**
     * Copies the current state from a form panel.
     * @param form The form panel to copy from
     */
    public void copyFromForm(AlertFormPanel form) {
        alertModel = form.buildAlert();
        activeFlags = form.getConditionStates();
        conditionIndices = form.getConditionIds();
    }

    /**
     * Loads the alert details.
     */
    public void loadAlert() {
        // Loading runs only for an existing alert, and is skipped once the pending alert's
        // currency field reports a final state per AlertHelper.isFinalState.
        if (alertId != null && (pendingAlert == null || !AlertHelper.isFinalState(pendingAlert.getStatus()))) {
            getDeactivateProgress().start(); // Show progress dialog
            getAlertController().loadAlert(alertId, alertListener, true);
        }
    }

    /**
     * Cancels the edit operation and clears state.
     */
    public void cancelEdit() {
        getAlertController().clear();
    }

    /**
     * Changes the state of the alert.
     * @param active Whether to activate or deactivate
     * @param model The alert model to modify
     * @param showEditor Whether to show the editor
     * @param newState The new state to apply
     * @param callback The callback to run after completion
     */
    public void changeAlertState(final boolean active,
                                 final AlertInfo model,
                                 final boolean showEditor,
                                 final Boolean newState,
                                 final Runnable callback) {
    	// The save step runs only after the change request succeeds; on failure the warning dialog
    	// shows the request's own error message.
    	alertChange.send(active, model, new AlertCallback() {
            @Override
            public void onSuccess() {
                saveAlert(showEditor, newState, callback);
            }

            @Override
            public void onFailure() {
                LogUtils.logFailure(StringUtils.concat("Alert change failed:",
                		alertChange.getErrorMessage()));
                showChangeFailure();
            }
        });
    }

    public void saveAlert(boolean showEditor, Boolean newState, Runnable callback) {
        if (LogUtils.isRecording()) {
            LogUtils.logMessage("New alert creation success");
        }

        // A non-null newState means an activation change on the alert id returned by the send;
        // otherwise the load task refreshes or opens the editor.
        if (newState != null) {
            setAlertActiveWithCallback(alertChange.getAlertId(),
                newState.booleanValue(), showEditor, callback);
        } else {
            loadTask.setShowEditor(showEditor);
            // The callback runs after the refresh or editor opening, and is dropped if the
            // activity is gone at that point.
            loadTask.setPendingAction(callback);
            loadTask.start();
        }
    }

    /**
     * Shows a failure message for alert changes.
     */
    protected void showChangeFailure() {
        String errorMessage = alertChange.getErrorMessage();
        conditionAdapter.showWarning(ResourceLookup.getString(getLabelId()), errorMessage);
    }

    public void onAlertUpdated() {
        // An update from elsewhere only refreshes the screen; the editor is never reopened.
        loadTask.setShowEditor(false);
        loadTask.start();
    }

    public void setLogicBinding(String select) {
        // Simplified mode skips the type chooser and always uses ACCOUNT_PNL.
        if (ComponentLocator.getAppHost().isSimplifiedMode()) {
            launchConditionEditor(MtaReportType.ACCOUNT_PNL, select);
        } else {
            // Let the user choose the condition type first
            conditionDialog.setBinding(select);
        }
    }

    /**
     * Opens the condition editor activity.
     */
    private void launchConditionEditor(MtaReportType operator, String binding) {
        // Without a live activity the request is dropped silently.
        if (getActivity() != null) {
            Intent intent = createIntent();
            intent.putExtra("CONDITION_TYPE", operator.getId());
            intent.putExtra("LOGIC_BIND", binding);
            // Request code 1 is what the result handler must match for condition editor results.
            launchForResult(intent, 1);
        }
    }

    protected Intent createIntent() {
        return new Intent(getActivity(), ComponentLocator.getActivityProvider().getConditionEditActivity());
    }

    /**
     * Launches the condition editor activity.
     * @param intent The intent to launch
     * @param requestCode The request code for the result
     */
    protected void launchForResult(Intent intent, int requestCode) {
        getActivity().startActivityForResult(intent, requestCode);
    }

    /**
     * Applies the current alert state to the UI.
     * @param model The alert model to apply
     */
    public abstract void applyAlert(AlertInfo model);

    public abstract AlertDetails getAlertController();

    /**
     * Returns the resource ID for the activity title.
     * @return The title resource ID
     */
    public abstract int getTitleId();

    /**
     * Returns the resource ID for the label text.
     * @return The label resource ID
     */
    public abstract int getLabelId();

    /**
     * Refreshes the UI components.
     * Called after state changes to update the display.
     */
    public abstract void refresh();

    /**
     * Dialog state for condition type selection.
     */
    private class ConditionTypeDialog extends DialogState {
        /** The binding to use for the new condition */
        private String binding;

        public ConditionTypeDialog() {
            getBaseActivity().super();
            // "n" is the same plain binding the add button sends in ConditionListRow, used until
            // setBinding replaces it.
            binding = "n";
        }

        /**
         * Sets the binding for the new condition.
         * @param binding The binding to use
         */
        public void setBinding(String binding) {
            this.binding = binding;
            // Setting a binding also opens the dialog, so each add request shows the type chooser.
            start();
        }

        /**
         * Creates and configures the condition type selection dialog.
         * @return The configured dialog
         */
        @Override
        protected Dialog createDialog() {
            AlertDialog dialog = null;
            // With no activity null is returned and no dialog is shown.
            if (getActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(true);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        getBaseActivity().setRow(ConditionTypeDialog.this);
                    }
                });

                final ArrayAdapter<MtaReportType> adapter = new ArrayAdapter<>(
                        getActivity(),
                        AppResources.LayoutIds.simple_list_item_custom,
                        Arrays.asList(MtaReportType.getDefaultValues()));

                // No item is preselected (-1), so any tap is an explicit choice that launches the
                // editor and closes the dialog.
                builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MtaReportType selectedType = adapter.getItem(which);
                        launchConditionEditor(selectedType, binding);
                        getBaseActivity().setRow(ConditionTypeDialog.this);
                    }
                });

                builder.setTitle(ResourceLookup.getString(AppResources.StringRes.CONDITION_TYPE));
                dialog = builder.create();
            }
            return dialog;
        }
    }

    /**
     * Task for handling alert loading and updates.
     */
    private class AlertLoadTask extends ActivityActionState {
        /** Whether to show the editor after loading */
        boolean showEditor;
        /** The pending action to run after completion */
        Runnable pendingAction;

        private void setShowEditor(boolean showEditor) {
            this.showEditor = showEditor;
        }

        private void setPendingAction(Runnable pendingAction) {
            this.pendingAction = pendingAction;
        }

        public AlertLoadTask() {
            getBaseActivity().super();
        }

        /**
         * Executes the alert loading operation.
         * Sets up UI state and handles callbacks.
         */
        @Override
        public void execute() {
            // Reset stored state
            activeFlags = null;
            conditionIndices = null;

            if (getActivity() != null) {
                if (showEditor) {
                    // The editor is opened by loading the saved alert, which applies it once the
                    // details arrive.
                    loadAlert();
                } else {
                    refresh();
                }

                if (pendingAction != null) {
                    pendingAction.run();
                    // Cleared after running so one callback is never run twice by a later start.
                    pendingAction = null;
                }
            }
        }
    }
}
