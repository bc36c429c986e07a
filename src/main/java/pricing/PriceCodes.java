package pricing;

/**
 * Checks on the one-letter price code the server puts on a price, which tells where the price
 * comes from.
 */
public final class PriceCodes {
    private PriceCodes() {
    }

    /**
     * The Z code marks a frozen price, the last one known before the market closed.
     */
    public static boolean isCodeZ(String priceCode) {
        return MarketDataAvailability.isCodeZ(priceCode);
    }
}
