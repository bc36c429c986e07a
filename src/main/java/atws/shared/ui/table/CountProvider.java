package atws.shared.ui.table;

/**
 * Supplies a count used when measuring fixed columns.
 */
public interface CountProvider {
    /**
     * Width measure spec of the last measure of the container.
     */
    int getLastWidthSpec();

    default int getCount() {
        return getLastWidthSpec();
    }
}
