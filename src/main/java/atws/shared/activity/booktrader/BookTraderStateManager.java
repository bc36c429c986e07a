/*
 * Holds the dialog and progress states used for order handling on the book trader screen, each
 * created against the shared StatefulActivityBinder. Cancellation flows from
 * OrderConfirmTask.confirmOrders, which stores the ids, picks a title and sets the message. Its
 * Yes button calls CancelOrderHelper.cancelOrders, which strips "/P" suffixes and sends one cancel
 * request at a time. Each callback removes its id and starts the next. When the list is empty, any
 * collected failures are shown in the message dialog; otherwise the helper's state is passed to
 * activity.showState. The summary row and the account progress state are built here and exposed
 * through getters.
 */
package atws.shared.activity.booktrader;

import android.app.Activity;
import android.app.Dialog;
import atws.shared.lang.ResourceLookup;
import app.LogUtils;
import app.StringUtils;
import app.StringVector;
import app.order.OrderRequest;
import app.order.OrderRequestCallback;

import pricing.TradingControl;

import atws.shared.AppResources;
import atws.shared.activity.base.StatefulActivityBinder;

/**
 * State manager for the Book Trader mode.
 */
public class BookTraderStateManager {
    private final BookTraderContext context;
    private final BookTraderRow summaryTask;
    private final StatefulActivityBinder<?> activity;
    private final OrderConfirmTask orderTask;
    private final CancelOrderHelper cancelTask;
    private final StatefulActivityBinder.MessageDialogState ordersDialogTask;
    private final StatefulActivityBinder.MessageState ordersTask;
    private final StatefulActivityBinder.FullScreenProgressState accountTask;
    /**
     * Only stored and returned in this class.
     */
    private long lastRefreshTime = 0L;

    /**
     * Creates the account/order/summary fetchers.
     */
    public BookTraderStateManager(final StatefulActivityBinder<?> act, final BookTraderContext ctx, final String contractId, final String ad) {
        context = ctx;
        activity = act;
        orderTask = new OrderConfirmTask();
        cancelTask = new CancelOrderHelper();
        ordersDialogTask = activity.new MessageDialogState();
        ordersTask = activity.new MessageState();
        accountTask = activity.new FullScreenProgressState(true, context.getRefreshTask());
        summaryTask = new BookTraderRow(context, contractId, ad);
    }

    public void setLastRefreshTime(final long millis) {
        lastRefreshTime = millis;
    }

    public long getLastRefreshTime() {
        return lastRefreshTime;
    }

    public BookTraderRow getSummaryTask() {
        return summaryTask;
    }

    public StatefulActivityBinder.FullScreenProgressState getAccountTask() {
        return accountTask;
    }

    public StatefulActivityBinder.MessageState getOrdersTask() {
        return ordersTask;
    }

    public OrderConfirmTask getOrderTask() {
        return orderTask;
    }

    private class CancelOrderHelper extends StatefulActivityBinder.ProgressState {
        /**
         * Reused across runs and cleared at the start of each cancelOrders call.
         */
        private StringBuffer failures;
        private StringVector pendingIds;

        public CancelOrderHelper() {
            BookTraderStateManager.this.activity.super(true, BookTraderStateManager.this.context.getRefreshTask());
            failures = new StringBuffer();
        }

        protected void appendFailure(final String error) {
            // The separator is added only between entries, never before the first one.
            if (failures.length() > 0) {
                failures.append("\\n");
            }
            failures.append(error);
        }

        /**
         * Works on the caller's vector itself, rewriting suffixed ids in place, for example
         * "123/P" becomes "123". It expects at least one id, because cancelNext reads index 0.
         */
        public void cancelOrders(final StringVector ids) {
            startProgress();
            pendingIds = ids;
            failures.setLength(0);
            for (int i = 0; i < pendingIds.size(); i++) {
                final String id = pendingIds.getString(i);
                if (id.endsWith("/P")) {
                    final String adjustedId = id.substring(0, id.length() - "/P".length());
                    pendingIds.setElementAt(adjustedId, i);
                }
            }
            cancelNext();
        }

