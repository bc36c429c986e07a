/*
 * Writes one string per row into a TextView found in the row layout, keeping the last row bound
 * and the text size the layout set when the cell was made.
 */
package atws.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import app.rows.Row;
import atws.shared.util.ViewUtils;

public abstract class TextCell extends CellHolder {

    private final TextView textView;
    private final float defaultTextSize;
    private Row row;

    public TextCell(View convertView, final int textViewId) {
        super(convertView);
        textView = ViewUtils.findTextView(convertView, textViewId);
        defaultTextSize = getTextView().getTextSize();
    }

    @Override
    public void bindRow(Row rowData) {
        this.row = rowData;
        textView.setText(formatText(rowData));
    }

    /**
     * Text of the row; a cell overrides this or textFor, each answers through the other.
     */
    protected String formatText(Row rowData) {
        return textFor(rowData);
    }

    protected String textFor(Row rowData) {
        return getText(rowData);
    }

    /**
     * This closes the loop formatText → textFor → getText → formatText, so a subclass must
     * override at least one of the three, or binding recurses until the stack overflows.
     */
    protected String getText(Row rowData) {
        return formatText(rowData);
    }

    /**
     * The text size the cell's layout gave.
     */
    public float getTextSize() {
        return defaultTextSize;
    }

    /**
     * Shows the row's text again.
     */
    protected void refreshText(Row rowData) {
        this.row = rowData;
        textView.setText(formatText(rowData));
    }

    public TextView getTextView() {
        return textView;
    }

    public float getDefaultTextSize() {
        return defaultTextSize;
    }

    public Row getRow() {
        return row;
    }

}
