/*
 * Supplies a column whose cell is a placeholder view stretched to the full display width and never
 * bound to row data.
 */
package atws.shared.ui.table;

import android.view.View;

import app.rows.Row;
import atws.shared.AppResources;
import atws.shared.util.ViewUtils;

public class FakeRowColumn extends TableColumn {
    @Override
    public CellHolder createHolder(View cellView) {
        int widthPixels = ViewUtils.getDisplayMetrics(cellView.getContext()).widthPixels;

        View fakeRow = cellView.findViewById(AppResources.ViewIds.FAKE_ROW);
        if (fakeRow != null) {
            // The width comes from the display metrics rather than the parent, so the fake row
            // spans the whole screen.
            fakeRow.getLayoutParams().width = widthPixels;
        }

        return new CellHolder(fakeRow) {
            @Override
            public void bindRow(Row row) {
            }
        };
    }
}
