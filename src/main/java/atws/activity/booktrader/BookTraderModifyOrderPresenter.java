/*
 * Order modification presenter that passes each PriceEditorHost call to an OrderModifier. The
 * modifier is built with this presenter and the request id. Price reads and writes, order rules
 * and order updates all go to it.
 */
package atws.activity.booktrader;

import app.order.OrderRulesResponse;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.booktrader.OrderModifier;
import atws.shared.activity.booktrader.PriceEditorHost;

public class BookTraderModifyOrderPresenter extends BookTraderBasePresenter<BookTraderModifyOrderActivity> implements PriceEditorHost {

    private final OrderModifier orderModifier;

    BookTraderModifyOrderPresenter(String reqId, BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
        orderModifier = new OrderModifier(this, reqId);
    }

    @Override
    public void onOrderUpdated(Long requestId, double value) {
        // The update is passed on to the modifier together with its request id.
        orderModifier.modify(requestId, value);
    }

    @Override
    public OrderRulesResponse getFormatter() {
        return orderModifier.getOrder();
    }

    @Override
    public void setPrice(double value) {
        orderModifier.setValue(value);
    }

    @Override
    public double getPrice() {
        return orderModifier.getValue();
    }

}
