package atws.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import app.rows.Row;
import atws.shared.util.ViewUtils;

/**
 * Holds a TextView and the last bound row. The default text size is captured once at construction,
 * so subclasses can restore it after changing the size.
 */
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
        // The row is stored before formatting, so formatText overrides can read it through
        // getRow().
        this.row = rowData;
        textView.setText(formatText(rowData));
    }

    protected abstract String formatText(Row rowData);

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
