/*
 * Column whose cell shows the order reference of scanner rows, whose contract is cast to
 * OrderDetail; every other row shows an empty string. The column is 25 wide with cell style 5, and
 * the cell uses the CHANGE text view.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.AppResources;
import atws.shared.util.ViewUtils;
import app.rows.Row;
import app.scanner.ScannerRow;
import app.store.OrderDetail;

public class ChangeColumn extends TableColumn {

    @Override
    public CellHolder createHolder(View parent) {
        return createCell(parent);
    }

    public ChangeColumn() {
        super(25, 5, AppResources.ViewIds.COLUMN_2, new String[]{""});
    }

    public ChangeCell createCell(View parent) {
        return new ChangeCell(parent, AppResources.ViewIds.CHANGE);
    }

    private static class ChangeCell extends AbstractTextColumn {

        public ChangeCell(View parent, int aTextViewId) {
            super(parent, aTextViewId, 25);
        }

        @Override
        protected String getText(Row e_) {
            // A scanner row whose contract is not an OrderDetail throws ClassCastException here.
            return !(e_ instanceof ScannerRow) ? "" : ((OrderDetail) ((ScannerRow) e_).getContract()).getOrderRef();
        }

        @Override
        protected int getValue(Row e_) {
            int value;
            // Unselected scanner rows derive the width hint from the order detail, its status and
            // the row's restricted flag; all other rows get 3.
            if (e_ instanceof ScannerRow && !e_.isSelected()) {
                final ScannerRow contractRow = (ScannerRow) e_;
                final OrderDetail orderDetail = (OrderDetail) contractRow.getContract();
                value = ViewUtils.computeCellWidth(orderDetail, orderDetail.getStatus(), contractRow.isRestricted());
            } else {
                value = 3;
            }
            return value;
        }
    }
}
