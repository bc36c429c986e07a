/*
 * Table adapter that binds a BookTraderRow model to booktrader_row views through a single
 * BookTraderRowHolderFactory column. It passes row-level updates to the controller's RowsObserver
 * on the UI thread. Only the most recently registered observer is kept.
 */
package atws.shared.activity.booktrader;

import android.database.DataSetObserver;

import atws.shared.AppResources;
import atws.shared.activity.alerts.AlertsListModel;
import atws.shared.ui.table.BoundTableAdapter;
import atws.shared.ui.table.ProxyTableModel;
import atws.shared.ui.table.TableColumn;

public class BookTraderAdapter extends BoundTableAdapter {

    private BookTraderController.RowsObserver observer;

    public BookTraderRow getBookTraderRow() {
        return (BookTraderRow) getModel();
    }

    public BookTraderAdapter(IntentHost host, BookTraderRow model) {
        super(host.getHostActivity(), model, AppResources.LayoutIds.booktrader_row, new TableColumn[] { new BookTraderRowHolderFactory() });
    }

    @Override
    protected ProxyTableModel createModel(BoundTableAdapter adapter) {
        return new AlertsListModel(this);
    }

    /**
     * The observer is read when the runnable runs on the UI thread, so if it is unregistered
     * before then the update is dropped.
     */
    public void notifyRowsChanged(final int[] rows) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (observer != null) {
                    observer.updateRows(rows);
                }
            }
        });
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // The cast means only a RowsObserver can be registered. Registering again replaces the
        // stored one, and unregistering any observer clears it.
        this.observer = (BookTraderController.RowsObserver) observer;
        super.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        this.observer = null;
        super.unregisterDataSetObserver(observer);
    }
}
