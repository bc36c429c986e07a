package portfolio;

import java.util.List;

/**
 * Receives the positions of a positions request, or the error text.
 */
public interface PositionsCallback {
    void onPositions(List<PortfolioSnapshot.Row> positions);

    void onError(String error);
}
