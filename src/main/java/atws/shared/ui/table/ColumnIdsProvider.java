package atws.shared.ui.table;

/**
 * Field ids a column needs. A column names them through one of the three methods; they answer
 * through each other in turn.
 */
public interface ColumnIdsProvider {
    default Integer[] getColumnIds() {
        return getFieldIds();
    }

    default Integer[] getFieldIds() {
        return getDataKeys();
    }

    default Integer[] getDataKeys() {
        return getColumnIds();
    }
}
