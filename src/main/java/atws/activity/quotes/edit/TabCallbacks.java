package atws.activity.quotes.edit;

import android.view.View;

import app.rows.Row;

import atws.app.R;
import atws.shared.activity.scanner.api.ScannerListItem;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TextCell;

/**
 * Column of the list editors: each row's cell shows the row's name (the tab or the item).
 * It only works for rows that are ScannerListItem.
 */
public class TabCallbacks extends TableColumn {

    @Override
    public CellHolder createHolder(View v) {
        return new TextCell(v, R.id.row_text) {
            @Override
            protected String textFor(Row row) {
                return ((ScannerListItem) row).getName();
            }
        };
    }
}