        private void cancelNext() {
            final String id = pendingIds.getString(0);
            final OrderRequestCallback callback = createCancelCallback(id);
            // Long.parseLong throws NumberFormatException for an id that is not a plain number
            // once the suffix is removed.
            final OrderRequest order = OrderRequest.create(null, new Long(Long.parseLong(id)), null);
            TradingControl.getInstance().cancelOrder(order, callback);
        }

        private OrderRequestCallback createCancelCallback(final String id) {
            return new OrderRequestCallback() {
                @Override
                public void onRequest(final OrderRequest order) {
                    // A successful callback still counts as a failure when getAccount returns a
                    // non-empty value.
                    final String failureList = order.getAccount();
                    final String msg = StringUtils.concat("Cancel Order OK: ", order.getRoute(), ", failureList=", failureList);
                    if (LogUtils.isVerbose()) {
                        LogUtils.logRecord(msg);
                    }
                    if (LogUtils.isNotEmpty((CharSequence) failureList)) {
                        appendFailure(msg);
                    }
                    onProcessed();
                }

                @Override
                public void onError(final String msg) {
                    LogUtils.logFailure("Order cancel failed: " + msg);
                    appendFailure(msg);
                    onProcessed();
                }

                private void onProcessed() {
                    // The next request is sent only from here, so cancellations run one after
                    // another, never in parallel.
                    pendingIds.remove(id);
                    if (pendingIds.isEmpty()) {
                        if (failures.length() > 0) {
                            ordersDialogTask.showMessageText(failures.toString());
                        } else {
                            activity.showState(CancelOrderHelper.this);
                        }
                    } else {
                        cancelNext();
                    }
                }
            };
        }
    }

    public class OrderConfirmTask extends StatefulActivityBinder.OkCancelDialogState {
        private StringVector orderIds;
        /** Integer.MAX_VALUE means no title. */
        private int titleRes = Integer.MAX_VALUE;

        public OrderConfirmTask() {
            // The question dialog uses YES and NO as its button texts.
            BookTraderStateManager.this.activity.super(AppResources.StringRes.YES, AppResources.StringRes.NO, Integer.MAX_VALUE);
        }

        public void confirmOrders(final String msg, final StringVector ids) {
            this.orderIds = ids;
            // Only a batch of more than one id gets the ORDERS title; a single order gets no
            // title. The dialog is not shown from here.
            setTitleRes(ids.size() > 1 ? AppResources.StringRes.ORDERS : Integer.MAX_VALUE);
            setMessage(msg);
        }

        public void setTitleRes(int titleRes) {
            this.titleRes = titleRes;
        }

        @Override
        protected Dialog createQuestionDialog(Activity context, String text, int positiveRes, int negativeRes, int neutralRes,
                Runnable cancelRunnable, Runnable okRunnable, Runnable dismissRunnable) {
            Dialog dialog = super.createQuestionDialog(context, text, positiveRes, negativeRes, neutralRes, cancelRunnable, okRunnable,
                    dismissRunnable);
            // The title is applied only after the base class has built the dialog, and is skipped
            // when that result is null.
            if (dialog != null && titleRes != Integer.MAX_VALUE) {
                dialog.setTitle(ResourceLookup.getString(titleRes));
            }
            return dialog;
        }

        /** The "No" button: nothing is cancelled. */
        @Override
        protected void onOk() {
        }

        @Override
        protected void onDismiss() {
            // Dismissing the dialog finishes the screen when an intent host is available.
            final IntentHost host = context.getIntentHost();
            if (host != null) {
                host.finishScreen();
            }
        }

        /** The "Yes" button, which the question dialog wires to the cancel callback. */
        @Override
        protected void onCancel2() {
            // Passes on the same vector stored by confirmOrders, which cancelOrders then edits in
            // place.
            cancelTask.cancelOrders(orderIds);
        }
    }
};
