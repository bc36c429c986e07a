package pricing;

/**
 * Receives the quote record whose columns changed in onEvent.
 */
public interface EventListener {

    void onEvent(MarketRecord record);

}
