/*
 * Receives new data for one series, or for a pair of series joined by a formula.
 */
package timeseries;

import chart.TimeSeriesKey;

public interface ChartListener {
    public void onSeriesUpdate(TimeSeriesKey key, TimeSeriesData timeSeriesData);
    public void onPairUpdate(TimeSeriesKey num, TimeSeriesKey dem, String formula);
}
