/*
 * Drives the alert activate and delete flows for a screen bound through a StatefulActivityBinder.
 * The constructor creates the message, wait and finish states as inner objects of that binder and
 * keeps them for the controller's life. Activation starts a wait state, sends the request and on
 * the callback either finishes the screen or hides progress and runs an optional success hook.
 * Deletion goes through the DeleteAction confirm dialog, which calls deleteAlert, and on success
 * can finish the screen.
 */
package atws.shared.activity.alerts;

import alerts.AlertActivate;
import alerts.AlertCallback;
import alerts.AlertDeleteRequest;
import android.app.Activity;

import app.LogUtils;
import app.StringUtils;
import atws.shared.AppResources;
import atws.shared.activity.base.StatefulActivityBinder;
import atws.shared.activity.base.StatefulActivityBinder.FinishActivityState;
import atws.shared.activity.base.StatefulActivityBinder.MessageState;
import atws.shared.activity.base.StatefulActivityBinder.WaitState;
import atws.shared.lang.ResourceLookup;

public class AlertConditionController {
    // ------------------------------------------------  DIALOG PROGRESS/ERROR/ALERT request etc -----------------------------------------

    private final StatefulActivityBinder<?> host;

    /**
     * Shared by both flows for errors; showMessage and showError only route text into it.
     */
    private MessageState messageBox;
    private WaitState deleteProgress;
    /**
     * Started by setAlertActiveWithCallback and handed back to the host by hideActivateProgress on
     * success without finishing.
     */
    private StatefulActivityBinder<?>.WaitState activateProgress;
    private StatefulActivityBinder<?>.WaitState deactivateProgress;

    /**
     * Confirm dialog for deletion. It keeps the alert id and finish flag between startDelete and
     * the user's choice.
     */
    public class DeleteAction extends StatefulActivityBinder.OkCancelDialogState {
        private Long alertId;
        private boolean finishOnSuccess;

        public DeleteAction() {
            // the dialog state is an inner class of the host binder
            AlertConditionController.this.host.super();
        }

        /**
         * Must run before the dialog can act, since onCancel2 reads the id and flag stored here.
         */
        public void startDelete(Long alertId, boolean finishOnSuccess) {
            this.alertId = alertId;
            this.finishOnSuccess = finishOnSuccess;

            postMessage(ResourceLookup.getString(AppResources.StringRes.DELETE_ALERT));
        }

        @Override
        protected void onOk() {
            //not used
        }

        /**
         * The delete is sent from this button; onOk does nothing, so that choice leaves the alert
         * in place.
         */
        @Override
        protected void onCancel2() {
            deleteAlert(alertId, finishOnSuccess);
        }
    }

    private DeleteAction deleteAction;
    public DeleteAction getDeleteAction() {
        return deleteAction;
    }

    private AlertDeleteRequest deleteRequest;

    private AlertActivate activationAction;

    private FinishActivityState deleteFinisher;

    /**
     * Built as a FinishActivityState in the constructor, so starting it after a successful
     * activation closes the screen.
     */
    private StatefulActivityBinder.ActionState activationFinisher;

    public WaitState getDeleteProgress() {
        return deleteProgress;
    }

    public StatefulActivityBinder.WaitState getDeactivateProgress() {
        return deactivateProgress;
    }

    public MessageState getMessageBox() {
        return messageBox;
    }

    protected StatefulActivityBinder<?> getBaseActivity() {
        return host;
    }

    /**
     * host must be assigned first: every state below, including DeleteAction through its outer
     * instance, is created as an inner object of the host binder.
     */
    public AlertConditionController(final StatefulActivityBinder<?> baseActivityBinder) {
        host = baseActivityBinder;
        messageBox = host.new MessageState();
        deleteProgress = host.new WaitState();
        activateProgress = host.new WaitState();
        deactivateProgress = host.new WaitState();
        deleteAction = new DeleteAction();
        deleteFinisher = host.new FinishActivityState();
        activationAction = new AlertActivate();
        deleteRequest = new AlertDeleteRequest();
        activationFinisher = host.new FinishActivityState();
    }

    public void setAlertActive(final Long alertId, final boolean active, final boolean finish) {
        setAlertActiveWithCallback(alertId, active, finish, null);
    }

    /**
     * onSuccess runs only when finish is false, because with finish set the activity is closed
     * instead. On failure the localized error is shown; with finish set its action is the host's
     * finishTask, so dismissing it ends the task.
     */
    public void setAlertActiveWithCallback(final Long alertId, final boolean active, final boolean finish, final Runnable onSuccess) {
        activateProgress.start();

        activationAction.activate(alertId, active, new AlertCallback() {
            @Override
            public void onFailure() {
                // The raw server error from the request is logged, while the user sees only the
                // generic localized text.
                LogUtils.logFailure(StringUtils.concat("[alertId=", alertId, ";active=", String.valueOf(active), "]failed:", activationAction.getErrorMessage()));
                String error = ResourceLookup.getString(AppResources.StringRes.ACTIVATION_DEACTIVATION_FAILED);
                if(finish) {
                    messageBox.showWithAction(error, host.finishTask);

                } else {
                    showError(error);
                }
            }

            @Override
            public void onSuccess() {
                if(LogUtils.isRecording()) {
                    LogUtils.logMessage(StringUtils.concat("[alertId=", alertId, "] Alert status set to active=", String.valueOf(active)));
                }
                if(finish) {
                    activationFinisher.start();
                } else {
                    AlertConditionController.this.hideActivateProgress();
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                }
            }
        });
    }

    /**
     * Passes the wait state to the host's setRow rather than stopping it directly.
     */
    public void hideActivateProgress() {
        addTask(activateProgress);
    }

    public Activity getActivity() {
        return host.getActivity();
    }

    public void postRunnable(Runnable runnable) {
        host.postTask(runnable);
    }

    protected void addTask(StatefulActivityBinder.BaseState task) {
        host.setRow(task);
    }

    /**
     * Starts the delete wait state before sending. On success that state goes to the host through
     * addTask, and failure shows the server error text prefixed with "Delete failed:".
     */
    private void deleteAlert(final Long alertId, final boolean finishOnSuccess) {
        hideDeleteProgress();

        deleteRequest.send(alertId, new AlertCallback() {
            @Override
            public void onFailure() {
                LogUtils.logFailure(StringUtils.concat("[alertId=", alertId, "] Delete failed:", deleteRequest.getErrorMessage()));
                showError(StringUtils.concat((Object) "Delete failed:", (Object) deleteRequest.getErrorMessage()));
            }

            @Override
            public void onSuccess() {
                if(LogUtils.isRecording()) {
                    LogUtils.logMessage(StringUtils.concat("[alertId=", alertId, "] deleted successfully"));
                }
                addTask(deleteProgress);

                if(finishOnSuccess) {
                    deleteFinisher.start();
                }
            }
        });
    }

    public void showError(String error) {
        showMessage(error, null);
    }

    /**
     * A null confirmAction gives a plain message; otherwise the action runs from the message box.
     */
    public void showMessage(String msg, Runnable confirmAction) {
        if (confirmAction == null) {
            messageBox.show(msg);
        } else {
            messageBox.showWithAction(msg, confirmAction);
        }
    }

    /**
     * Despite the name, this starts the delete wait state; deleteAlert calls it just before
     * sending the request.
     */
    public void hideDeleteProgress() {
        deleteProgress.start();
    }

    protected void finishActivity() {
        getActivity().finish();
    }


}
