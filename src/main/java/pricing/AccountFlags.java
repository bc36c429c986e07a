package pricing;

import marketdata.Bitmask;

/**
 * Account properties the server sends at login as a Base64 bitmask, one bit per property.
 */
public class AccountFlags {
    /**
     * Bit that, set in the flags of an auth reply, marks that the auth step timed out.
     */
    public static final Integer value = 0;

    private static final int ENABLED = 1;
    private static final int FA_ACCOUNT = 2;
    private static final int ALL_ACCOUNTS = 3;
    private static final int MODELS = 4;
    private static final int REBALANCE_TOOL = 5;
    private static final int PORTFOLIO_BUILDER = 6;
    private static final int PAPER = 7;
    private static final int DEMO = 8;
    private static final int ALLOWED = 9;

    private volatile Bitmask flags = Bitmask.EMPTY;

    /**
     * Takes the flags of a login reply; an empty value clears them.
     */
    public void apply(String encoded) {
        flags = encoded == null || encoded.length() == 0 ? Bitmask.EMPTY : Bitmask.fromBase64(encoded);
    }

    public void reset() {
        flags = Bitmask.EMPTY;
    }

    private boolean has(int bit) {
        return flags.testBit(bit);
    }

    public boolean isEnabled() {
        return has(ENABLED);
    }

    public boolean isFaAccount() {
        return has(FA_ACCOUNT);
    }

    public boolean isAllAccountsEnabled() {
        return has(ALL_ACCOUNTS);
    }

    public boolean hasModels() {
        return has(MODELS);
    }

    public boolean isRebalanceToolEnabled() {
        return has(REBALANCE_TOOL);
    }

    public boolean isPortfolioBuilderEnabled() {
        return has(PORTFOLIO_BUILDER);
    }

    public boolean isPaper() {
        return has(PAPER);
    }

    public boolean isDemo() {
        return has(DEMO);
    }

    public boolean isAllowed() {
        return has(ALLOWED);
    }

    @Override
    public String toString() {
        return "AccountFlags[" + Bitmask.toBase64(flags) + "]";
    }
}
