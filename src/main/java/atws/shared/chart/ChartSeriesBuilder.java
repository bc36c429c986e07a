/*
 * Builds the settings adapter's items by turning each bar-size string in the vector into a
 * ChartTimeItems.BarSizeItem via findOrCreate, keeping the vector's order and length.
 */
package atws.shared.chart;

import android.content.Context;

import app.StringVector;

public class ChartSeriesBuilder extends ChartSettingsAdapter {

    public ChartSeriesBuilder(StringVector items, Context ctx) {
        super(items, ctx);
    }

    @Override
    protected Item[] loadItems(StringVector items) {
        ChartTimeItems.BarSizeItem[] result = new ChartTimeItems.BarSizeItem[items.size()];
        for (int i = 0; i < items.size(); i++) {
            String value = items.getString(i);
            result[i] = ChartTimeItems.BarSizeItem.findOrCreate(value);
        }
        return result;
    }
}
