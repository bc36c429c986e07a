package atws.shared.ui.table;

/**
 * Supplies a count used when measuring fixed columns.
 */
public interface CountProvider {
    public int getCount();
}
