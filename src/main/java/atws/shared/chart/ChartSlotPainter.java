package atws.shared.chart;

import android.content.Context;

import app.StringVector;

/**
 * Settings adapter for chart slots.
 *
 */
public class ChartSlotPainter extends ChartSettingsAdapter {

    /**
     * Instantiates a new chart slot painter.
     *
     * @param settings the settings
     * @param context the context
     */
    public ChartSlotPainter(StringVector settings, Context context) {
        super(settings, context);
    }

    /**
     * Creates a column type for each settings entry.
     */
    @Override
    protected Item[] loadItems(StringVector settings) {
        // The result keeps the order and length of the settings, one entry per string.
        ChartTimeItems.ChartPeriodItem[] result = new ChartTimeItems.ChartPeriodItem[settings.size()];
        for (int i = 0; i < settings.size(); i++) {
            result[i] = ChartTimeItems.ChartPeriodItem.findOrCreate(settings.getString(i));
        }
        return result;
    }
}
