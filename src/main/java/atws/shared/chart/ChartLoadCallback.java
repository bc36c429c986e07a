package atws.shared.chart;

/**
 * What the chart panel does for its tab bar, message view and chart view: select a bar size or
 * period label, open the settings, reload the chart.
 */
interface ChartLoadCallback extends ChartPanListener {

    /** A bar size or period label was selected; "GEAR" stands for the settings icon. */
    void onLabelSelected(String label);

    void onSettingsRequested();

    void onRefreshRequested();
}
