/*
 * Cell view that styles a row's text before the base class binds it. A Record row whose position
 * order is present is styled according to whether that order is stopped. Every other row keeps its
 * value as a plain SpannableString.
 */
package atws.shared.columns;

import app.market.Order;
import app.market.Record;
import app.rows.Row;

import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import atws.shared.util.ViewUtils;

import app.LogUtils;

public class SpannableColumn extends CompositeCellView {
    public SpannableColumn(WebAppColumn column, View aParent, int valueColumn, int aWidthPercent) {
        super(column, aParent, valueColumn, aWidthPercent);
    }

    @Override
    protected void bindCell(Row aRow, int column, TextView view, CharSequence cellValue, String layout, boolean isDailyPnl) {
        // A null cell value becomes empty text.
        SpannableString strValue = new SpannableString(LogUtils.nullToEmpty(cellValue));
        // Non-Record rows keep the plain text; a Record whose getPosition returns null also keeps
        // the plain text.
        if (aRow instanceof Record) {
            Order order = ((Record) aRow).getPosition();
            if (order != null) {
                strValue = ViewUtils.styleText(LogUtils.nullToEmpty(cellValue).toString(), order.isStopped());
            }
        }
        super.bindCell(aRow, column, view, strValue, layout, isDailyPnl);
    }
}
