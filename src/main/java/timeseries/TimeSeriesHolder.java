package timeseries;

/**
 * Keeper of the time series data of a session; clear drops it all, e.g. on a new login.
 */
public interface TimeSeriesHolder {
    void clear();
}
