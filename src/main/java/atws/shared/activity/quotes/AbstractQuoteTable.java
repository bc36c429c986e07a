/*
 * Base table adapter for one quote page. setQuotes rebuilds the rows from the page's quotes, keeps
 * the visibility of matching old rows, gives each new row the stored row listener, appends one
 * shared placeholder row and sorts. Lookups find rows by contract object or contract id and skip
 * the placeholder. When RenderStats is enabled, requestUpdate and notifyRowChanged wrap the base
 * calls in timers and a counter held in static fields that every table shares. Subclasses supply
 * updateRows.
 */
package atws.shared.activity.quotes;

import app.LogUtils;
import app.quote.QuotePersistentItem;
import atws.activity.base.DialogFragmentHost;
import atws.shared.AppResources.ViewIds;
import atws.shared.ui.component.RenderStats;
import atws.shared.ui.table.ActivityHost;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.Predicate;
import com.connection.util.DebugLog;
import contract.ComboContract;
import pricing.MarketRecord;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractQuoteTable extends BaseFixedColumnTableRowAdapter<QuotesTableRow> implements QuotePageHost {

    /** Render statistics (see RenderStats), cleared by resetStats(). */
    public static DebugLog notifyChangeTimer = new DebugLog();
    /**
     * Times only the base notifyRowChanged calls; notifyChangeTimer times requestUpdate.
     */
    public static DebugLog notifyChangeUiTimer = new DebugLog();
    /**
     * Counts changes to rows missing from getSortedRows; it is static, so all tables add to one
     * total until resetStats.
     */
    public static int invisibleRowUpdateCount;

    protected final QuotePage quotePage;
    private final RowListener rowListener;
    /**
     * Once markNeedsUpdate sets it, every later requestUpdate also calls the row listener's
     * onUpdateRequested; no method in this class sets it back to false.
     */
    protected boolean needsUpdate;
    /**
     * A single instance created in the constructor; each setQuotes clears the rows before
     * appending it, so the list holds it once.
     */
    private final PlaceholderRow placeholderRow;

    public AbstractQuoteTable(DialogFragmentHost fragHost, QuotePage page, RowListener listener,
                              int rowLayout, int headerLayout, int columnLayout, ColumnLayout layout) {
        super(new ActivityHost.FragmentActivityHost(fragHost), rowLayout, headerLayout, columnLayout, layout);
        placeholderRow = new PlaceholderRow();
        quotePage = page;
        rowListener = listener;
    }

    @Override
    public QuotePage getQuotePage() {
        return quotePage;
    }

    public void markNeedsUpdate() {
        needsUpdate = true;
    }

    public boolean isNeedsUpdate() {
        return needsUpdate;
    }

    @Override
    protected int getCellContainerId() {
        return ViewIds.row_scrollable;
    }

    /** Counts, for the render statistics, updates of rows that are not shown. */
    @Override
    public void notifyRowChanged(QuotesTableRow row) {
        if (RenderStats.enabled) {
            // This linear search over the sorted rows runs on every change, but only while
            // statistics are enabled.
            if (getSortedRows().indexOf(row) < 0) {
                invisibleRowUpdateCount++;
            }
            notifyChangeUiTimer.start();
        }
        super.notifyRowChanged(row);
        if (RenderStats.enabled) {
            notifyChangeUiTimer.stop();
        }
    }

    public static void resetStats() {
        notifyChangeTimer.reset();
        notifyChangeUiTimer.reset();
        invisibleRowUpdateCount = 0;
    }

    @Override
    public void requestUpdate() {
        if (RenderStats.enabled) {
            notifyChangeTimer.start();
        }
        super.requestUpdate();
        if (RenderStats.enabled) {
            notifyChangeTimer.stop();
        }
        // The listener is called after the base update finishes, and only when needsUpdate is set.
        if (needsUpdate) {
            rowListener.onUpdateRequested();
        }
    }

    /**
     * Only the current rows get the new listener; the rowListener field keeps the constructor's
     * listener, which setQuotes gives to any rows it creates.
     */
    public void setRowListener(RowListener listener) {
        for (QuotesTableRow row : getRows()) {
            row.setListener(listener);
        }
    }

    /**
     * Clears every current row's listener; rows created later by setQuotes receive rowListener
     * again.
     */
    public void collapseRows() {
        for (QuotesTableRow row : getRows()) {
            row.clearListener();
        }
    }

    public QuotesTableRow findRow(MarketRecord rowInst) {
        QuotesTableRow result = null;
        for (QuotesTableRow row : getRows()) {
            // Matching uses identity (==) on the contract object and returns the first such row,
            // or null when there is none.
            if (row.getContract() == rowInst) {
                result = row;
                break;
            }
        }
        return result;
    }

    protected int countRealRows() {
        int count = 0;
        for (QuotesTableRow row : getRows()) {
            // The placeholder is left out, so three quotes plus the placeholder count as 3.
            if (!row.isPlaceholder()) {
                count++;
            }
        }
        return count;
    }

    public void setQuotes(QuotePage page) {
        final List<QuotesTableRow> rows = getRows();
        // The old rows are copied before the list is cleared because their visibility is read
        // while the new rows are built.
        List<QuotesTableRow> rowsCopy = (rows == null) ? new ArrayList<QuotesTableRow>()
                : new ArrayList<QuotesTableRow>(rows);
        rows.clear();
        for (QuotePersistentItem quote : getQuotes(page)) {
            QuotesTableRow newRow = new QuotesTableRow(quote);
            newRow.setListener(rowListener);
            // Visibility comes from the first old row whose quote matches under LogUtils.isSame; a
            // quote with no old match keeps the new row's default.
            for (QuotesTableRow r : rowsCopy) {
                if (LogUtils.isSame(quote, r.getQuote())) {
                    newRow.setVisible(r.getVisible());
                    break;
                }
            }
            rows.add(newRow);
        }
        // The placeholder is added after all the quotes and before sortRows.
        addPlaceholderRow();
        sortRows();
    }

    /**
     * Subclasses can override this to show a different list; by default it returns the page's
     * rows.
     */
    protected List<QuotePersistentItem> getQuotes(QuotePage page) {
        return page.getRows();
    }

    public int indexOfQuote(final QuotePersistentItem elem) {
        return indexOfContract(elem.getConIdEx());
    }

    public int indexOfContract(final ComboContract conId) {
        return indexOf(new Predicate<QuotesTableRow>() {
            @Override
            public boolean test(final QuotesTableRow row) {
                // The placeholder row is built with a null quote, so it must be rejected before
                // getQuote is read.
                if (row.isPlaceholder()) {
                    return false;
                }
                final QuotePersistentItem quote = row.getQuote();

                return LogUtils.isSame(conId, quote.getConIdEx());
            }
        });
    }

    /** The add-instrument placeholder keeps its place, the last row, when the rows are sorted. */
    @Override
    public boolean isFixedRow(QuotesTableRow row) {
        return row.isPlaceholder();
    }

    protected void addPlaceholderRow() {
        getRows().add(placeholderRow);
    }

    protected abstract void updateRows(boolean profiling);
}
