/*
 * Value cell whose text comes from a market record through getTickerText; any other kind of record
 * yields an empty string. Both colour hooks first ask measureWidth(row) and treat
 * Integer.MAX_VALUE as no answer. In that case the base colour falls back to
 * ViewUtils.getChangeColor applied to the cell text, and the state colour falls back to the
 * parent's value colouring.
 */
package atws.shared.ui.table;

import android.view.View;

import app.rows.Row;
import atws.shared.util.ViewUtils;
import pricing.CachedRecord;
import pricing.MarketRecord;

abstract class AbstractTickerTextColumn extends ValueCell {

    AbstractTickerTextColumn(View convertView, int value, int flag) {
        super(convertView, value, flag);
    }

    @Override
    protected String onFlagChanged(CachedRecord ticker) {
        return ticker instanceof MarketRecord ? getTickerText((MarketRecord) ticker) : "";
    }

    protected abstract String getTickerText(MarketRecord ticker);

    @Override
    protected int getBaseColor(Row row) {
        int measureWidth = measureWidth(row);
        if (measureWidth == Integer.MAX_VALUE) {
            measureWidth = ViewUtils.getChangeColor(getText(row), null, getDefaultColor());
        }
        return measureWidth;
    }

    @Override
    protected int getColorForValue(Row row, int textSize) {
        int measureWidth = measureWidth(row);
        if (measureWidth == Integer.MAX_VALUE) {
            measureWidth = super.getColorForValue(row, textSize);
        }
        return measureWidth;
    }
}
