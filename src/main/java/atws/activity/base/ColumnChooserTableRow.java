/*
 * Row in a column chooser that wraps one table column, with the check state standing for the
 * column's visibility. A row built from a column alone is always visible and ignores check
 * changes. The two-argument constructor makes visibility editable. The delete-check and checkable
 * interfaces both read the same two flags.
 */
package atws.activity.base;

import app.rows.BaseRow;

import atws.shared.activity.scanner.api.ScannerListItem;
import atws.shared.ui.table.CheckBoxColumn;
import atws.shared.ui.table.TableColumn;

public class ColumnChooserTableRow extends BaseRow implements ScannerListItem, CheckBoxColumn.CheckableRow
{

    protected TableColumn table;

    private boolean visibilityEditable;
    private boolean visible;

    public TableColumn getTable()
    {
        return table;
    }

    @Override
    public boolean isDeleteChecked()
    {
        return visible;
    }

    @Override
    public boolean isChecked()
    {
        return visible;
    }

    @Override
    public boolean isDeleteAllowed()
    {
        return visibilityEditable;
    }

    @Override
    public boolean isCheckable()
    {
        return visibilityEditable;
    }

    @Override
    public void setDeleteChecked( boolean checkState )
    {
        if( visibilityEditable )
        {
            visible = checkState;
        }
    }

    @Override
    public String getName()
    {
        // A null column gives the name "*" and an empty title.
        return table == null ? "*" : table.getKey();
    }

    public String getKey()
    {
        return getName();
    }

    public ColumnChooserTableRow( TableColumn column, boolean isVisible )
    {
        this( column );
        visibilityEditable = true;
        visible = isVisible;
    }

    public ColumnChooserTableRow( TableColumn column )
    {
        table = column;
        visibilityEditable = false;
        visible = true;
    }

    public String getTitle()
    {
        return table == null ? "" : table.getDisplayText();
    }

    @Override
    public String toString()
    {
        return "ColumnChooserTableRow[" + getTitle() + "]";
    }
}
