package atws.shared.ui.table;

import app.rows.Row;

/**
 * Table view backed by an adapter over an array of rows.
 */
public interface ArrayApterTableView<RowType extends Row> extends TableView<RowType> {
}
