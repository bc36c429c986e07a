/*
 * Pairs a viewport's row indexes with Order snapshots of the portfolio positions at those indexes,
 * aligned by viewport position. The merging constructor joins two index arrays and then resolves
 * each index to a snapshot.
 */
package app.portfolio;

import app.market.Order;

import java.util.List;

public class ColumnSet {
    private final int[] indexes;
    private final Order[] columns;

    public int size() {
        return this.indexes == null ? 0 : this.indexes.length;
    }

    public int indexAt(int viewportIndex) {
        return this.indexes[viewportIndex];
    }

    public Order columnAt(int viewportIndex) {
        return this.columns[viewportIndex];
    }

    public int[] getIndexes() {
        return this.indexes;
    }

    ColumnSet(int[] indexes, Order[] columns) {
        this.indexes = indexes;
        this.columns = columns;
    }

    /**
     * Example: indexes1 {0,2} and indexes2 {5} give {0,2,5}. When only one array is non-null, that
     * array is used as is. When both are null, the set is empty.
     */
    ColumnSet(int[] indexes1, int[] indexes2, Portfolio portfolio) {
        if (indexes1 == null && indexes2 == null) {
            this.indexes = new int[0];
        } else if (indexes1 == null) {
            this.indexes = indexes2;
        } else if (indexes2 == null) {
            this.indexes = indexes1;
        } else {
            this.indexes = new int[(indexes1.length + indexes2.length)];
            for (int i = 0; i < indexes1.length; i++) {
                this.indexes[i] = indexes1[i];
            }
            for (int i = 0; i < indexes2.length; i++) {
                this.indexes[indexes1.length + i] = indexes2[i];
            }
        }
        this.columns = resolveColumns(portfolio, this.indexes);
    }

    /**
     * Each index must be a valid position in portfolio.getPositions(), or get throws. A new
     * snapshot Order is built per index at construction time.
     */
    private Order[] resolveColumns(Portfolio portfolio, int[] indexes) {
        List<PartitionNode> positions = portfolio.getPositions();
        Order[] result = new Order[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            result[i] = positions.get(indexes[i]).snapshot();
        }
        return result;
    }
}
