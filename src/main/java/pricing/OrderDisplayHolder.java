package pricing;

/**
 * Gives order screens the session controller that holds the state they display.
 */
public final class OrderDisplayHolder {
    private OrderDisplayHolder() {
    }

    public static TradingControl getInstance() {
        return TradingControl.getInstance();
    }
}
