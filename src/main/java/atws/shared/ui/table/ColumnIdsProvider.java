package atws.shared.ui.table;

/**
 * Field ids a column needs. A column names them through either method; each answers through the
 * other.
 */
public interface ColumnIdsProvider {
    default Integer[] getColumnIds() {
        return getFieldIds();
    }

    default Integer[] getFieldIds() {
        return getColumnIds();
    }
}
