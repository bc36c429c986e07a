/*
 * Table column whose cells show each row's title. Every row is cast to ColumnChooserTableRow, so
 * any other row type fails the cast.
 */
package atws.activity.base;

import android.view.View;

import app.rows.Row;

import atws.app.R;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TextCell;

public class ColumnChooserRowFactory extends TableColumn
{

    @Override
    public CellHolder createHolder( View v )
    {
        return new TextCell( v, R.id.row_text )
        {
            @Override
            protected String textFor( Row row )
            {
                return ( (ColumnChooserTableRow) row ).getTitle();
            }
        };
    }
}
