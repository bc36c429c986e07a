/*
 * Wraps an account's positions in one contract, one per partition, and turns a null list into an
 * empty one, so positions() and isEmpty() never meet null.
 */
package portfolio;

import java.util.Collections;
import java.util.List;

import app.market.PositionDetails;

/**
 * The positions an account holds in one contract, one per partition.
 */
public class PortfolioPositions {
    private final List<PositionDetails> positions;

    public PortfolioPositions(List<PositionDetails> positions) {
        // A given list is stored by reference, so later changes to it show through positions().
        this.positions = positions != null ? positions : Collections.<PositionDetails>emptyList();
    }

    public List<PositionDetails> positions() {
        return positions;
    }

    public boolean isEmpty() {
        return positions.isEmpty();
    }

    /**
     * For callers holding a raw list that may be null; null and empty both give false.
     */
    public static boolean hasPositions(List<PositionDetails> positions) {
        return positions != null && !positions.isEmpty();
    }
}
