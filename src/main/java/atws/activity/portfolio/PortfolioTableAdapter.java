package atws.activity.portfolio;

import atws.shared.ui.table.ActivityHost;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.ProxyTableModel;
import data.table.model.ColumnModel;

public class PortfolioTableAdapter<T extends ColumnModel> extends PortfolioRowAdapter<T> {

    private PortfolioActivity2 getPortfolioActivity() {
        return (PortfolioActivity2) getHost();
    }

    PortfolioTableBase getPortfolioTable() {
        return (PortfolioTableBase) getProxyModel();
    }

    public PortfolioTableAdapter(ActivityHost activity, ProxyTableModel model, int scrollableCell, int staticCell, int rowLayout, ColumnLayout<T> columns) {
        super(activity, model, scrollableCell, staticCell, rowLayout, columns);
    }


    void setColumnsVisible(final boolean visible) {
        // Posted so the update runs after the current layout pass; skipped if the adapter was
        // detached meanwhile.
        post(new Runnable() {
            @Override
            public void run() {
                if (isAttached()) {
                    getPortfolioActivity().updateInstanceCount(visible);
                }
            }
        });
    }
}
