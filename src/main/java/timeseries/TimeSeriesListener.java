package timeseries;

/**
 * A subscriber of time series data; it gets the series and the status texts of its key.
 */
public interface TimeSeriesListener extends ChartListener {
}
