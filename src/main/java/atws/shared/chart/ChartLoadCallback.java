package atws.shared.chart;

/**
 * Reports the start, failure and end of a chart load.
 */
interface ChartLoadCallback {
    void onLoadStart();

    void onLoadError(String error);

    void onLoadComplete();
}
