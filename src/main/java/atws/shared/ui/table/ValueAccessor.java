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
}
