/*
 * Shows one scanner's results as rows with order, last, change and error columns, expanding one
 * row at a time through the nested RowAdapter. Once data first arrives, selectFilteredRow looks
 * for the row whose caption matches the scanner model's scan code, expands it and runs the loaded
 * callback. Expanding any row writes that row's key back as the model's scan code, so the model
 * tracks the selection. The loadedCount field lets this automatic selection happen once, until
 * resetLoadedCount clears it. RowAdapter takes its subscription from the owner's scan session
 * header and redraws the whole table when rows change.
 */
package atws.activity.scanners;

import android.app.Activity;
import android.view.View;

import app.LogUtils;

import app.rows.Row;
import app.scanner.ScannerTableModel;
import app.session.ServerRecord;

import atws.app.R;
import atws.shared.activity.base.ExpandableSubscriptionHost;
import atws.shared.activity.scanner.ListPresenter;
import atws.shared.activity.scanner.ScannerActivityController;
import atws.shared.activity.scanner.ScannerTable;
import atws.shared.activity.scanner.ScannerTableScreen;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.ChangeColumn;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.ErrorColumn;
import atws.shared.ui.table.ExtendedChartRowHolder;
import atws.shared.ui.table.LastColumn;
import atws.shared.ui.table.OrderColumn;
import atws.shared.ui.table.Predicate;
import atws.shared.ui.table.TableAdapterBase;

import contract.ComboContract;

import java.util.List;

/**
 * Table view for the particular scanner.
 */
public class ScannerQuotesView extends ScannerTable {

    /**
     * Zero means no rows seen yet; it is then set to the first nonzero row count, blocking further
     * automatic selection until resetLoadedCount.
     */
    private int loadedCount = 0;
    private final ScannerActivityController owner;
    /**
     * Runs only when the row matching the scan code was found and expanded.
     */
    private Runnable loadedCallback;

    /**
     * Read from resources once, when the class loads.
     */
    public static final int lastColumnWidthPercent = ResourceLookup.getInteger(R.integer.scanners_last_column_width_percent);

    public ScannerQuotesView(Activity context, ScannerTableScreen screen, ScannerActivityController owner) {
        super(context, screen, R.layout.scanner_quote_row,
                new OrderColumn(),
                new LastColumn(lastColumnWidthPercent),
                new ChangeColumn(),
                null, null, new ErrorColumn());
        this.owner = owner;

        // The scan code is read before the adapter gets its rows.
        final String scanCode = getScanModel().getScannerModel().getScanCode();
        // Rows are set before selection so selectByKey searches the same list the adapter shows.
        getAdapter().setItems(getVisibleRows());
        if (LogUtils.isNotEmpty(scanCode)) {
            getAdapter().selectByKey(getVisibleRows(), scanCode, 0);
        }
    }

    public void setLoadedCallback(Runnable callback) {
        loadedCallback = callback;
    }

    @Override
    protected TableAdapterBase<Row,ComboContract,ServerRecord> createExpandLogic() {
        return new RowAdapter();
    }

    @SuppressWarnings("unchecked")
    private TableAdapterBase<Row,ComboContract,ServerRecord> getAdapter() {
        return (TableAdapterBase<Row,ComboContract,ServerRecord>) expandLogic;
    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
        selectFilteredRow();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        selectFilteredRow();
    }

    private void selectFilteredRow() {
        // Example: a first notification with 0 rows leaves loadedCount at 0; the next with 12 rows
        // sets it to 12 and tries the match; later notifications skip all of this.
        if (loadedCount == 0) {
            final List<Row> rows = getVisibleRows();
            final int count = rows != null ? rows.size() : 0;
            if (count > 0) {
                final String scanCode = getScanModel().getScannerModel().getScanCode();
                // Set even when the scan code is empty or nothing matches, so no retry happens
                // until resetLoadedCount.
                loadedCount = count;
                if (LogUtils.isNotEmpty(scanCode)) {
                    int pos = indexOfRow(new Predicate<Row>() {
                        @Override public boolean matches(Row row) {
                            // Each row's caption is compared with the scan code through
                            // LogUtils.equalsIgnoreEmpty.
                            return LogUtils.equalsIgnoreEmpty(row.getCaption(), scanCode);
                        }
                    });

                    // A negative position means no match: nothing is expanded and the callback is
                    // not run.
                    if (pos >= 0) {
                        // This goes through RowAdapter.expandRow, which also stores the expanded
                        // key as the scan code.
                        getAdapter().expandRow(pos, rows);
                        if (loadedCallback != null) {
                            loadedCallback.run();
                        }
                    }
                }
            }
        }
    }

    public void resetLoadedCount() {
        loadedCount = 0;
    }

    private class RowAdapter extends TableAdapterBase<Row,ComboContract,ServerRecord> {
        @Override protected CellHolder createRowCell(View view, Row row) {
            return new ExtendedChartRowHolder(view);
        }

        @Override protected ExpandableSubscriptionHost<ComboContract,ServerRecord> createSubscription() {
            // With no owner or no scan session the adapter gets a null subscription.
            final ListPresenter presenter = owner != null ? owner.getScanSession() : null;
            return presenter != null ? presenter.getHeader() : null;
        }

        /**
         * After the normal expansion, the scanner model takes the caption of the expanded row as
         * its scan code, so the model follows the selection.
         */
        @Override public boolean expandRow(int position, List<Row> items) {
            final boolean result = super.expandRow(position, items);
            final ScannerTableModel scanner = getScanModel().getScannerModel();
            if (scanner != null) {
                scanner.setScanCode(getExpandedKey());
            }
            return result;
        }

        @Override protected CellHolder createCell(View root, int columnIdx) {
            return new ExtendedChartRowHolder(root);
        }

        @Override public void onRowsChanged() {
            // Any row change redraws the whole table, not just the changed rows.
            ScannerQuotesView.this.refreshTable();
        }
    }
}
