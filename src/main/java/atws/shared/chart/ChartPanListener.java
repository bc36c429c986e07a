package atws.shared.chart;

/**
 * Receives what the chart view cannot handle by itself on a touch: a drag to the start of the
 * loaded data (more history is needed) and a touch that failed with a message.
 */
public interface ChartPanListener {

    /** The user panned past the oldest loaded bar: earlier data should be loaded. */
    void requestPanBack();

    /** A touch could not be applied; the text says why. */
    void onTouchError(String error);
}
