package atws.activity.portfolio;

import atws.shared.ui.table.ActivityHost;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.ProxyTableModel;
import data.table.model.ColumnModel;

public class PortfolioTableAdapter<T extends ColumnModel> extends PortfolioRowAdapter<T> {

    private PortfolioTableActivity getPortfolioActivity() {
        return (PortfolioTableActivity) getActivity();
    }

    /** The data provider of this table: the portfolio model. */
    PortfolioTableBase getPortfolioTable() {
        return (PortfolioTableBase) applySortAndRefresh();
    }

    public PortfolioTableAdapter(ActivityHost activity, ProxyTableModel model, int scrollableCell, int staticCell, int rowLayout, ColumnLayout<T> columns) {
        super(activity, model, scrollableCell, staticCell, rowLayout, columns);
    }


    void setColumnsVisible(final boolean visible) {
        // Posted to the UI thread; skipped if the adapter was detached from its model meanwhile.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getSortKey()) {
                    getPortfolioActivity().updateInstanceCount(visible);
                }
            }
        });
    }
}
