package atws.shared.ui.table;

/**
 * Controls multi-row selection mode and its contents. A column with several sort fields (fill or
 * quantity, the fields of a web app column) steps through them with nextSortField, and the
 * selection names below are the same steps seen from the table's selection logic.
 * Of each pair answering through the other (saveIndex/isUnsorted, clearSort/resetSort) an
 * implementation overrides one.
 */
public interface SelectionController {
    default boolean isSelectionMode() {
        return isSelectionEnabled();
    }

    default boolean isSelectionEmpty() {
        return isUnsorted();
    }

    /**
     * Moves to the next sort field; gives 0 once back at no field, else 1.
     */
    default int toggleSelection( Boolean exitOnLastSelection ) {
        nextSortField();
        return isUnsorted() ? 0 : 1;
    }

    default void exitSelection() {
        clearSort();
    }

    default void clearSelection() {
        clearSort();
    }

    /** Moves to the next sort field, after the last one back to none. */
    void nextSortField();

    /** Colour of the header for the sort direction, 0 for none. */
    int getSortColor( Boolean sortDirection );

    default boolean hasMultipleSorting() {
        return true;
    }

    default boolean isFillSortable() {
        return hasMultipleSorting();
    }

    /** True when no sort field is chosen. */
    default boolean isUnsorted() {
        return saveIndex();
    }

    default boolean saveIndex() {
        return isUnsorted();
    }

    default void resetSort() {
        clearSort();
    }

    default void clearSort() {
        resetSort();
    }

    default boolean isSelectionEnabled() {
        return isFillSortable();
    }

    default void deselectAll() {
        clearSort();
    }

    default void resetSelection() {
        nextSortField();
    }

    default boolean isNeutralPreferred() {
        return isUnsorted();
    }

    default int getSelectionColor( Boolean sortDirection ) {
        return getSortColor( sortDirection );
    }
}
