/*
 * Stripes alternate rows by position and binds no row content.
 */
package atws.shared.ui.table;

import android.graphics.drawable.Drawable;
import android.view.View;

import app.rows.Row;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;

class RowViewHolder extends CellHolder {

    private final View rowView;
    private final Drawable zebraDrawable;

    RowViewHolder(View convertView) {
        super(convertView);
        rowView = convertView;
        zebraDrawable = ResourceLookup.getDrawable(AppResources.DrawableRes.selector_zebra_gray);
    }

    @Override
    public void bindRow(Row rowData) {
        // no specific actions
    }

    @Override
    public void bindRowAt(int idx, Row rowData) {
        // Even positions (0, 2, 4…) get the gray zebra selector and odd ones no background.
        // updateCell is not called from here.
        rowView.setBackgroundDrawable(idx % 2 == 0 ? zebraDrawable : null);
    }
}
