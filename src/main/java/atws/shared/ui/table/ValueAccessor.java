package atws.shared.ui.table;

/**
 * Read access to a caption, tooltip, summary and detail.
 */
public interface ValueAccessor {
    boolean hasValue();

    String getCaption();

    String getTooltip();

    String getSummary();
    String getDetail();

    default String getDisplayValue() {
        return getCaption();
    }

    default String getText() {
        return getCaption();
    }

    default String getSubText() {
        return getSummary();
    }

    /**
     * Sec type code of the row; null when it has none.
     */
    default String getSecType() {
        return null;
    }

    /**
     * The type that picks the row's colour: its sec type.
     */
    default String getColor() {
        return getSecType();
    }

    default boolean hasPosition() {
        return hasValue();
    }
}
