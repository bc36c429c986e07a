/*
 * Keeps the live orders data feed and the order-cancel callbacks for LiveOrdersActivity while that
 * activity is rebound. The constructor builds a LiveOrdersData from the column ids returned by
 * getOrderColumnIds, sends its errors to a shared message dialog state, and registers this
 * controller with AppRegistry. The base binder's hooks cast the activity to LiveOrdersActivity:
 * binding asks for its active activity, showing binds the default adapter, and unregistering
 * detaches the data before the base class unregisters it. subscribe and unsubscribe start and stop
 * the feed through onShow and onHide.
 */
package atws.activity.liveorders;

import android.app.Activity;

import app.LogUtils;

import atws.app.AppRegistry;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StatefulActivityBinder;
import atws.shared.activity.liveorders.LiveOrdersData;
import atws.shared.persistent.AppPreferences;

import contract.ComboContract;

import app.orders.OrdersLogic;

import marketdata.ColumnIds;

import app.order.OrderRequest;
import app.order.OrderRequestCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class LiveOrdersController extends StatefulActivityBinder<Activity>
{
    /**
     * Base market data column ids requested for every order. getOrderColumnIds copies this list,
     * so the ids it adds from preferences never change it.
     */
    static private final List<Integer> orderColumnIds = new ArrayList<Integer>(Arrays.asList(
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
    ));

    /**
     * Dialog state shared by data errors and both cancel callbacks, so all of them reach the user
     * through one path.
     */
    private final MessageDialogState messages = new MessageDialogState();

    private final OrderRequestCallback cancelCallback;
    private final OrderRequestCallback cancelCallbackRefresh;
    /**
     * Reload handler that only the refreshing cancel callback starts.
     */
    private final FinishActivityState reloadHandler = new FinishActivityState();
    private LiveOrdersData liveOrders;

    @Override
    protected void unregisterActivity(Activity activity)
    {
        detachActivity((LiveOrdersActivity) activity);
    }

    protected void onActivityShown(Activity activity)
    {
        showActivity((LiveOrdersActivity) activity);
    }

    @Override
    protected void onBindActivity(Activity activity)
    {
        initActivity((LiveOrdersActivity) activity);
    }

    LiveOrdersController(ComboContract comboContract, BaseSubscription.SubscriptionKey key)
    {
        super(key);
        cancelCallback = new CancelOrderCallback();
        // Two callback variants. The plain one only reports failure text; the refreshing one also
        // starts the reload handler when the cancel reply carries no failure text.
        cancelCallbackRefresh = new CancelOrderCallback(true);
        // The anonymous subclass fixes the storage key, sends errors to the message state and ORs
        // extra bits into the base flags. OrdersTradesController repeats the same overrides.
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
     * Builds a new list on every call from the current preferences. For example, with future roll
     * on and company name off, the result is the ten base ids plus FIELD_49, eleven in all. With
     * both on, FIELD_49 comes before FIELD_17.
     */
    static List<Integer> getOrderColumnIds()
    {
        List<Integer> result = new ArrayList<Integer>(orderColumnIds);
        if (AppPreferences.INSTANCE.isFutureRoll()) {
            result.add(ColumnIds.FIELD_49);
        }

        if (AppPreferences.INSTANCE.isShowCompanyName()) {
            result.add(ColumnIds.FIELD_17);
        }

        return result;
    }

    protected void initActivity(LiveOrdersActivity activity)
    {
        activity.getActiveActivity();
    }

    protected void showActivity(LiveOrdersActivity activity)
    {
        activity.bindDefaultAdapter();
    }

    @Override
    protected void subscribe()
    {
        liveOrders.onShow();
        AppRegistry.addSubscription(this);
        LogUtils.logValue("LiveOrders subscribed", true);
    }

    @Override
    protected void unsubscribe()
    {
        liveOrders.onHide();
        LogUtils.logValue("LiveOrders unsubscribed", true);
    }

    /**
     * The data is detached before the base class drops the activity.
     */
    protected void detachActivity(LiveOrdersActivity activity)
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
                reloadHandler.startOnWorker();
            }
        }

        @Override
        public void onError(String reason)
        {
            LogUtils.logFailure("Order cancel failed: " + reason);
            messages.showMessage(reason);
        }
    }
}
