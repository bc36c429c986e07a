package atws.shared.ui.table;

/**
 * Field ids a column needs.
 */
public interface ColumnIdsProvider {
    Integer[] getColumnIds();
}
