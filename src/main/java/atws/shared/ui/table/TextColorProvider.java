package atws.shared.ui.table;

/**
 * Supplies a text colour value for price decoration.
 */
public interface TextColorProvider {
    int getTextColor();

    /**
     * Decimals a price of the row is expected to have; 0 when it has no such rule, and then no
     * extra decimals are marked.
     */
    default int getDecimals() {
        return 0;
    }

    /**
     * Price precision hint of the row; Integer.MAX_VALUE when unset.
     */
    default int getIndex() {
        return Integer.MAX_VALUE;
    }
}
