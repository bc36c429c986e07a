/*
 * Controller for the orders tab of the combined orders and trades screen. Like
 * LiveOrdersController, it owns a LiveOrdersData feed with the same storage key, flags and column
 * ids. It sends data errors and cancel results to a shared message dialog state, and it starts and
 * stops the feed in subscribe and unsubscribe. It also binds to an OrdersFragment, refreshing that
 * fragment's table on bind and resetting it on unbind. As a TradeFilterTarget it remembers the
 * selected order Ticker, which OrdersTradesFragment later reads for filtering.
 */
package atws.activity.liveorders;

import android.app.Activity;

import app.LogUtils;

import atws.activity.base.DialogFragmentHost;
import atws.activity.trades.TradeFilterTarget;
import atws.app.AppRegistry;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StatefulActivityBinder;
import atws.shared.activity.liveorders.LiveOrdersData;
import atws.shared.persistent.AppPreferences;

import contract.ComboContract;

import app.orders.OrdersLogic;
import app.orders.Ticker;

import marketdata.ColumnIds;

import app.order.OrderRequest;
import app.order.OrderRequestCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class OrdersTradesController extends StatefulActivityBinder<Activity> implements TradeFilterTarget<Ticker>
{
    private final StatefulActivityBinder.MessageDialogState messages = new StatefulActivityBinder.MessageDialogState();

    private final OrderRequestCallback cancelCallback;
    private final OrderRequestCallback cancelCallbackRefresh;
    /**
     * Reload handler that only the refreshing cancel callback starts.
     */
    private final StatefulActivityBinder.FinishActivityState reloadHandler = new StatefulActivityBinder.FinishActivityState();
    private LiveOrdersData liveOrders;

    @Override
    protected void unregisterActivity(Activity activity)
    {
        // Delegates to detachActivity, which detaches the live data before the base class
        // unregisters the activity.
        detachActivity((OrdersTradesActivity) activity);
    }

    OrdersTradesController(ComboContract comboContract, BaseSubscription.SubscriptionKey key)
    {
        super(key);
        cancelCallback = new CancelOrderCallback();
        // The plain callback only reports failure text. The refreshing one also reloads when the
        // cancel reply carries no failure text.
        cancelCallbackRefresh = new CancelOrderCallback(true);
        // The overrides match those in LiveOrdersController: a fixed storage key, errors routed to
        // the message state, and extra bits ORed into the base flags.
        liveOrders = new LiveOrdersData(comboContract, getOrderColumnIds(), OrdersLogic.TYPE_DEFAULT)
        {
            @Override
            protected String getStorageKey()
            {
                return "c\u001eo";
            }

            @Override
            public void onError(String error)
            {
                messages.showMessage(error);
            }

            @Override
            protected long getFlags()
            {
                return super.getFlags() | 0x3908L;
            }
        };

        AppRegistry.addSubscription(this);
    }

    OrderRequestCallback getCancelCallback()
    {
        return cancelCallback;
    }

    OrderRequestCallback getCancelCallbackRefresh()
    {
        return cancelCallbackRefresh;
    }

    public LiveOrdersData getLiveOrders()
    {
        return liveOrders;
    }

    /**
     * Last filter accepted by applyFilter. It is null until a filter is applied.
     */
    private Ticker selectedOrder;

    public Ticker getSelectedOrder()
    {
        return selectedOrder;
    }

    /**
     * Arrays.asList returns a fixed-size list, so getOrderColumnIds copies it into an ArrayList
     * before adding the optional ids.
     */
    static private final List<Integer> defaultColumnIds = Arrays.asList(
            ColumnIds.FIELD_14,
            ColumnIds.FIELD_15,
            ColumnIds.FIELD_16,
            ColumnIds.FIELD_19,
            ColumnIds.FIELD_48,
            ColumnIds.FIELD_51,
            ColumnIds.FIELD_4,
            ColumnIds.FIELD_6,
            ColumnIds.FIELD_18,
            ColumnIds.FIELD_46
    );

    /**
     * The order matches LiveOrdersController: FIELD_49 is added when future roll is on, then
     * FIELD_17 when company names are shown.
     */
    static List<Integer> getOrderColumnIds()
    {
        List<Integer> result = new ArrayList<Integer>(defaultColumnIds);
        if (AppPreferences.INSTANCE.isFutureRoll()) {
            result.add(ColumnIds.FIELD_49);
        }

        if (AppPreferences.INSTANCE.isShowCompanyName()) {
            result.add(ColumnIds.FIELD_17);
        }

        return result;
    }

    /**
     * Both fragment hooks cast to OrdersFragment, so this controller may be bound only to that
     * fragment type.
     */
    @Override
    protected void onBindFragment(DialogFragmentHost fragment)
    {
        ((OrdersFragment) fragment).refreshTable();
    }

    @Override
    protected void onUnbindFragment(DialogFragmentHost fragment)
    {
        ((OrdersFragment) fragment).resetTable();
    }

    @Override
    protected void subscribe()
    {
        liveOrders.onShow();
        LogUtils.logValue("LiveOrders subscribed", true);
    }

    @Override
    protected void unsubscribe()
    {
        liveOrders.onHide();
        LogUtils.logValue("LiveOrders unsubscribed", true);
    }

    /**
     * The data is detached before the base class unregisters the activity.
     */
    protected void detachActivity(OrdersTradesActivity activity)
    {
        liveOrders.detach();
        super.unregisterActivity(activity);
    }

    private final class CancelOrderCallback implements OrderRequestCallback
    {
        private final boolean refreshOnFailure;

        CancelOrderCallback()
        {
            this(false);
        }

        CancelOrderCallback(boolean aRefreshOnFailure)
        {
            refreshOnFailure = aRefreshOnFailure;
        }

        @Override
        public void onRequest(OrderRequest request)
        {
            // The value from getAccount is treated as a failure list. Non-empty text is shown to
            // the user, and in that case no reload happens.
            String failureList = request.getAccount();
            if (LogUtils.isVerbose()) {
                LogUtils.logRecord("requestCancelOrder OK: " + request.getRoute() + ", failureList=" + failureList);
            }
            if (LogUtils.isNotEmpty(failureList)) {
                messages.showMessage(failureList);
            } else if (refreshOnFailure) {
                // A reload happens only for the refreshing variant, and only when the reply
                // carried no failure text.
                reloadHandler.startOnWorker();
            }
        }

        @Override
        public void onError(String reason)
        {
            // Request errors are logged and shown; neither variant reloads here.
            LogUtils.logFailure("Order cancel failed: " + reason);
            messages.showMessage(reason);
        }
    }

    /**
     * Stores the new filter only when equalsNullSafe reports a difference, and returns whether it
     * changed. For example, applying the same Ticker twice returns true the first time and false
     * the second. The initiator and origin flag are not used.
     */
    @Override
    public boolean applyFilter(Ticker newFilter, final Object parentTradesCallback, boolean originIsFragment)
    {
        boolean result = false;
        if (!LogUtils.equalsNullSafe(selectedOrder, newFilter)) {
            result = true;
            selectedOrder = newFilter;
        }
        return result;
    }
}
