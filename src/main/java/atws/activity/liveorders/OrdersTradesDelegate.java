/*
 * Subscription shared by the orders and trades tabs that links their two controllers.
 * OrdersTradesFragment hands it the OrdersTradesController and the TradesFragmentSubscription as
 * each child fragment attaches. The delegate then forwards filter changes to both controllers and
 * exposes the trades side's subscription as the selected order. Its own lifecycle hooks do
 * nothing.
 */
package atws.activity.liveorders;

import android.app.Activity;

import atws.activity.trades.TradeFilterTarget;
import atws.activity.trades.TradesFragmentSubscription;
import atws.shared.activity.base.BaseSubscription;

import app.orders.Ticker;
import data.feed.trades.TradeFilter;

public class OrdersTradesDelegate extends BaseSubscription implements TradeFilterTarget<TradeFilter>
{
    OrdersTradesController getOrdersController()
    {
        return ordersController;
    }

    OrdersTradesDelegate(SubscriptionKey key)
    {
        super(key);
    }

    @Override
    protected void onActivityUnbound(Activity activity)
    {
    }

    @Override
    protected void subscribe()
    {
    }

    @Override
    protected void unsubscribe()
    {
    }

    @Override
    protected void onActivityBound(Activity activity)
    {

    }

    void setOrdersController(OrdersTradesController controller)
    {
        ordersController = controller;
    }

    void onFragmentBound(TradesFragmentSubscription fragment)
    {
        tradesController = fragment;
    }

    public void notifyTrades(Object source)
    {
        if (tradesController != null) {
            // Turns the trades controller's filter mask value into a single bit before building
            // the filter. For example, 2 becomes 1 << 2 = 4. The change is marked as coming from a
            // fragment.
            tradesController.applyFilter(TradeFilter.fromMask(1 << tradesController.getFilterMask()), source, true);
        }
    }

    public void notifyOrders(Object source)
    {
        if (ordersController != null) {
            // Passing null clears the orders filter.
            ordersController.applyFilter(null, source, true);
        }
    }

    public Ticker getSelectedOrder()
    {
        // Returns null until a trades fragment has been bound.
        return tradesController != null ? tradesController.getSubscription() : null;
    }

    private OrdersTradesController ordersController;
    private TradesFragmentSubscription tradesController;

    @Override
    public boolean applyFilter(TradeFilter filter, Object initiator, boolean originIsFragment)
    {
        boolean result = false;
        // Initiators that are BaseSubscription instances are skipped, and the result stays false.
        // Otherwise both controllers receive the filter, and the result is true if either one
        // changed. Both controllers must already be set, because neither is null-checked here.
        if (!(initiator instanceof BaseSubscription)) {
            result = tradesController.applyFilter(filter, initiator, originIsFragment);
            // the same filter object (a Ticker) is passed on to the orders controller
            result |= ordersController.applyFilter(filter, initiator, originIsFragment);
        }
        return result;
    }
}
