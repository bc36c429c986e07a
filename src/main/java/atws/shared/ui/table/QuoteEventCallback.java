package atws.shared.ui.table;

import app.rows.Row;

/**
 * Called back for each quote row a quote event concerns.
 */
public interface QuoteEventCallback {
    void onQuoteEvent(Row row);
}
