package timeseries;

import app.LogUtils;

import chart.ChartType;
import chart.TimeSeriesKey;

import java.util.List;

import messages.Message2;
import messages.core.FixTags;

/**
 * Chart data request message.
 */
public class ChartRequest extends Message2 {

  public ChartRequest() {
    super("w");
  }

  public static ChartRequest createReset() {
    ChartRequest result = new ChartRequest();
    result.assignId();
    return result;
  }

  public static ChartRequest createRequest(TimeSeriesKey key, RowType whatToShow, int currentBarCount) {
    return createRequest(key, whatToShow, currentBarCount, null);
  }

  /**
   * Create the chart request to subscribe and start receiving updates for the selected data source
   *
   * @param key the currently selected data source
   * @param whatToShow the type of data to show
   * @param currentBarCount the number of bars, ignored unless positive
   * @param pan the pan start time, required when the key pans
   * @return the request assembled
   */
  public static ChartRequest createRequest(TimeSeriesKey key, RowType whatToShow, int currentBarCount, String pan) {
    ChartRequest result = new ChartRequest();
    result.assignId();
    result.add(FixTags.timeSeriesSourceWidget.withValue(whatToShow.getValue()));
    result.add(FixTags.conidex.withValue(key.getSource().getFullName()));
    if (key.getName() != null) {
      result.add(FixTags.timePeriod.withValue(key.getName()));
    }
    if (key.getBarSize() != null) {
      result.add(FixTags.howToShow.withValue(key.getBarSize()));
    } else if (key.getAdjustment() == ChartType.LINE) {
      result.add(FixTags.howToShow.withValue("l"));
    }

    boolean itPan = key.getPan().isSet();
    if (itPan) {
      if (!LogUtils.isEmptyText(pan)) {
        // Direction and start time are sent only together; a pan without a start time is logged
        // and sent as a plain request.
        result.add(FixTags.direction.withValue(key.getPan().getValue()));
        result.add(FixTags.chartPanStartTime.withValue(pan));
      } else {
        LogUtils.logFailure("Attempt to pan without date value! key:" + key);
      }
    }
    result.add(FixTags.dataFormat.withValue(key.getRawSymbol()));
    if (key.getSign() != null) {
      result.add(FixTags.outsideRth.withValue(key.getSign()));
    }
    // Zero or negative counts, such as the -1 used by subscribe, leave the bar count to the
    // server.
    if (currentBarCount > 0) {
      result.add(FixTags.viewportHeight.withValue(currentBarCount));
    }
    List<String> modifiers = key.getModifiers();
    if (modifiers != null) {
      int size = modifiers.size();
      for (int i = 0; i < size; i++) {
        String item = modifiers.get(i);
        result.add(FixTags.studyId.withValue(item));
      }
    }
    return result;
  }

  /**
   * Builds "#symbol%c/" (or "%b" for events), then "%pane/" per pane, "%t", then "#a" and "/study"
   * per study.
   */
  public static String buildKey(String symbol, boolean forEvent, String[] panes,
      String[] myStudies) {
    StringBuilder key = new StringBuilder();
    key.append("#").append(symbol).append(forEvent ? "%b" : "%c").append("/");
    if (panes != null) {
      for (int i = 0; i < panes.length; i++) {
        key.append("%").append(panes[i]).append("/");
      }
    }
    key.append("%t");

    key.append("#").append("a");
    if (myStudies != null) {
      for (int i = 0; i < myStudies.length; i++) {
        key.append("/").append(myStudies[i]);
      }
    }
    return key.toString();
  }
}
