/*
 * A table column whose cells show each row's key, the section title, in the row_text view. Every
 * row is cast to CdSectionEditorRow, so this column fits only tables of those rows.
 */
package atws.activity.contractdetails2;

import android.view.View;

import atws.app.R;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TextCell;

import app.rows.Row;

public class CdSectionRowFactory extends TableColumn {
    @Override
    public CellHolder createHolder(View v) {
        return new TextCell(v, R.id.row_text) {
            @Override
            protected String getText(Row row) {
                CdSectionEditorRow r = (CdSectionEditorRow) row;
                return r.getKey();
            }
        };
    }
}
