package atws.activity.contractdetails;

import atws.app.R;
import atws.shared.activity.liveorders.OrdersBaseTable;
import atws.shared.lang.ResourceLookup;
import app.orders.MarketOrdersLogic;
import app.orders.OrdersLogic;

import java.util.List;

public class ContractOrdersFragment extends OrdersBaseTable<MarketOrdersLogic> {
    private boolean shown;

    /**
     * Lists the orders for one conid, restricted to the given order ids and ordered by price, and
     * starts active immediately.
     */
    public ContractOrdersFragment(Long aConid, List<Integer> orderIds) {
        setModel(new MarketOrdersLogic(this, this, aConid, getFilterKey(), orderIds, OrdersLogic.TYPE_BY_PRICE, getSubscriptionKey()));
        getModel().setActive(true);
    }

    /** The key the orders feed keeps this table under. */
    protected String getSubscriptionKey() {
        return "c\u001eo";
    }

    /** The order fields requested from the feed. */
    protected long getFilterKey() {
        return 0L;
    }

    /** The orders logic feeding this table. */
    public MarketOrdersLogic getSubscription() {
        return getModel();
    }

    public boolean isShown() {
        return shown;
    }

    /** Subscribes the orders feed; the table then fills as orders arrive. */
    public void show() {
        shown = true;
        onShow();
    }

    /** Unsubscribes the orders feed. */
    public void hide() {
        shown = false;
        onHide();
    }

    /** Drops the view the table was bound to; the rows and the subscription stay. */
    public void detach() {
        setListener(null);
    }

    @Override
    public String getTitle() {
        // The title is the "no orders" string.
        return ResourceLookup.getString(R.string.NO_ORDERS);
    }
}
