package data.table.model;

import app.market.Order;
import app.rows.RowModel;

/**
 * The table model a portfolio presenter fills: it builds the rows of positions, runs work on its
 * own thread and keeps the selection.
 */
public interface PortfolioModel {

    RowModel getTable();

    RowModel getRowModel();

    void post(Runnable task);

    ColumnModel createRow(Order position);

    void clearSelection();

    /**
     * Selects the row at index when its symbol matches the search text.
     */
    void selectMatch(String searchText, int index);

    void setLive(boolean live);

    void setColumnsVisible(boolean visible);

    void subscribeModel();

    void onReset();
}
