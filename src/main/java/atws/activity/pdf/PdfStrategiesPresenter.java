/*
 * Keeps the strategies screen's state outside the activity and drives its requests. subscribe
 * reads the PDF settings from the preferences and asks the request manager for a forecast only
 * when they changed. The listener then reports the strategies list and the selected strategy's
 * chart, or their errors, back through the activity and the chart state holder. Three dialog
 * states cover plain messages, the reset confirmation and a toast that counts down to a reset.
 * resubscribe ends the presenter: it clears the active flag, drops the chart subscription and
 * finishes the activity.
 */
package atws.activity.pdf;

import android.app.Activity;
import android.app.Dialog;
import android.os.CountDownTimer;
import android.widget.Toast;

import app.LogUtils;
import app.TextUtil;

import atws.app.AppRegistry;
import atws.app.R;
import atws.shared.activity.base.ActivityStateHolder;
import atws.shared.activity.base.ExpandableSubscriptionHost;
import atws.shared.activity.base.KeyedSubscriber;
import atws.shared.activity.base.StatefulActivityBinder;
import atws.shared.dialog.ConfirmDialog;
import atws.shared.persistent.AppPreferences;
import atws.shared.lang.ResourceLookup;

import app.pdf.ScannerType;

import app.session.ConnectionHolder;

import messages.MessageProxy;

public class PdfStrategiesPresenter extends ActivityStateHolder<PdfStrategiesActivity, String, ConnectionHolder> {
    /**
     * The listener is registered for these two keys: one for the strategies list and one for the
     * chart of a single strategy.
     */
    private static final String[] messageKeys = new String[]{PdfRequestListener.KEY_SYMBOL, PdfRequestListener.KEY_STRATEGY};

    private PdfStrategiesTableRow selectedStrategy;
    private boolean listReceived;
    private final StatefulActivityBinder<PdfStrategiesActivity>.MessageDialogState messageState = new StatefulActivityBinder.MessageDialogState();
    private final ConfirmBackState confirmBackState = new ConfirmBackState();
    private final ResetCountdownState resetCountdownState = new ResetCountdownState();

    private final PdfRequestListener listener = new PdfRequestListener(messageKeys) {
        @Override
        public void onSymbolLoaded(String messageKey) {
            PdfStrategiesActivity activity = PdfStrategiesPresenter.this.getActivity();
            // A new strategies list replaces the shown one: the chart of the old selection is
            // dropped and the rows are rebuilt from the list, without carrying the selection.
            if (LogUtils.isSameText(messageKey, KEY_SYMBOL)) {
                listReceived = true;
                PdfStrategiesPresenter.this.cleanup();
                if (activity != null) {
                    activity.clearStrategySelection();
                }
            } else if (LogUtils.isSameText(messageKey, KEY_STRATEGY)) {
                ((PdfStrategyChart) PdfStrategiesPresenter.this.getStateHolder()).forceRefresh();
            }
        }

        @Override
        public void onLoadError(String messageKey, String msgText, Integer originalMsgId, boolean persistent, MessageProxy db) {
            if (LogUtils.isSameText(messageKey, KEY_SYMBOL)) {
                msgText = TextUtil.normalize(msgText);
                // A failed strategies list shows a toast that counts down to a reset. The list is
                // marked as received so the loading indicator hides.
                resetCountdownState.setMessage(msgText, 11);
                listReceived = true;
            } else if (LogUtils.isSameText(messageKey, KEY_STRATEGY)) {
                // The chart state holder gets the first chance to handle a chart error; the
                // message dialog appears only when refreshForMessage returns false, and errors for
                // any other key go straight to it.
                if (!((PdfStrategyChart) PdfStrategiesPresenter.this.getStateHolder()).refreshForMessage(msgText, originalMsgId, persistent, db)) {
                    messageState.showMessage(msgText);
                }
            } else {
                messageState.showMessage(msgText);
            }
        }
    };

    /**
     * Registers with AppRegistry as soon as it is built.
     */
    public PdfStrategiesPresenter(Activity activity) {
        super(activity);
        AppRegistry.addSubscription(this);
    }

    @Override
    protected KeyedSubscriber<PdfStrategiesActivity, String, ConnectionHolder> newStateHolder() {
        // The listener casts getStateHolder() to PdfStrategyChart, so this must stay the type
        // returned here.
        return new PdfStrategyChart<>(this);
    }

    /**
     * Returns the active flag, which only resubscribe clears; the activity's allowedToShow reads
     * it.
     */
    public boolean onDisconnected() {
        return active;
    }

    public void setSelectedStrategy(PdfStrategiesTableRow selectedStrategy) {
        this.selectedStrategy = selectedStrategy;
    }

    public PdfStrategiesTableRow getSelectedStrategy() {
        return selectedStrategy;
    }

    public boolean isListReceived() {
        return listReceived;
    }

    public PdfRequestListener getListener() {
        return listener;
    }

    public ExpandableSubscriptionHost<String, ConnectionHolder> getPriceLadder() {
        return (ExpandableSubscriptionHost) getStateHolder();
    }

    public void dismissResetCountdown() {
        resetCountdownState.hide();
    }

