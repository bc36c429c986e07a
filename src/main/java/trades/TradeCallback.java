package trades;

/**
 * Receives each execution of a trades request, or the error text.
 */
public interface TradeCallback {
    void onTrade(TradeHandler.Trade trade);

    void onError(String error);
}
