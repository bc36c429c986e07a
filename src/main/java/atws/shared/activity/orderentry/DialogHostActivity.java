package atws.shared.activity.orderentry;

import android.app.Activity;
import android.app.Dialog;

import app.LogUtils;
import app.StringUtils;
import app.StringVector;
import atws.shared.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StatefulActivityBinder;
import atws.shared.app.LogoutManager;
import atws.shared.app.WorkerSubsystem;
import atws.shared.dialog.SuppressibleButtonDialog;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;
import app.order.OrderDetails;
import pricing.LogoutReason;
import pricing.TradingControl;

import java.util.Hashtable;
import java.util.List;

/**
 * Manages an activity binder's order dialogs through state objects: a warning dialog, an order
 * message dialog, a message state and a progress state. Warnings come in through showWarnings,
 * which sends the request with preview enabled and then stores them on the worker thread. They are
 * shown one dialog at a time, and once every stored warning has been answered the subclass is
 * asked for warnings again. Order details given to showErrorDialog become an option dialog.
 * Choosing an option starts the progress state and places the order, passing the shared submit
 * callback.
 */
public abstract class DialogHostActivity<T extends Activity> extends StatefulActivityBinder<T> {
    private final WarningDialogHelper warningHelper = new WarningDialogHelper();
    private final MessageState messageState = new MessageState();
    private final ErrorDialogHelper errorHelper = new ErrorDialogHelper();
    private final ProgressState progressState = new ProgressState(false);
    /**
     * A single callback instance, handed to every order message dialog and returned by
     * getPriceEditor.
     */
    private final OrderSubmitCallback submitCallback = new OrderSubmitCallback(this);

    /**
     * Option dialog for order details. Its host and helper are filled in by showDialog and read by
     * the selection listener, so showDialog must run before any option is picked.
     */
    static private class OrderMessageDialog extends MessageDialogBuilder {
        private final Long orderId;
        private DialogHostActivity host;
        private OrderSubmitCallback helper;

        public OrderMessageDialog(
                        String[] defaultElements,
                        List<String> includes,
                        List<String> prompts,
                        String title,
                        boolean showYaNa,
                        Long orderId,
                        boolean bracketSelector,
                        List<String> excludes) {
            super(defaultElements, null, includes, prompts, null, title, showYaNa, bracketSelector, excludes);
            this.orderId = orderId;
        }

        public Dialog showDialog(DialogHostActivity host, Activity parent, OrderSubmitCallback priceEditor, boolean saveState) {
            this.host = host;
            this.helper = priceEditor;
            // The error dialog id goes to the builder together with saveState, which callers fill
            // from the state's wasShowing flag.
            return super.createDialog(parent, DialogHostActivity.ERROR_DIALOG_READ_ONLY, saveState);
        }

        @Override
        protected SuppressibleButtonDialog.SelectionListener createSelectionListener(final SuppressibleButtonDialog dialog) {
            return new SuppressibleButtonDialog.SelectionListener() {
                @Override
                public void onSelected(String selectedId) {
                    // Starts the progress state first, then places the order with this dialog's
                    // title, the order id, the chosen option id and the result computed from the
                    // dialog.
                    host.clearPrice();
                    OrderDetails details = new OrderDetails(
                            getTitle(),
                            orderId,
                            selectedId,
                            computeResult(dialog));
                    TradingControl.getInstance().placeOrder(details, helper);
                }
            };
        }
    }

    /**
     * Managed state for the order message dialog. It holds the last built dialog and stays sticky
     * from the moment it is armed until its onStart clears the flag.
     */
    private class ErrorDialogHelper extends ManagedDialogState {
        private OrderMessageDialog pendingDialog;
        private boolean pendingShow;

        @Override
        public int getDialogId() {
            return ERROR_DIALOG_READ_ONLY;
        }

        @Override
        protected boolean isSticky() {
            return pendingShow;
        }

        private void showError(final OrderDetails details) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    if (LogUtils.isVerbose()) LogUtils.logRecord(StringUtils.concat("  msgId=", details.getIncludes(), ", text: ", details.getPrompts()));
                    boolean showYana = details.hasDecisionMaker();
                    StringVector parameterList = details.getParameterList();
                    if (LogUtils.isVerbose()) LogUtils.logRecord(StringUtils.concat("   options: ", parameterList));

