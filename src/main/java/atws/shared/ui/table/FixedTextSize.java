package atws.shared.ui.table;

/**
 * A text view whose text size is fixed by the table rather than by its layout.
 */
public interface FixedTextSize {
    float getFixedTextSize();

    void setFixedTextSize(float textSize);

    /**
     * How a text too long for the cell is shortened.
     */
    void setEllipsisMode(int ellipsisMode);
}
