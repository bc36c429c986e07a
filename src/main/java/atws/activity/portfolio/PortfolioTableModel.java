/*
 * Abstract portfolio table model whose refresh and showStatus forward to the attached TableView
 * listener and do nothing when none is attached; reload is left to subclasses.
 */
package atws.activity.portfolio;

import atws.shared.ui.table.ProxyTableModel;
import atws.shared.ui.table.TableView;

/**
 * Table model with some portfolio specific methods.
 */
public abstract class PortfolioTableModel extends ProxyTableModel {

    public PortfolioTableModel(TableView state) {
        super(state);
    }

    public abstract void reload();

    public void refresh() {
        TableView model = getListener();
        if (model != null) {
            model.refreshTable();
        }
    }

    public void showStatus(String text, int type) {
        TableView model = getListener();
        if (model != null) {
            model.showStatus(text, type);
        }
    }
}
