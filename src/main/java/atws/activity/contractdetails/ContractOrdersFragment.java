package atws.activity.contractdetails;

import atws.app.R;
import atws.shared.activity.liveorders.OrdersBaseTable;
import atws.shared.lang.ResourceLookup;
import app.orders.MarketOrdersLogic;
import app.orders.OrdersLogic;

import java.util.List;

public class ContractOrdersFragment extends OrdersBaseTable<MarketOrdersLogic> {
    /**
     * Lists the orders for one conid, restricted to the given order ids and ordered by price, and
     * starts active immediately.
     */
    public ContractOrdersFragment(Long aConid, List<Integer> orderIds) {
        setupAdapter(new MarketOrdersLogic(this, this, aConid, getFilterKey(), orderIds, OrdersLogic.TYPE_BY_PRICE, getConidExchange()));
        getLogic().setActive(true);
    }

    @Override
    public String getTitle() {
        // The title is the "no orders" string.
        return ResourceLookup.getString(R.string.NO_ORDERS);
    }
}
