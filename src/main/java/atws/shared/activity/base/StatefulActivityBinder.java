/*
 * Keeps one current UI state per binder and reconciles it with what the bound host activity or
 * fragment shows. States become current or are cleared in tasks posted to the WorkerSubsystem
 * (startOnWorker, setMessage, setRow). Those tasks then post checkStatesTask to a main-looper
 * handler, whose getPriceLadder compares the shown boundState with currentState; on a change it
 * hides and stops the old state, then starts and shows the new one. Binding a host reconciles at
 * once, unbinding tears down the shown state, and unregisterActivity clears the current state and
 * drops the handler so later posts are ignored. openUrl routes links to an internal web view, the
 * contact flow, the screen router or an external app.
 */
package atws.shared.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import app.AsyncLogger;
import app.HtmlFormatter;
import app.LogUtils;
import app.NamedValue;
import app.i18n.AppStrings;
import atws.activity.base.ActivityNavigation;
import atws.activity.base.DialogFragmentHost;
import atws.shared.app.WorkerSubsystem;
import atws.shared.app2.ComponentLocator;
import atws.shared.dialog.DetailedErrorDialog;
import atws.shared.dialog.MessageDialog;
import atws.shared.dialog.SuppressibleButtonDialog;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.AppResources.DrawableRes;
import atws.shared.AppResources.StringRes;
import atws.shared.AppResources.ViewIds;
import atws.shared.ui.SafeProgressDialog;
import atws.shared.util.UrlUtils;
import atws.shared.util.ViewUtils;
import com.connection.util.StatusCodeWithFlag;
import pricing.ErrorReason;
import pricing.ResponseCode;
import sso.SsoAction;

public abstract class StatefulActivityBinder<T extends Activity> extends BaseSubscription<T> {

    /**
     * The state last started and shown on a host; only getPriceLadder sets it, and onDisconnected
     * clears it.
     */
    private StatefulActivityBinder<T>.BaseState boundState;
    /**
     * The state that should be shown; it is written under stateLock and is volatile, so readers
     * that skip the lock, such as getCurrentState, see the latest value.
     */
    private volatile StatefulActivityBinder<T>.BaseState currentState;
    private final Object stateLock = new Object();
    private ContactUsHandler dialogHelper;
    protected Handler handler;
    /**
     * A single shared task, posted through handler by postCheckStates.
     */
    private final Runnable checkStatesTask = new Runnable() {
        @Override
        public void run() {
            getPriceLadder();
        }
    };
    /**
     * WaitState uses this as its cancel action; it returns early when no host is bound or the host
     * is already finishing, so a second cancel does not finish it twice.
     */
    public final Runnable finishTask = new Runnable() {
        @Override
        public void run() {
            if (getHost() == null || getHost().isFinishing()) {
                return;
            }
            finishOrClose();
        }
    };

    /**
     * Static, so the message is shared by every binder until the next failed openUrl replaces it.
     */
    private static NamedValue pendingMessage;

    protected StatefulActivityBinder(Activity activity) {
        super(activity);
        initHandler();
    }

    protected StatefulActivityBinder(SubscriptionKey subsKey) {
        super(subsKey);
        initHandler();
    }

    /**
     * @return the bound host activity, null while none is bound
     */
    public T getActivity() {
        return getHost();
    }

    /**
     * @return true while a host activity is bound
     */
    public boolean isActive() {
        return getHost() != null;
    }

    /**
     * Finishes or closes the bound host, if any.
     */
    public void finish() {
        if (getHost() != null) {
            finishOrClose();
        }
    }

    /**
     * Makes the given state current; null clears whatever state is current.
     */
    public void setState(State state) {
        // Any State that is not a BaseState is handled as null.
        if (state instanceof StatefulActivityBinder.BaseState) {
            ((StatefulActivityBinder<?>.BaseState) state).startOnWorker();
        } else {
            setRow(null);
        }
    }

    /**
     * Ends the given state once its step is done (null ends whatever state is current).
     */
    public void showState(BaseState state) {
        setRow(state);
    }

    /**
     * Reconciles the shown state with the current one.
     */
    public void refreshState() {
        postCheckStates();
    }

    public static NamedValue getPendingMessage() {
        return pendingMessage;
    }

    protected BaseState getBoundState() {
        return boundState;
    }

    public BaseState getCurrentState() {
        return currentState;
    }

