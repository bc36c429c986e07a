package atws.activity.contractdetails2;

import android.view.View;

import app.rows.Row;

import atws.app.R;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TextCell;

/**
 * Column of the section editor: each row's cell shows the title of its contract details section.
 * It only works for rows that are CdSectionEditorRow.
 */
public class BaseTableAdapter extends TableColumn {

    @Override
    public CellHolder createHolder(View v) {
        return new TextCell(v, R.id.row_text) {
            @Override
            protected String textFor(Row row) {
                return ((CdSectionEditorRow) row).getKey();
            }
        };
    }
}
