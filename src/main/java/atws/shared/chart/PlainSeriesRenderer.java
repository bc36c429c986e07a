package atws.shared.chart;

import chart.BarRenderer;
import chart.ChartSeries;

/**
 * The band under the main series: the same data drawn through an invisible layout, so only its
 * axis labels show. It shares the main renderer's axis and label indices instead of building
 * its own.
 */
class PlainSeriesRenderer extends BarChartRenderer {

    PlainSeriesRenderer(ChartSeries data, boolean showAxis, BarRenderer mainRenderer) {
        super(data, showAxis, mainRenderer);
    }
}
