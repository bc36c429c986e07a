package atws.shared.chart;

import android.view.MotionEvent;

import chart.TimeSeriesKey;
import contract.ComboContract;

/**
 * Callbacks from the chart engine to the view that draws it.
 */
public interface ChartListener {
    /** A painted chart, or a holder with the reason why none could be painted. */
    void onChartData(TimeSeriesKey key, ChartPaintData data);

    /** A status or error text to show instead of the chart. */
    void onChartMessage(String text, TimeSeriesKey key);

    /** False once the view that shows charts of the contract is gone. */
    boolean isAvailableFor(ComboContract combo);

    int getChartWidth();

    int getChartHeight();

    ChartColorScheme getChartMode();

    void onChartTouch(ChartTraderLine selectedLine, MotionEvent event);
}