    @Override
    public void resubscribe() {
        // Clearing the flag first makes allowedToShow false, so the finished activity is not shown
        // again.
        active = false;
        cleanup();
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Shows the list error toast repeatedly until a countdown ends, then clears the state; hide
     * cuts it short.
     */
    protected class ResetCountdownState extends StatefulActivityBinder<PdfStrategiesActivity>.ToastState {
        private Toast toast;
        private CountDownTimer countdownTimer;

        protected ResetCountdownState() {
        }

        @Override
        protected void execute() {
            super.execute();
            // getActivity() must not be null here; the activity hides its loading indicator as the
            // countdown starts.
            PdfStrategiesPresenter.this.getActivity().onResetPending();
            // The timer runs for the toast's duration minus 2, in seconds, and ticks each second;
            // a duration of 5 gives 3000 ms. Each tick re-shows the stored toast while the timer
            // is still set.
            countdownTimer = new CountDownTimer((toast.getDuration() - 2) * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // hide nulls countdownTimer, so a tick that still arrives after cancel does
                    // not show the toast again.
                    if (countdownTimer != null) {
                        toast.show();
                    }
                }

                @Override
                public void onFinish() {
                    countdownTimer = null;
                    ResetCountdownState.this.clearState();
                }
            };

            countdownTimer.start();
        }

        @Override
        protected void finishState() {
        }

        @Override
        protected Toast createToast() {
            // Keeps the toast so execute and hide can reach it.
            toast = super.createToast();
            return toast;
        }

        @Override
        public void hide() {
            super.hide();
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }
            countdownTimer = null;
            if (toast != null) {
                toast.cancel();
            }
            // clearState runs even when no timer or toast was ever created.
            clearState();
        }
    }

    @Override
    protected void subscribe() {
        // The settings are joined into a key such as "true;3;false"; a request goes out only when
        // it differs from the last one, so resuming with unchanged settings sends nothing.
        // Integer.parseInt throws NumberFormatException if the stored leg count is not a whole
        // number.
        boolean deltaNeutral = AppPreferences.instance.isPdfDeltaNeutral();
        int numberOfLegs = Integer.parseInt(AppPreferences.instance.getPdfMaxLegs());
        boolean includeStockLeg = AppPreferences.instance.isPdfIncludeStockLeg();
        LogUtils.logValue("PdfStrategiesSubscription subscribe() deltaNeutral=" + deltaNeutral + "; numberOfLegs=" + numberOfLegs + ", includeStockLeg=" + includeStockLeg, true);
        String newKey = subscriptionKey(deltaNeutral, numberOfLegs, includeStockLeg);
        if (LogUtils.isSameText(newKey, lastSubscriptionKey)) {
            LogUtils.logValue(" subscribe key was not changed - do nothing", true);
        } else {
            LogUtils.logValue(" subscribe key changed - subscribing: queryStrategies(" + newKey + ")...", true);
            lastSubscriptionKey = newKey;
            // Rows are collapsed before the request so the new list does not re-expand a row
            // chosen under the old settings.
            getActivity().collapseStrategies();
            PdfRequestManager.getInstance().requestForecast(listener, deltaNeutral, numberOfLegs, includeStockLeg, ScannerType.DEFAULT);
            super.subscribe();
            LogUtils.logValue("PdfStrategiesSubscription subscribed ", true);
        }
    }

    /**
     * Empty, so lastSubscriptionKey is kept and the next subscribe with the same settings does
     * nothing.
     */
    @Override
    protected void unsubscribe() {}


    /**
     * Yes/No confirmation for a reset: Yes calls the activity's onResetConfirmed and No does
     * nothing.
     */
    private final class ConfirmBackState extends StatefulActivityBinder<PdfStrategiesActivity>.OkCancelDialogState {
        private ConfirmBackState() {
            super(R.string.YES, R.string.NO, Integer.MAX_VALUE);
        }

        @Override
        protected void onCancel2() {}

        @Override
        protected void onOk() {
            LogUtils.logMessage("PdfStrategiesSubscription.ConfirmBackState.onOk()");
            PdfStrategiesPresenter.this.getActivity().onResetConfirmed();
        }

        public void showConfirmMessage() {
            LogUtils.logMessage("PdfStrategiesSubscription.ConfirmBackState.showConfirmMessage()");
            String message = ResourceLookup.getString(R.string.ALL_USR_ADJ_WILL_BE_LOST);
            show(message);
        }

        @Override
        protected Dialog createQuestionDialog(Activity activity, String message, int okRes, int cancelRes, int negativeRes, final Runnable onCancel, Runnable onOk, Runnable onDismiss) {
            // Builds a ConfirmDialog with id 79 and wires only the OK and cancel actions; the
            // other button and dismiss arguments are not used.
            return new ConfirmDialog(activity, 79, onOk, onCancel, message);
        }
    }

    public void showResetConfirm() {
        LogUtils.logMessage("PdfStrategiesSubscription.showConfirmResetDlg()");
        confirmBackState.showConfirmMessage();
    }

    private static String subscriptionKey(boolean deltaNeutral, int numberOfLegs, boolean includeStockLeg) {
        return deltaNeutral + ";" + numberOfLegs + ";" + includeStockLeg;
    }

    /**
     * Drops the chart subscription of the strategy shown, so the row expanded in the new list
     * subscribes its chart anew.
     */
    private void cleanup() {
        KeyedSubscriber<PdfStrategiesActivity, String, ConnectionHolder> chart = getStateHolder();
        chart.unsubscribe(chart.getKey(), true);
    }

    /**
     * Settings key of the last request; null until the first one.
     */
    private String lastSubscriptionKey;
    private boolean active = true;
}
