/*
 * Changes the price of an existing order. modify subscribes an OrderStatusTracker for the order
 * id. When the tracker starts, the tracked order's current fields are copied into ContractDetails
 * with only the price replaced and placed through TradingControl. Tracker errors, data and stop
 * events go to the host's price editor. The value field is a separate price slot that starts at
 * -1.
 */
package atws.shared.activity.booktrader;

import app.order.ContractDetails;
import app.order.MarketDataListener;
import app.order.OrderRulesCache;
import app.order.OrderRulesResponse;
import app.order.OrderStatusTracker;
import pricing.Price;
import pricing.PriceRule;
import pricing.TradingControl;

import java.util.Hashtable;

public class OrderModifier {
    private double value = -1;
    private PriceEditorHost owner;
    private final OrderRulesResponse order;

    public OrderModifier(PriceEditorHost owner, String conidExchange) {
        this.owner = owner;
        // Null if the rules were not cached, and modify then sends nothing.
        this.order = OrderRulesCache.getCached(conidExchange);
    }

    public OrderRulesResponse getOrder() {
        return order;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public void modify(Long orderId, final double price) {
        // Nothing is sent unless rules were cached at construction and the host accepts the price.
        if (order != null && owner.isValidPrice(price)) {
            final OrderStatusTracker tracker = new OrderStatusTracker(orderId);
            // The host's price is cleared before the tracker subscribes.
            owner.clearPrice();

            tracker.subscribeWith(new MarketDataListener() {

                @Override
                public void onError(String error) {
                    owner.getPriceEditor().onError(error);
                }

                @Override
                public void onStart() {
                    sendModify(tracker, price);
                }

                @Override
                public void onStop() {
                    owner.getPriceEditor().onFinished();
                }


                @Override
                public void onData(Hashtable rec, Long orderId, Long lastActivity) {
                    owner.getPriceEditor().onData(rec, orderId, lastActivity);
                }
            }, false, 30000L);
        }

    }

    /**
     * Here the parameter named order is the tracker, while this.order is the cached rules that
     * supply the precision rule for the stop price.
     */
    protected void sendModify(OrderStatusTracker order, double price) {
        PriceRule rule = this.order.getPrecisionRules();
        ContractDetails details = new ContractDetails(order.getAccount(), order.getConidEx(), order.getSide(),
                order.getEffectiveSize(), order.getDisplaySize(), order.getType(), price, parsePrice( order.getStop(), rule), order.getOffsetAmount(),
                order.getOffsetPercent(), order.getTrailingAmount(), order.getTif(), order.getStartTime(), order.getEndTime(), order.getOrderId(),
                order.getOutsideRth(), order.getOptionAcct(), order.getLocalOrderId(), order.getParentOrderId(), Boolean.FALSE,
                order.getLmtPriceOffset(), order.getTrailingAmountUnit(), null, order.getUsePriceManagementAlgo());

        // The rebuilt order is marked tradable before it is placed, with the host's price editor
        // as the placement callback.
        details.setTradable(Boolean.TRUE);

        TradingControl.getInstance().placeOrder(details, owner.getPriceEditor());
    }

    /**
     * A stop that the rule cannot parse yields null, so no stop price is sent.
     */
    private Double parsePrice(String stop, PriceRule rule) {
        Price price = rule.parse(stop);
        return price == null ? null : price.getBoxedValue();
    }
}