                    // Marks the previous dialog as not shown so that becoming current again rebuilds it
                    // with the new details.
                    setWasShowing(false);
                    // The details map onto the constructor's parameters: the parameter list gives
                    // the default elements, the symbol the title, the contract id the order id,
                    // and the outside-RTH flag the bracket selector.
                    pendingDialog = new OrderMessageDialog(
                            parameterList.toStringArray(),
                            details.getIncludes(),
                            details.getPrompts(),
                            details.getSymbol(),
                            showYana,
                            details.getContractId(),
                            details.isOutsideRth(),
                            details.getExcludes());
                    setAsCurrentState();
                    // Armed after becoming current, so that step itself never sees this dialog as
                    // sticky.
                    pendingShow = true;
                    postCheckStates();
                }
            };
            // The whole rebuild runs as a task on the worker subsystem, not on the caller's
            // thread.
            WorkerSubsystem.getInstance().post(task);
        }

        @Override
        protected void onStart() {
            // The show request is consumed here, so the state is no longer sticky once started.
            pendingShow = false;
            super.onStart();
        }

        @Override
        protected Dialog createDialog() {
            // Without an attached host no dialog is created, and the pending one is kept for a
            // later call.
            if (getHost() == null) return null;

            // wasShowing is passed as saveState, and showError resets it to false for each new
            // error.
            return pendingDialog.showDialog(DialogHostActivity.this, getHost(), submitCallback, wasShowing());
        }
    }

    /**
     * Id under which the error dialog state is managed and its dialog is built.
     */
    private static final int ERROR_DIALOG_READ_ONLY = 13;

    protected DialogHostActivity(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    public Dialog createConfirmDialog() {
        return warningHelper.getDialog();
    }

    public Dialog createErrorDialog() {
        return errorHelper.getDialog();
    }

    public OrderSubmitCallback getPriceEditor() {
        return submitCallback;
    }

    protected abstract void setRequestState(Long contractId, boolean executionRequest);

    protected abstract void refresh();

    /**
     * Managed state for warnings. It keeps the warning texts by key, plus the two request ids
     * needed to ask for more warnings once all are answered.
     */
    private class WarningDialogHelper extends ManagedDialogState {
        private Long requestFirstId;
        private Long requestSecondId;
        private Hashtable warnings = new Hashtable();
        private boolean pendingShow;

        @Override
        public int getDialogId() {
            return 16;
        }

        @Override
        protected boolean isSticky() {
            return pendingShow;
        }

        /**
         * Replaces all stored warnings and both ids on the worker thread and makes this the
         * current state. Unlike requestOrShowWarnings, it does not arm pendingShow.
         */
        private void storeWarnings(final Hashtable newWarnings, final Long firstId, final Long secondId) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    requestFirstId = firstId;
                    requestSecondId = secondId;
                    warnings.clear();
                    warnings.putAll(newWarnings);
                    setWasShowing(false);

                    setAsCurrentState();
                    postCheckStates();
                }
            };
            WorkerSubsystem.getInstance().post(task);
        }

        /**
         * Runs after each answer. With nothing left, the subclass is asked for warnings under the
         * stored ids; otherwise the state is armed as sticky and the states are checked again, so
         * the next warning is shown.
         */
        private void requestOrShowWarnings() {
            if (warnings.isEmpty()) {
                requestWarnings(requestFirstId, requestSecondId);
            } else {
                pendingShow = true;
                postCheckStates();
            }
        }

        @Override
        protected void onStart() {
            pendingShow = false;
            super.onStart();
        }
        
        @Override
        protected Dialog createDialog() {
            SuppressibleButtonDialog dlg = null;
            if (!warnings.isEmpty()) {
                // Hashtable keys come in no set order, so warnings appear in hash order, not in
                // the order they were added.
                final String key = (String) warnings.keys().nextElement();
                String warningText = (String) warnings.get(key);
                if (LogUtils.isVerbose()) LogUtils.logRecord(StringUtils.concat("  Warning[", key, "]: ", warningText));
                // With no host nothing is built and null is returned, as it also is when no
                // warnings remain.
                if (getHost() != null) {
                    dlg = new SuppressibleButtonDialog(
                            getHost(), 16, key, true, wasShowing(),
                            R.layout.message_suppressible_buttons, null);
                    dlg.setMessage(ViewUtils.formatHtml(warningText));
                    dlg.setTitle(ResourceLookup.getString(R.string.MESSAGE));
                    dlg.show(SuppressibleButtonDialog.defaultOptions, null, null, new SuppressibleButtonDialog.SelectionListener() {
                        @Override
                        public void onSelected(String selection) {
                            // Answering drops only this key and resets wasShowing, so the next
                            // warning's dialog is built with wasShowing false.
                            warnings.remove(key);
                            setWasShowing(false);
                            requestOrShowWarnings();
                        }
                    });
                }
            }
            return dlg;
        }
    }

    public void showWarnings(Hashtable w, Long firstId, Long secondId) {
        // The request goes out with preview enabled before the warnings are stored; the storing
        // itself happens later on the worker thread.
        sendRequest(firstId, secondId, true);
        warningHelper.storeWarnings(w, firstId, secondId);
    }

    protected abstract void sendRequest(Long firstId, Long secondId, boolean enablePreview);

    protected abstract void requestWarnings(Long firstId, Long secondId);

    public void showMessage(String theException) {
        messageState.setMessage(theException);
    }
    
    protected void showErrorMessage(String msg) {
        messageState.setMessageWithCallback(msg, new Runnable() {
            @Override
            public void run() {
                // When the message state's callback runs, it makes the message state the row and
                // then logs out with the message timeout reason.
                setRow(messageState);
                LogoutManager.logout(LogoutReason.messageTimeout);
            }
        });
    }

    public void showMessageWithCallback(String theException) {
        // Uses the same message state, with the inherited finishTask as its callback.
        messageState.setMessageWithCallback(theException, finishTask);
    }
    
    protected void showErrorDialog(final OrderDetails details) {
        errorHelper.showError(details);
    }

    public void clearPrice() {        
        // Clearing the price means starting the progress state on the worker. The order message
        // selection calls this before placing an order.
        progressState.startOnWorker();
    }

    public void rerunDialogCheck() {
        WorkerSubsystem.getInstance().post(new Runnable() {
            public void run() {
                // Checked on the worker thread: refresh is skipped while the progress state is
                // current, so a submission in progress is left as it is.
                if (getCurrentState() != progressState) refresh();
            }
        });
    }
}
