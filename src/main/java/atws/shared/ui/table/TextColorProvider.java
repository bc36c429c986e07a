package atws.shared.ui.table;

/**
 * Supplies a text colour value for price decoration.
 */
public interface TextColorProvider {
    int getTextColor();
}
