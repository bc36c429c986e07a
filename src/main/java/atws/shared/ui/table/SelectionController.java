package atws.shared.ui.table;

/**
 * Controls multi-row selection mode and its contents.
 */
public interface SelectionController {
    boolean isSelectionMode();
    boolean isSelectionEmpty();
    int toggleSelection( Boolean exitOnLastSelection );
    void exitSelection();
    void clearSelection();
}
