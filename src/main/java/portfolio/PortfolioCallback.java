package portfolio;

import java.util.List;

/**
 * Receives the rows of each portfolio reply (all rows for a snapshot, the changed rows for an
 * update), or the error text.
 */
public interface PortfolioCallback {
    void onPortfolio(List<PortfolioSnapshot.Row> rows, boolean snapshot);

    void onError(String error);
}
