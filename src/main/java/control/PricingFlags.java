package control;

import messages.core.FixTags;

/**
 * Market data fields that carry pricing information beyond the quote.
 */
public final class PricingFlags {
    /**
     * The mark price, which the pricing field of the contract details shows.
     */
    public static final Integer PRICING_FIELD = FixTags.markPrice.getTag();

    private PricingFlags() {
    }
}
