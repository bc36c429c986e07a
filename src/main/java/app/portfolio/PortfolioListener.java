/*
 * Callbacks through which portfolio changes reach a view: position, partitions, single items or
 * ranges, columns, sort index, flags and live state, plus a full refresh.
 */
package app.portfolio;

import app.market.Order;
import app.market.Position;

public interface PortfolioListener {
    void refresh();

    void setPosition(Portfolio portfolio, int position);

    void setPartition(Portfolio portfolio, Position partition);

    void setItem(Portfolio portfolio, Order order, int index);

    void setColumns(Portfolio portfolio, ColumnSet columnSet);

    void setSortIndex(Portfolio portfolio, Integer sortIndex);

    void setItems(Portfolio portfolio, Order[] orders, int index, boolean flag);

    void setFlag(String name, boolean value);

    void setLive(boolean live);

    void updatePartition(Portfolio portfolio, Position partition);

    void updateItem(Portfolio portfolio, Order order, int index);
}
