/*
 * Table model for the related positions list. It builds its data provider as a
 * RelatedPositionsTableModel and narrows the table and screen widths by the gap the section passes
 * in. After every update request and unbind, it asks the owning section to recompute its height.
 * It shows no header and puts cells in the row's scrollable container.
 */
package atws.activity.contractdetails2;

import atws.app.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.ActivityHost;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.ProxyTableModel;
import atws.shared.ui.table.TableModel;

class RelatedPositionsAdapter extends TableModel<RelatedPositionsTableRow> {
    private final RelatedPositionsSection section;
    private final int gap;

    @Override
    protected int getExtraInset() {
        return ResourceLookup.getDimensionPixels(R.dimen.general_gap);
    }

    @Override
    protected int getScrollInset() {
        return ResourceLookup.getDimensionPixels(R.dimen.general_gap);
    }

    @Override
    public boolean hasHeader() {
        return false;
    }

    @Override
    protected int getCellContainerId() {
        return R.id.row_scrollable;
    }

    @Override
    protected int getTableWidth() {
        // Example: a base width of 1000 px with a 16 px gap reports 984 px, so the fixed column
        // layout leaves room for the gap.
        return super.getTableWidth() - gap;
    }

    @Override
    protected int getScreenWidth() {
        return super.getScreenWidth() - gap;
    }

    RelatedPositionsAdapter(final ActivityHost host,
                            final RelatedPositionsSection section,
                            final ProxyTableModel dataProvider,
                            final int gap) {
        super(host, dataProvider, R.layout.related_positions_row, -1, R.layout.table_header_row, BaseLayoutManager.getRelatedPositionsLayout());
        this.section = section;
        this.gap = gap;
    }

    @Override
    protected ProxyTableModel createDataProvider(final TableModel tableAdapter) {
        return new RelatedPositionsTableModel(this);
    }

    RelatedPositionsTableModel getPositionsModel() {
        // The cast relies on the provider being the one createDataProvider builds.
        return (RelatedPositionsTableModel) applySortAndRefresh();
    }

    @Override
    public void requestUpdate() {
        super.requestUpdate();
        // The height is recomputed after the base update, so the list follows the new row count.
        refreshHeight();
    }

    @Override
    public void unbind() {
        super.unbind();
        // An unbind can change the rows shown, so the height is refreshed here as well.
        refreshHeight();
    }

    private void refreshHeight() {
        section.refreshHeight();
    }
}
