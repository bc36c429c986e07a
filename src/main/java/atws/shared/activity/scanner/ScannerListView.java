/*
 * Table model behind the scanner list. It also serves as the ScannerSource for a
 * ScannerRowsPresenter that it creates over itself. It gives the presenter ScannerSettings as its
 * store and starts loading when shown. Load outcomes go to the Editor from ComponentLocator's
 * activity provider: an error replaces the editor's value, and rows added after loading discard
 * pending editor state.
 */
package atws.shared.activity.scanner;

import app.rows.RowList;
import app.rows.RowModel;
import app.scanner.ScannerSource;
import app.store.RecordStore;
import atws.shared.app2.ComponentLocator;
import atws.shared.ui.table.BoundTableAdapter;
import atws.shared.ui.table.ProxyTableModel;

public class ScannerListView extends ProxyTableModel implements ScannerSource {
    private final ScannerRowsPresenter presenter;

    public ScannerRowsPresenter getRowsPresenter() {
        return presenter;
    }

    public ScannerListView(BoundTableAdapter adapter) {
        super(adapter);
        // The presenter's constructor calls getModel and getScanSubscription on this object, and
        // neither reads a field of this class, so they work here before the constructor finishes.
        presenter = new ScannerRowsPresenter(this);
    }

    @Override
    public RecordStore getScanSubscription() {
        return ScannerSettings.getInstance();
    }

    @Override
    public void onShow() {
        Editor editor = ComponentLocator.getActivityProvider().getEditor();
        // The editor is saved only while the store's groups have not loaded yet.
        if (editor != null && ScannerSettings.getInstance().getGroups() == null) {
            editor.save();
        }
        presenter.load();
    }

    @Override
    public void showError(String s) {
        Editor editor = ComponentLocator.getActivityProvider().getEditor();
        if (editor != null) {
            editor.discard();
            editor.setValue(s);
        }
    }

    @Override
    public void notifyAdded() {
        Editor editor = ComponentLocator.getActivityProvider().getEditor();
        // Pending editor state is discarded only once the load has finished. The table is notified
        // of the new rows in every case.
        if (editor != null && presenter.isLoaded()) {
            editor.discard();
        }
        super.notifyAdded();
    }

    /** The scanner rows held. */
    public RowList getScanModel() {
        return getRows();
    }

    @Override
    public RowModel getModel() {
        return this;
    }
}
