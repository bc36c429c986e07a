package atws.shared.ui.table;

/**
 * Cell background that highlights the text part of the cell in a colour; a colour of 0 draws
 * nothing.
 */
public class HighlightDrawable extends CellBackground {

    /**
     * The text view whose text width the highlight follows.
     */
    public interface FixedTextSizeProvider extends CellBackground.FixedTextSizeProvider {
    }

    private int highlightColor;

    public HighlightDrawable(FixedTextSizeProvider provider) {
        super(provider);
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    public void setHighlightColor(int color) {
        if (color != highlightColor) {
            highlightColor = color;
            setInset(color);
            invalidateSelf();
        }
    }
}
