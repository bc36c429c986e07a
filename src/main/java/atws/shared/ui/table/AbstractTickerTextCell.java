/*
 * A value cell whose text comes from a market record: onFlagChanged turns the record into text
 * through getTickerText, and both colour methods prefer a fixed colour from getFixedColor over the
 * value-based one.
 */
package atws.shared.ui.table;

import android.view.View;

import app.rows.Row;
import atws.shared.util.ViewUtils;
import pricing.CachedRecord;
import pricing.MarketRecord;

abstract class AbstractTickerTextCell extends ValueCell {

    AbstractTickerTextCell(View view, int coordinatorId, int cellStyle) {
        super(view, coordinatorId, cellStyle);
    }

    @Override
    protected String onFlagChanged(CachedRecord record) {
        String text = "";
        if (record instanceof MarketRecord) {
            text = getTickerText((MarketRecord) record);
        }
        // Non-market records and a null ticker text both show as an empty string, so the cell is
        // never given null.
        return text == null ? "" : text;

    }

    /**
     * Text of the market record; a cell overrides getTickerText or getText4, each answers through
     * the other.
     */
    protected String getTickerText(MarketRecord record) {
        return getText4(record);
    }

    protected String getText4(MarketRecord record) {
        return getTickerText(record);
    }

    @Override
    protected int getBaseColor(Row row) {
        int borderColor = getFixedColor(row);

        // Integer.MAX_VALUE from getFixedColor means no fixed colour; only then is the colour
        // derived from the row text and the colour mode.
        if (borderColor != Integer.MAX_VALUE) {
            return borderColor;
        }

        return ViewUtils.getValueColor(getRowText(row), getColorMode());
    }

    @Override
    protected int getColorForValue(Row row, int value) {
        int borderColor = getFixedColor(row);
        return borderColor != Integer.MAX_VALUE ? borderColor : super.getColorForValue(row, value);
    }
}
