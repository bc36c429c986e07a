package app.rows;

import contract.SecType;
import pricing.CachedRecord;

/**
 * Gives access to a row's primary and secondary contract records.
 */
public interface RowInfo {

    CachedRecord getContract();


    CachedRecord getSecondaryContract();

    /**
     * A stock's symbol is shown with its primary exchange, as one symbol can list on several
     * exchanges.
     */
    static boolean showsExchangeInSymbol(String secType) {
        return SecType.STOCK.matchesCode(secType);
    }
}