    public ContactUsHandler getDialogHelper() {
        // Created lazily on first use and then kept for the binder's lifetime.
        if (dialogHelper == null) {
            dialogHelper = new ContactUsHandler(this);
        }
        return dialogHelper;
    }

    /**
     * Subclass hooks called from the final bind and unbind callbacks below; empty by default.
     */
    protected void onBindActivity(T activity) {
    }

    protected void onUnbindActivity(T activity) {
    }

    protected void onBindFragment(DialogFragmentHost fragment) {
    }

    protected void onUnbindFragment(DialogFragmentHost fragment) {
    }

    public void initHandler() {
        // A Handler tied to the main looper can be built on any thread. When a worker exists the
        // field is stored by a worker task, in order with the other worker tasks; until that task
        // runs handler is null and postCheckStates does nothing.
        final Handler handler = new Handler(Looper.getMainLooper());
        if (WorkerSubsystem.getInstance() == null) {
            this.handler = handler;
        } else {
            WorkerSubsystem.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    StatefulActivityBinder.this.handler = handler;
                }
            });
        }
    }

    @Override
    public void propagateEnabled(boolean enabled) {
        // A null handler disables postCheckStates and postTask until a new one is installed.
        final Handler handler = enabled ? new Handler(Looper.getMainLooper()) : null;
        // The swap runs on the worker, in order with the tasks that change state. The
        // postCheckStates that follows uses the new handler, so enabling reconciles right away and
        // disabling posts nothing.
        WorkerSubsystem.getInstance().post(new Runnable() {
            @Override
            public void run() {
                StatefulActivityBinder.this.handler = handler;
                postCheckStates();
            }
        });
        super.propagateEnabled(enabled);
    }

    @Override
    protected final void onActivityBound(T activity) {
        // The subclass hook runs before reconciliation, so it can prepare the host before the
        // current state is started and shown on it.
        onBindActivity(activity);
        logStateChange(".bind()->", currentState, activity);
        // Reconciles directly instead of posting, so the current state appears on the newly bound
        // host at once.
        getPriceLadder();
    }

    @Override
    protected final void onActivityUnbound(T activity) {
        logStateChange(".unbind()->", boundState, activity);
        // Tearing down first leaves boundState null, so the next bind sees a difference and starts
        // and shows currentState again.
        onDisconnected();
        onUnbindActivity(activity);
    }

    @Override
    protected final void onFragmentBound(DialogFragmentHost fragment) {
        onBindFragment(fragment);
        logStateChange(".bind()->", currentState, fragment);
        getPriceLadder();
    }

    @Override
    protected final void onFragmentUnbound(DialogFragmentHost fragment) {
        logStateChange(".unbind()->", boundState, fragment);
        onDisconnected();
        onUnbindFragment(fragment);
    }

    private void onDisconnected() {
        // Order matters: hide dismisses the dialog before onStop, which in DialogState drops the
        // reference to it.
        if (boundState != null) {
            boundState.hide();
            boundState.onStop();
            boundState = null;
        }
    }

    /**
     * Reconciles the shown state with the current one: on change, or when the bound state is
     * sticky, the old one is torn down and the new one started and shown if a host is bound and
     * not finishing.
     */
    private void getPriceLadder() {
        BaseState stateCpy = null;
        // Snapshot taken under the lock, so the comparison and the start below work on one value
        // even if the worker changes currentState meanwhile.
        synchronized (stateLock) {
            stateCpy = currentState;
        }
        logStateChange(".checkStates()->", stateCpy, null);
        // Reconciles when the shown state differs from the current one, or when it is the same
        // state but sticky. E.g. after setMessage marks a shown MessageState sticky, the state is
        // hidden and stopped; onStart then resets sticky and rebuilds the dialog with the new
        // text, and show2 displays it.
        if (boundState != stateCpy || boundState != null && boundState.isSticky()) {
            logStateChange(".checkStates()=", boundState, null);
            onDisconnected();
            // A finishing host counts as none: what it showed would go with it, so the state waits
            // for the next host's bind.
            if (getHost() != null && !getHost().isFinishing()) {
                boundState = stateCpy;
                if (boundState != null) {
                    // onStart builds the state's UI (DialogState creates its dialog) and show2
                    // puts it on the host.
                    boundState.onStart();
                    boundState.show2();
                }
            } else {
                boundState = null;
                logStateChange("checkState() on unbinded activity: ", currentState, null);
            }
        }
    }

    private void logStateChange(String action, BaseState state, Object activityStaus) {
        // The log text is built only while logging records, so reconciliation does no string work
        // otherwise.
        if (LogUtils.isRecording()) {
            StringBuilder sb = new StringBuilder();
            if (activityStaus != null) {
                sb.append(activityStaus.getClass().getName()).append("(").append(activityStaus).append(")->");
            }
            sb.append(action).append(state == null ? "null" : state.getClass().getSimpleName());
            LogUtils.logMessage(sb.toString());
        }
    }

    /**
     * Any state this binder can hold as current or bound.
     */
    public abstract class State {
    }

    /**
     * A unit of UI state; startOnWorker makes it current on the worker thread, runs onFinish2, then asks
     * the handler to reconcile.
     */
    public abstract class BaseState extends State {
        /**
         * Order matters: the state is made current before onFinish2, so an ActionState that clears
         * itself there finds itself current; then a reconciliation is requested.
         */
        private Runnable startRunnable = new Runnable() {
            @Override
            public void run() {
                setAsCurrentState();
                onFinish2();
                postCheckStates();
            }
        };

        protected void onStart() {
        }

        protected void onStop() {
        }

        /**
         * A sticky state is rebuilt by every reconciliation even when it has not changed.
         */
        protected boolean isSticky() {
            return false;
        }

        /**
         * Clears only while this state is still current, so a late clear from an older state
         * cannot remove a newer one; the return value says whether it cleared.
         */
        public boolean clearState() {
            synchronized (stateLock) {
                if (currentState == this) {
                    LogUtils.logMessage("StatefullSubscription: clearing state - " + getClass().getSimpleName());
                    currentState = null;
                    return true;
                } else {
                    return false;
                }
            }
        }

        /**
         * Replaces any current state without stopping it; the replaced state is hidden and stopped
         * later, when getPriceLadder reconciles.
         */
        protected void setAsCurrentState() {
            synchronized (stateLock) {
                currentState = this;
            }
            LogUtils.logMessage("StatefullSubscription: setting current state - " + getClass().getSimpleName());
        }

        protected abstract void onFinish2();

        public abstract void show2();

        public abstract void hide();

        /**
         * Makes this state the current one; see startOnWorker.
         */
        public void start() {
            startOnWorker();
        }

        public void startOnWorker() {
            WorkerSubsystem service = WorkerSubsystem.getInstance();
            // With no worker the state never becomes current; the failure goes to the app log if
            // AsyncLogger exists, otherwise to android Log.
            if (service != null) {
                service.post(startRunnable);
            } else {
                AsyncLogger logger = AsyncLogger.getInstance();
                String errorMsg = String.format("AbstractState.startAction(%s) failed since AWorker has been already destroyed", getClass().getName());
                if (logger != null) {
                    LogUtils.logFailure(errorMsg);
                } else {
                    Log.e("aTws", errorMsg);
                }
            }
        }
    }

    public void postCheckStates() {
        // A null handler (not yet installed, disabled or unregistered) makes this a silent no-op;
        // the same holds for postTask.
        if (handler != null) {
            handler.post(checkStatesTask);
        }
    }

    public void postTask(Runnable task) {
        if (handler != null) {
            handler.post(task);
        }
    }

    /**
     * Runs on the worker and clears the current state when expectedState is null or is still the
     * current state, so ending an older state does nothing once another has replaced it. The
     * reconciliation is posted whether or not anything was cleared.
     */
    public void setRow(final BaseState expectedState) {
        Runnable finishTask = new Runnable() {
            @Override
            public void run() {
                synchronized (stateLock) {
                    // clearState takes stateLock again, which a Java monitor allows for the thread
                    // already holding it.
                    if (currentState != null && (expectedState == null || expectedState == currentState)) {
                        currentState.clearState();
                    }
                }
                postCheckStates();
            }
        };
        WorkerSubsystem.getInstance().post(finishTask);
    }

    @Override
    protected void unregisterActivity(T activity) {
        // Reconciles once more before the host goes away, then on the worker clears the current
        // state and drops the handler, so no later reconciliation reaches this binder.
        getPriceLadder();
        WorkerSubsystem.getInstance().post(new Runnable() {
            @Override
            public void run() {
                synchronized (stateLock) {
                    if (currentState != null) {
                        currentState.clearState();
                    }
                }
                handler = null;
            }
        });
        super.unregisterActivity(activity);
    }

    protected void finishOrClose() {
        // The navigation setting chooses finish or close; close requires the host to implement
        // ClosableActivity, since the cast otherwise throws ClassCastException.
        if (ActivityNavigation.isFinishOnClose()) {
            getHost().finish();
        } else {
            ((ClosableActivity) getHost()).close();
        }
    }

    public abstract class ActionState extends BaseState {

        private final boolean clearOnFinish;

        /**
         * With clearOnFinish true, the state clears itself right after run2 inside the worker
         * task, so when reconciliation runs it is usually no longer current.
         */
        protected ActionState(boolean clearOnFinish) {
            super();
            this.clearOnFinish = clearOnFinish;
        }

        @Override
        protected void onFinish2() {
            // run2 runs on the worker, inside startRunnable, after the state has been made
            // current.
            run2();
            if (clearOnFinish) {
                clearState();
            }
        }

        protected abstract void run2();

        @Override
        public void hide() {
        }

        @Override
        public void show2() {
        }
    }

    /**
     * Runs execute when shown on a host and then clears itself. If show2 finds no host, it marks
     * itself deferred, which makes it sticky, so the next reconciliation with a host rebuilds it
     * and tries again.
     */
    public abstract class ActivityActionState extends ActionState {
        private boolean deferred;

        public ActivityActionState() {
            // false keeps the state current until show2 has run execute on a host; finishState
            // then clears it.
            super(false);
        }

        @Override
        protected boolean isSticky() {
            return deferred;
        }

        @Override
        protected void run2() {
        }

        @Override
        public void show2() {
            if (getHost() != null) {
                deferred = false;
                execute();
                // setRow(this) clears the state only if it is still current; the reconciliation
                // that follows hides and stops it.
                finishState();
            } else {
                deferred = true;
            }
        }

        protected void finishState() {
            setRow(this);
        }

        protected abstract void execute();
    }

    public class FinishActivityState extends ActivityActionState {

        @Override
        protected void execute() {
            finishOrClose();
        }
    }

    /**
     * The dialog follows reconciliation: onStart creates it, show2 shows it, hide dismisses it and
     * onStop drops it. createDialog may return null (for example with no host), and then show and
     * hide do nothing.
     */
    public abstract class DialogState extends BaseState {
        private Dialog dialog;

        public Dialog getDialog() {
            return dialog;
        }

        public boolean isDialogShowing() {
            return dialog != null && dialog.isShowing();
        }

        @Override
        protected void onFinish2() {
        }

        @Override
        public void show2() {
            if (dialog != null) {
                dialog.show();
            }
        }

        @Override
        public void hide() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        @Override
        protected void onStart() {
            dialog = createDialog();
        }

        @Override
        protected void onStop() {
            // Because the reference is dropped after hide, the next onStart always builds a fresh
            // dialog for the current host.
            dialog = null;
        }

        protected abstract Dialog createDialog();
    }

    public abstract class ManagedDialogState extends DialogState {
        private boolean wasShowing;

        protected boolean wasShowing() {
            return wasShowing;
        }

        protected void setWasShowing(boolean wasShowing) {
            this.wasShowing = wasShowing;
        }

        @Override
        public void show2() {
            // Only a SuppressibleButtonDialog is shown here, through showIfAllowed; a null dialog
            // or one of any other type is not shown.
            if (getDialog() instanceof SuppressibleButtonDialog) {
                ((SuppressibleButtonDialog) getDialog()).showIfAllowed();
            }
        }

        @Override
        public void hide() {
            // The dismissal comes first; the cast below assumes the dialog is a
            // SuppressibleButtonDialog or null.
            super.hide();
            // removes the managed dialog from its owner activity so it gets recreated next time
            SuppressibleButtonDialog dialog = (SuppressibleButtonDialog) getDialog();
            if (dialog != null) {
                Activity context = dialog.getOwnerActivity();
                if (context != null) {
                    context.removeDialog(getDialogId());
                }
            }
        }

        @Override
        protected void onStop() {
            SuppressibleButtonDialog dialog = (SuppressibleButtonDialog) getDialog();
            // Records the suppress checkbox before super.onStop drops the dialog; this is skipped
            // while the state is sticky.
            if (dialog != null && !isSticky()) {
                wasShowing = dialog.isSuppressChecked();
            }
            super.onStop();
        }

        protected abstract int getDialogId();
    }

    /**
     * An indeterminate wait dialog whose cancel runs cancelAction, if one is set. startProgress
     * and showProgress both make it current; finish and reset, like hideProgress, clear it only
     * while it is still current.
     */
    public class ProgressState extends DialogState {
        private Runnable cancelAction;
        private final boolean cancellable;
        /**
         * cancelAction is read when the cancel fires, so a later setCancelAction, as in
         * CancellableWaitState, takes effect without rebuilding the dialog.
         */
        private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancelAction != null) {
                    cancelAction.run();
                }
            }
        };

        public ProgressState(boolean cancellable, Runnable cancelAction) {
            super();
            this.cancellable = cancellable;
            this.cancelAction = cancelAction;
        }

        protected void setCancelAction(Runnable cancelAction) {
            this.cancelAction = cancelAction;
        }

        public void startProgress() {
            start();
        }

        public void showProgress() {
            start();
        }

        /**
         * Clears this progress if it is still the current state.
         */
        public void hideProgress() {
            setRow(this);
        }

        public void finish() {
            setRow(this);
        }

        public void reset() {
            setRow(this);
        }

        /**
         * @return true while this progress is the current state
         */
        public boolean isShowing() {
            return getCurrentState() == this;
        }

        public ProgressState(boolean cancellable) {
            this(cancellable, null);
        }

        @Override
        protected Dialog createDialog() {
            ProgressDialog result = null;
            // With no host no dialog is built, and DialogState then shows nothing.
            if (getHost() != null) {
                result = new SafeProgressDialog(getHost());
                result.setMessage(ResourceLookup.getString(StringRes.WAIT));
                result.setCancelable(cancellable);
                result.setOnCancelListener(cancelListener);
                result.setIndeterminate(true);
            }
            return result;
        }
    }

    public final class FullScreenProgressState extends ProgressState {
        public FullScreenProgressState(boolean cancellable, Runnable cancelAction) {
            super(cancellable, cancelAction);
        }

        @Override
        protected Dialog createDialog() {
            final Dialog result = super.createDialog();
            if (result != null) {
                // These flags let touches and focus pass to the window beneath, so the progress
                // covers the screen without blocking input to it.
                result.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            }
            return result;
        }
    }

    public class CancellableWaitState extends ProgressState {
        private boolean completed;

        public boolean isCompleted() {
            return completed;
        }

        /**
         * completed becomes true only through this cancel action, which also clears the state if
         * it is current; onFinish2 resets completed to false on each start.
         */
        public CancellableWaitState() {
            super(true);
            setCancelAction(new Runnable() {
                @Override
                public void run() {
                    completed = true;
                    setRow(CancellableWaitState.this);
                }
            });
        }

        @Override
        protected void onFinish2() {
            completed = false;
        }
    }

    public class WaitState extends ProgressState {
        public WaitState() {
            // Cancelling this wait finishes or closes the host through finishTask.
            super(true, finishTask);
        }
    }

    /**
     * Progress shown while one asynchronous step runs: started when the step begins and passed to
     * setRow when it ends.
     */
    public class StateAction extends WaitState {
    }

    /**
     * Finishes (or closes) the host once started.
     */
    public class FinishAction extends FinishActivityState {
    }

    /**
     * Every way to show text ends in setMessage, which in a single worker task stores the text and
     * the dismiss action, marks the state sticky and makes it current. Being sticky, the dialog is
     * rebuilt even if this state is already shown, and onStart resets sticky, so a message is
     * rebuilt once.
     */
    public class MessageState extends DialogState {
        private String message;
        private boolean sticky;
        private Runnable onCancel;
        /**
         * Default dismiss action: clears this state if it is still current.
         */
        private Runnable activateRunnable = new Runnable() {
            @Override
            public void run() {
                setRow(MessageState.this);
            }
        };

        @Override
        protected boolean isSticky() {
            return sticky;
        }

        protected String getMessage() {
            return message;
        }

        protected Runnable getOnCancel() {
            return onCancel;
        }

        @Override
        protected void onStart() {
            sticky = false;
            super.onStart();
        }

        public void postMessage(final String text) {
            setMessage(text, activateRunnable);
        }

        /**
         * Shows the text; dismissing it clears this state.
         */
        public void setMessage(String text) {
            postMessage(text);
        }

        public void show(String text) {
            postMessage(text);
        }

        /**
         * Shows the text; dismissing it runs onDismiss.
         */
        public void show(String text, Runnable onDismiss) {
            setMessage(text, onDismiss);
        }

        public void showWithAction(String text, Runnable onDismiss) {
            setMessage(text, onDismiss);
        }

        public void setMessageWithCallback(String text, Runnable onDismiss) {
            setMessage(text, onDismiss);
        }

        public void showError(String text) {
            postMessage(text);
        }

        public void showError(String text, Runnable onDismiss) {
            setMessage(text, onDismiss);
        }

        public void showMessage(String text, Runnable onDismiss) {
            setMessage(text, onDismiss);
        }

        /**
         * Text, callback and sticky are written together in one worker task, before the
         * reconciliation that reads them is posted.
         */
        public void setMessage(final String text, final Runnable _onCancel) {
            Runnable updateTask = new Runnable() {
                @Override
                public void run() {
                    message = text;
                    onCancel = _onCancel;
                    sticky = true;
                    setAsCurrentState();
                    postCheckStates();
                }
            };
            WorkerSubsystem.getInstance().post(updateTask);
        }

        @Override
        protected Dialog createDialog() {
            Dialog result = null;
            // No dialog is built without a host or for an empty message; the text is converted to
            // HTML first.
            if (getHost() != null && LogUtils.isNotEmpty((CharSequence) message)) {
                result = createMessageDialog(getHost(), HtmlFormatter.toHtml(message), onCancel);
                // A cancel, for instance back, runs the same action that was passed to
                // createMessageDialog.
                result.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onCancel.run();
                    }
                });
            }
            return result;
        }

        protected Dialog createMessageDialog(Activity context, String msg, Runnable onOK) {
            return ViewUtils.newMessageDialog(context, msg, onOK);
        }
    }

    /**
     * showWarning shows a detailed error dialog with a warning icon. Its dismiss action comes from
     * showMessageThen, so the state is cleared first; the host is then finished or closed if one
     * is still bound.
     */
    public class WarningDialogState extends MessageDialogState {
        private final int resId;
        private String label;
        private final boolean callbackEnabled;

        public WarningDialogState(int resId) {
            this(resId, true);
        }

        public WarningDialogState(int resId, boolean callbackEnabled) {
            super();
            this.resId = resId;
            this.callbackEnabled = callbackEnabled;
        }

        public void showWarning(String message, String label) {
            // The label is kept for createDialog, which pairs it with the message in a NamedValue.
            this.label = label;
            showMessageThen(message, new Runnable() {
                @Override
                public void run() {
                    if (getHost() != null) {
                        StatefulActivityBinder.this.finishOrClose();
                    }
                }
            });
        }

        @Override
        protected Dialog createDialog() {
            DetailedErrorDialog result = null;
            if (getHost() != null) {
                NamedValue value = new NamedValue(getMessage(), label);
                Runnable onCancel = null;
                // callbackEnabled adds a second action that only clears this state; when false,
                // null is passed in its place.
                if (callbackEnabled) {
                    onCancel = new Runnable() {
                        @Override
                        public void run() {
                            setRow(WarningDialogState.this);

                        }
                    };
                }
                result = ViewUtils.newDetailedErrorDialog(getHost(), resId, ResourceLookup.getDrawable(DrawableRes.warning), value,
                        getOnCancel(), onCancel);
            }
            return result;
        }
    }

    public class MessageDialogState extends MessageState {

        public void showMessage(String message) {
            // noOpTask stands in for then, so showMessageThen never receives a null follow-up.
            showMessageThen(message, noOpTask);
        }

        public void showMessageText(String message) {
            showMessage(message);
        }

        /**
         * then runs in the same callback right after setRow, which only queues the clear on the
         * worker, so then cannot rely on the state being gone yet.
         */
        public void showMessageThen(String message, final Runnable then) {
            setMessage(message, new Runnable() {
                @Override
                public void run() {
                    setRow(MessageDialogState.this);
                    then.run();
                }
            });
        }
    }

    /**
     * A shared empty action, one for all binders.
     */
    final private static Runnable noOpTask = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * setLink stores the status, possibly rewritten by addMiscUrlLink. createMessageDialog uses it
     * to choose an icon dialog for rejections and to replace the label text with the status
     * message as clickable HTML.
     */
    public class LinkDialogState extends MessageDialogState {
        private StatusCodeWithFlag status;

        public void setLink(StatusCodeWithFlag status) {
            this.status = addMiscUrlLink(status);
        }

        private boolean isPaperTabs() {
            return ResponseCode.isRejection(status);
        }

        @Override
        protected Dialog createMessageDialog(Activity context, String message, Runnable onOK) {
            Dialog result;
            if (isPaperTabs()) {
                result = ViewUtils.newIconMessageDialog(context, message, onOK, DrawableRes.paper_tabs_mobile);
            } else {
                result = super.createMessageDialog(context, message, onOK);
            }
            // A local copy, so the check and the use below see the same status.
            StatusCodeWithFlag status = this.status;
            if (status != null && LogUtils.isNotEmpty((CharSequence) status.getDescription())) {
                // Assumes either branch builds a MessageDialog whose content view holds a TextView
                // with ViewIds.label.
                MessageDialog dialog = (MessageDialog) result;
                TextView textView = (TextView) dialog.getContentView2().findViewById(ViewIds.label);
                // Auto-link detection is turned off and LinkMovementMethod installed, so only the
                // anchors in the HTML act as clickable links.
                textView.setAutoLinkMask(0);
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                textView.setText(ViewUtils.fromHtml(status.getMessage()));
            }
            return result;
        }

        private StatusCodeWithFlag addMiscUrlLink(StatusCodeWithFlag status) {
            if (status == null) {
                return null;
            }
            int code = status.getCode();
            // For these two codes, when a misc URL is stored, the status is replaced by an
            // ErrorReason whose message is the translated text wrapped around an anchor to that
            // URL, with newlines turned into <br/>. Other codes, or an empty URL, pass through
            // unchanged.
            if (code == ErrorReason.errorCode300.getCode() || code == ResponseCode.CODE_1.getCode()) {
                String miscUrl = SharedPersistentStorage.getInstance().getMiscUrlsData();
                if (LogUtils.isNotEmpty((CharSequence) miscUrl)) {
                    String messageFormatted = AppStrings.translateFormatted(AppStrings.INVALID_USR_OR_PWD_RESET_PWD, "<a href=\"" + miscUrl + "\">", "</a>").replaceAll("\n",
                            "<br/>");
                    status = new ErrorReason(code, "<html>" + messageFormatted + "</html>", status.getFlag(), miscUrl);
                }
            }
            return status;
        }
    }

    /**
     * A question dialog with positive, negative and neutral button resources. Each of the three
     * runnables first queues clearing this state, then calls its hook: cancelRunnable calls
     * onCancel2, okRunnable calls onOk and dismissRunnable calls onDismiss.
     */
    public abstract class OkCancelDialogState extends MessageState {

        protected void onDismiss() {
        }

        private final int positiveRes;
        private final int negativeRes;
        private int neutralRes;

        protected void setNeutralRes(int neutralRes) {
            this.neutralRes = neutralRes;
        }

        public OkCancelDialogState() {
            this(StringRes.OK, StringRes.CANCEL, Integer.MAX_VALUE);
        }

        public OkCancelDialogState(int positiveRes, int negativeRes, int neutralRes) {
            super();
            this.positiveRes = positiveRes;
            this.negativeRes = negativeRes;
            this.neutralRes = neutralRes;
        }

        private Runnable cancelRunnable = new Runnable() {
            @Override
            public void run() {
                setRow(OkCancelDialogState.this);
                onCancel2();
            }
        };

        private Runnable okRunnable = new Runnable() {
            @Override
            public void run() {
                setRow(OkCancelDialogState.this);
                onOk();
            }
        };

        private Runnable dismissRunnable = new Runnable() {
            @Override
            public void run() {
                setRow(OkCancelDialogState.this);
                onDismiss();
            }
        };

        @Override
        protected Dialog createDialog() {
            // The text is whatever the MessageState setters last stored; no dialog is built
            // without a host.
            return getHost() != null ? createQuestionDialog(getHost(), getMessage(), positiveRes, negativeRes, neutralRes, cancelRunnable, okRunnable,
                    dismissRunnable) : null;
        }

        protected Dialog createQuestionDialog(Activity context, String text, int positiveRes, int negativeRes, int neutralRes, Runnable cancelRunnable,
                Runnable okRunnable, Runnable dismissrunnable) {
            return ViewUtils.newQuestionDialog(context, text, positiveRes, negativeRes, neutralRes, cancelRunnable, okRunnable, dismissrunnable);
        }

        protected abstract void onCancel2();

        protected abstract void onOk();
    }

    /**
     * Shows a toast once on a host and then clears itself through finishState.
     */
    public class ToastState extends ActivityActionState {

        private int duration;
        private String message;

        public ToastState(int stringResId, int toastLength) {
            super();
            // The text is resolved once, at construction.
            this.message = ResourceLookup.getString(stringResId);
            this.duration = toastLength;
        }

        public ToastState() {
            super();
            this.message = "";
            // A duration of 0 equals Toast.LENGTH_SHORT.
            this.duration = 0;
        }

        @Override
        protected void execute() {
            Toast toast = createToast();
            toast.show();
        }

        protected Toast createToast() {
            return Toast.makeText(getHost(), message, duration);
        }

        /**
         * Updates the text and length, then makes the state current again, so each call shows a
         * new toast.
         */
        public void setMessage(String message, int duration) {
            this.message = message;
            this.duration = duration;
            startOnWorker();
        }
    }

    /**
     * With internal set, http and file links open in the in-app web view. Help links start the
     * contact flow, trading-settings links go through the screen router, and any other link goes
     * to an external app if one can handle it. A failure, including an exception, stores
     * pendingMessage and asks the host to show its dialog; an empty url or an unbound host is only
     * logged.
     */
    public void openUrl(String url, boolean internal, SsoAction callback) {
        boolean status = true;
        if (LogUtils.isNotEmpty((CharSequence) url)) {
            final T activity = getHost();
            if (activity != null) {
                try {
                    Uri uri = Uri.parse(url);
                    final String scheme = uri.getScheme();
                    // internal affects only http and file schemes; any other scheme falls through
                    // to the checks below.
                    if (internal && (UrlUtils.isHttpLink(scheme) || UrlUtils.isFileLink(scheme))) {
                        openInternalWebView(activity, url, callback, true);
                    } else if (UrlUtils.isAutoHelpLink(url)) {
                        getDialogHelper().onContactRequested(null);
                    } else if (UrlUtils.isTradingSettingsLink(scheme)) {
                        openUri(activity, uri);
                    } else {
                        // we should open external link
                        // 1. Check if any third party app can handle external link
                        // 2. Display message to user if no app can handle it
                        Intent intent = ViewUtils.createViewIntent(url);
                        if (ViewUtils.canHandle(intent)) {
                            activity.startActivity(intent);
                        } else {
                            status = false;
                            LogUtils.logFailure(String.format("Failed to open URL %s since no appropriate application found.", url));
                        }
                    }
                } catch (Exception e) {
                    LogUtils.logError("Failed to open URL:" + url, e);
                    status = false;
                }
                if (!status) {
                    final String localizedMessage = ResourceLookup.getString(StringRes.URL_OPEN_FAILED);
                    // Static, so getPendingMessage returns the message from whichever binder
                    // failed last.
                    pendingMessage = new NamedValue(localizedMessage, url);
                    activity.showDialog(76);
                }
            } else {
                LogUtils.logValue("Failed to open url '" + url + "' due unbinded activity", true);
            }
        } else {
            LogUtils.logFailure("Attempt to open empty link in browser!");
        }
    }

    private void openUri(T activity, Uri uri) {
        final String reqIdStr = uri.getQueryParameter("reqId");
        int reqId = 0;
        if (LogUtils.isNotEmpty((CharSequence) reqIdStr)) {
            try {
                reqId = Integer.parseInt(reqIdStr);
            } catch (NumberFormatException e) {
                LogUtils.logError(e.getMessage(), e);
            }
        }
        // A positive reqId from the query selects startActivityForResult with that request code,
        // e.g. ?reqId=5 gives code 5. A missing, unparsable (logged) or non-positive value starts
        // the activity without a result.
        if (reqId > 0) {
            activity.startActivityForResult(ComponentLocator.getScreenRouter().buildIntentForUri(activity, uri), reqId);
        } else {
            activity.startActivity(ComponentLocator.getScreenRouter().buildIntentForUri(activity, uri));
        }
    }

    public void resetDialogHelper() {
        // Shows the contact dialog through the helper, creating the helper first if needed.
        getDialogHelper().showContactDialog();
    }

    void openInternalWebView(Context context, String url, SsoAction callback, boolean allowOpenExternalBrowser) {
        // The extras ask the web view to show the url in-app, in a transparent window, and say
        // whether it may move on to an external browser; the callback is attached only when one is
        // given.
        Intent intent = new Intent(context, ComponentLocator.getScreenRouter().getWebViewClass());
        intent.putExtra("atws.activity.links.webviewUrl", url);
        intent.putExtra("showInternal", true);
        intent.putExtra("atws.activity.allow.navigation.to.external.browser", allowOpenExternalBrowser);
        intent.putExtra("atws.activity.transparent", true);
        if (callback != null) {
            intent.putExtra("atws.activity.links.webview.callback", callback);
        }
        context.startActivity(intent);
    }
}
