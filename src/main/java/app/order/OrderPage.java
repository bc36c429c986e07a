package app.order;

/**
 * Order rules used by the order entry screens.
 */
public class OrderPage {

    /**
     * The rules cached for the contract (conid@exchange), else the default rules.
     */
    public static OrderRulesResponse rulesFor(String conidExchange) {
        OrderRulesResponse cached = OrderRulesCache.get(conidExchange);
        return cached != null ? cached : OrderRulesResponse.createDefault();
    }
}
