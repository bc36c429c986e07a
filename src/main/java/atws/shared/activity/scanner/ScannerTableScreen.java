/*
 * Table model for one scanner's results. It is the ScannerHost of a ScannerTableModel that it
 * owns. Showing the table subscribes that model and hiding it unsubscribes. Incoming symbols go to
 * the ListPresenter from ComponentLocator, and refresh asks the listening ScannerTable to update
 * its labels. setScanner must be called before the model builds a scan request.
 */
package atws.shared.activity.scanner;

import app.rows.RowModel;
import app.scanner.ScannerHost;
import app.scanner.ScannerTableModel;
import app.store.LabeledBase;
import app.store.LabeledPair;
import app.store.NamedItem;
import app.store.SymbolFilter;
import atws.shared.app2.ComponentLocator;
import atws.shared.ui.table.ProxyTableModel;

public class ScannerTableScreen extends ProxyTableModel implements ScannerHost {
    private final ScannerTableModel scannerModel;
    private LabeledBase scanner;


    public ScannerTableModel getScannerModel() {
        return scannerModel;
    }

    public void setScanner(LabeledBase scanner) {
        this.scanner = scanner;
    }

    public ScannerTableScreen(ScannerTable table) {
        super(table);
        scannerModel = new ScannerTableModel(this);
    }

    @Override
    public void onShow() {
        scannerModel.subscribe();
    }

    @Override
    public void onHide() {
        // The base hide runs first, then the subscription is dropped.
        super.onHide();
        scannerModel.unsubscribe();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void showSymbols(String[] symbols) {
        ListPresenter content = ComponentLocator.getActivityProvider().getListPresenter();
        // The symbols are dropped when no list presenter is available.
        if (content != null) {
            content.setItems(symbols);
        }
    }

    @Override
    public SymbolFilter getScanRequest() {
        // Exactly one of this and getScanCode is non-null. A scanner that is not enabled is a
        // LabeledPair and gives its SymbolFilter; an enabled one is a NamedItem and gives its
        // value as the code.
        return !scanner.isEnabled() ? ((LabeledPair) scanner).getFirst() : null;
    }

    @Override
    public String getScanCode() {
        return scanner.isEnabled() ? ((NamedItem) scanner).getValue() : null;
    }

    @Override
    public RowModel getModel() {
        return this;
    }

    @Override
    public void refresh() {
        // Label updates happen only while a ScannerTable is listening.
        if (getListener() != null) {
            ((ScannerTable) getListener()).updateLabels();
        }
    }
}
