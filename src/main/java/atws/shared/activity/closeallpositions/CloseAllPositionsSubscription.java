/*
 * Sends a close-all-positions order to the server and follows its replies for the bound activity.
 * setRow(order) stores the order and starts a timeout progress state whose show2 sends it.
 * ResponseHandler finishes the activity on a CL message. For an R message with subtype C it shows
 * a prompt dialog, and the chosen button is sent back as a PromptRequest. Text replies other than
 * CANCELLED open an error dialog. If the timeout's runnable runs, the activity is finished.
 */
package atws.shared.activity.closeallpositions;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import app.LogUtils;
import app.NamedValue;
import app.StringUtils;
import app.StringVector;
import callbacks.ResultCallback;
import app.handlers.AbstractFixHandler;
import app.order.builder.ComboOrder;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StatefulActivityBinder;
import atws.shared.activity.orderentry.MessageDialogBuilder;
import atws.shared.app.WorkerSubsystem;
import atws.shared.dialog.DetailedErrorDialog;
import atws.shared.dialog.SuppressibleButtonDialog;

import contract.PromptRequest;

import messages.MessageProxy;
import messages.core.FixTags;

import pricing.TradingControl;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CloseAllPositionsSubscription<T extends Activity> extends StatefulActivityBinder<T> {

    /**
     * Prompt dialog whose button choice restarts the timeout and sends the chosen button and the
     * dialog result back to the server.
     */
    private class CloseAllRequest extends MessageDialogBuilder {

        public CloseAllRequest(String[] buttons, List<String> shortMessages, List<String> longMessages, String details, boolean rememberable, boolean rememberableTop, List<String> checkboxes) {
            super(buttons, null, shortMessages, longMessages, null, details, rememberable, rememberableTop, checkboxes);
        }

        @Override
        protected SuppressibleButtonDialog.SelectionListener createSelectionListener(final SuppressibleButtonDialog dialog) {
            return new SuppressibleButtonDialog.SelectionListener() {

                @Override
                public void onSelected(final String s) {
                    // 1. Delete pending dialog state
                    setRow(pendingTask);
                    // 2. Enqueue a timer
                    timeout.start();
                    // 3. Send server response in a sequential task
                    WorkerSubsystem.getInstance().post(new Runnable() {

                        @Override
                        public void run() {
                            // Sent on the worker thread. inProgress is still set from the first
                            // send, so the restarted timeout does not send the order again.
                            TradingControl.getInstance().sendRequest(new PromptRequest(getTitle(), s, computeResult(dialog)), null);
                        }

                    });
                }
            };
        }

    }

    class ResponseHandler extends AbstractFixHandler implements ResultCallback {

        private ResponseHandler() {
        }

        @Override
        protected void handleMessage(final MessageProxy message) {
            setRow(timeout);

            WorkerSubsystem.getInstance().post(new Runnable() {

                @Override
                public void run() {
                    // The message type is read from field 35 and the subtype through FixTags; any
                    // other combination is ignored.
                    final String msgType = message.getValue(35);
                    String subType = FixTags.SUB_TYPE.get(message.getFields());
                    final Activity activity = getHost();
                    if ("CL".equals(msgType)) {

                        // Close operation is done; finish the activity.
                        inProgress.set(false);
                        postTask(new Runnable() {

                            @Override
                            public void run() {
                                if (activity != null && !activity.isFinishing()) {
                                    activity.finish();
                                }
                            }

                        });

                    } else if ("R".equals(msgType) && "C".equals(subType) && activity != null) {

                        // The prompt is kept in pendingTask so getStatusHolder can return its
                        // dialog. The dialog is built from the message's buttons, messages,
                        // details and checkboxes.
                        pendingTask = new DialogState() {

                            @Override
                            protected Dialog createDialog() {
                                return buildRequest(new PromptRequest(message)).createDialog(activity, 110, false);
                            }

                        };

                        pendingTask.start();
                    }
                }

            });
        }

        @Override
        protected void handleText(final String text) {
            setRow(timeout);

            WorkerSubsystem.getInstance().post(new Runnable() {

                @Override
                public void run() {
                    postTask(new Runnable() {

                        @Override
                        public void run() {
                            // Any text reply ends the request. Every reply except CANCELLED is
                            // shown through dialog id 113, whose message createErrorDialog reads
                            // back from the bundle.
                            inProgress.set(false);
                            Activity activity = getHost();
                            if (activity != null && !activity.isFinishing() && !LogUtils.isEqual("CANCELLED", text)) {
                                // Show error message.
                                Bundle args = new Bundle();
                                args.putString(CLOSE_ALL_ERROR_MESSAGE, text);
                                activity.showDialog(113, args);
                            }
                        }

                    });
                }

            });
        }

    }

    private static final String CLOSE_ALL_ERROR_MESSAGE = "cap_error_message";

    /**
     * Guards against sending the order twice: set by the first show2, and cleared by setRow, a CL
     * reply or a text reply.
     */
    final AtomicBoolean inProgress = new AtomicBoolean(false);

    final CloseAllPositionsSubscription<T>.ResponseHandler responseHandler = new ResponseHandler();

    private final ProgressState timeout = new ProgressState(true, new Runnable() {

        @Override
        public void run() {
            setRow(timeout);
            // Timed out: close the activity.
            final Activity activity = getHost();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }) {

        @Override
        public void show2() {
            super.show2();
            // compareAndSet sends the order once per setRow even if show2 runs again, for example
            // when the timeout is restarted after a prompt reply.
            if (inProgress.compareAndSet(false, true)) {
                TradingControl.getInstance().sendRequest(order, responseHandler);
            }
        }

    };

    /**
     * Holds the latest prompt dialog state; it is null until the first prompt arrives.
     */
    private DialogState pendingTask;

    ComboOrder order;

    public CloseAllPositionsSubscription(BaseSubscription.SubscriptionKey subscription) {
        super(subscription);
    }

    @Override
    protected void subscribe() {
    }

    @Override
    protected void unsubscribe() {
    }

    public SuppressibleButtonDialog getStatusHolder() {
        return pendingTask != null ? (SuppressibleButtonDialog) pendingTask.getDialog() : null;
    }

    /**
     * Clearing inProgress before starting the timeout lets show2 send this new order.
     */
    public void setRow(final ComboOrder order) {
        this.order = order;
        this.inProgress.set(false);
        this.timeout.start();
    }

    public Dialog createErrorDialog(final Activity activity, Bundle args) {
        // Falls back to an empty message when the bundle has no error text.
        return new DetailedErrorDialog(activity, 113, new NamedValue(args.getString(CLOSE_ALL_ERROR_MESSAGE, "")));
    }

    private CloseAllPositionsSubscription<T>.CloseAllRequest buildRequest(PromptRequest request) {
        // Buttons arrive as one semicolon-separated string; "Yes;No" becomes two buttons.
        final StringVector messages = StringUtils.splitToStrings(request.getButtons(), ";");
        return new CloseAllRequest(messages.toStringArray(), request.getShortMessages(), request.getLongMessages(), request.getDetails(), request.isRememberable(),
                request.isRememberableTop(), request.getCheckboxes());
    }

}
