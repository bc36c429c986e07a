package atws.shared.ui.table;

import android.view.View;

import app.rows.Row;

/**
 * Text cell of a value read from the row's record: onFlagChanged turns the record into the text,
 * and the state of the row colours it. A subclass may fix the colour through getFixedColor.
 */
public abstract class ValueCell extends AbstractTextCell {

    private final int colorMode;

    public ValueCell(View view, int textViewId, int cellStyle) {
        super(view, textViewId, cellStyle);
        colorMode = cellStyle;
    }

    /**
     * The style the cell was made with; it selects how the text colour is picked.
     */
    protected int getColorMode() {
        return colorMode;
    }

    /**
     * The colour the text gets when nothing else decides it.
     */
    protected int getDefaultColor() {
        return getDefaultTextColor();
    }

    /**
     * Integer.MAX_VALUE when the cell has no fixed colour and is coloured by its value.
     */
    protected int getFixedColor(Row row) {
        return Integer.MAX_VALUE;
    }

    /**
     * The row as a source of text colours (a price trend), or null.
     */
    protected TextColorProvider getCellData(Row row) {
        return toAtRow(row);
    }
}
