/*
 * Tick-level time series data that the base class sets up from a StudyInfo and then fills by
 * parsing the key's raw symbol, the dataPoints text and the chartAnnotations text.
 */
package timeseries;

import chart.FixDate;
import chart.TimeSeriesKey;

public class TimeSeriesTickData extends TimeSeriesData {

  public TimeSeriesTickData(StudyInfo studyInfo, TimeSeriesKey key, FixDate arrivalTime) {
    super(studyInfo, key, arrivalTime, TimeSeriesManager.UpdateType.TICK);
  }

  @Override
  public void applyMessage(StudyInfo studyInfo, FixDate arrivalTime) {
    // Base state must be initialized before the parse calls. The first two arguments are separator
    // counts of the same two texts parsed below.
    super.initialize(countSeparators(studyInfo.getNotes()), countSeparators(studyInfo.getDescription()), Long.MAX_VALUE,
            100, arrivalTime, 0L, 0.0, null, null, studyInfo.getItems());
        
    parseDataTypes(getKey().getRawSymbol());
    parseTimes(studyInfo.getNotes());
    parseSuffixes(studyInfo.getDescription());
  }

  @Override
  public String toString() {
    return "TimeSeriesTickData [ m_ticks=" + getTicks() + ", m_annotations=" + getAnnotations() + ", m_studiesData=" + getStudiesData()
        + "]";
  }
}
