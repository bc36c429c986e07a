package atws.shared.ui.table;

import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import app.rows.Row;
import atws.shared.util.ViewUtils;

/**
 * Text cell of a portfolio value column: the text, its paint and the width the cell wants. The
 * width hooks answer in turn (resolveWidth, cellWidth, contentWidth, measureWidth), so a column
 * overrides the one it needs.
 */
public abstract class ColumnViewHolder extends AbstractTextColumn {

    public ColumnViewHolder(View view, int textViewId, int width) {
        super(view, textViewId, width);
    }

    protected TextView textView() {
        return getTextView();
    }

    protected Paint textPaint() {
        return getTextView().getPaint();
    }

    protected String rowText(Row row) {
        return getCellText(row);
    }

    /**
     * Width the text of the row takes in the cell's paint.
     */
    protected int measureWidth(Row row) {
        return ViewUtils.measureText(getCellText(row), textPaint());
    }

    protected int contentWidth(Row row) {
        return measureWidth(row);
    }

    /**
     * Width of the cell for the row; the preferred width when the content does not ask for more.
     */
    protected int cellWidth(Row row, int preferredWidth) {
        return usesContentWidth() ? Math.max(preferredWidth, contentWidth(row)) : preferredWidth;
    }

    protected int resolveWidth(Row row, int preferredWidth) {
        return cellWidth(row, preferredWidth);
    }

    /**
     * Whether the cell grows to its text; by default it keeps the column's width.
     */
    protected boolean usesContentWidth() {
        return !usesDefaultWidth();
    }

    protected boolean usesDefaultWidth() {
        return !isAutoSized();
    }

    protected boolean isAutoSized() {
        return false;
    }

    /**
     * Whether a text too long for the cell ends with an ellipsis rather than a smaller font.
     */
    protected boolean isEllipsized() {
        return false;
    }
}
