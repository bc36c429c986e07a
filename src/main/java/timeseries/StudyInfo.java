/*
 * Builds an immutable record of a chart-data response from a parsed message's tagged fields.
 * fromMessage reads the full field set and builds a PriceRule when both the rule code and its
 * value are present. fromSummaryMessage reads a smaller set plus the tick number and leaves the
 * rest null. Both factories parse the normalized message text with loadStudies into study entries
 * that carry their line data, sorted by study config. Getter names do not follow the field names,
 * so each getter is described by the tag it exposes.
 */
package timeseries;

import app.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import messages.FixFieldMap;
import messages.MessageParser;
import messages.MessageProxy;
import pricing.PriceRule;

public class StudyInfo {
  private final String position;
  private final String description;
  private final Integer unit;
  private final Integer notes;
  private final String summary;
  private final String timestamp;
  private final String rank;
  private final String low;
  private final String range;
  private final String items;
  private final Long key;
  private final String source;
  private final Integer duration;
  private final Integer tradingDayTime;
  private final PriceRule priceRule;
  private final List<StudyData> studies;
  private final String keyName;
  private final String tagValue;
  private final Long lastUpdate;
  private final Integer versionNumber;

  /**
   * Tags handed to MessageParser.groupByTags in loadStudies, so the message text is split into
   * groups keyed by study id or line name.
   */
  private static final int[] orderId = new int[] { messages.core.FixTags.studyId.tag(), messages.core.FixTags.lineName.tag() };

  public static StudyInfo fromMessage(MessageProxy msg) {
    final FixFieldMap fields = msg.getFields();

    final String position = messages.core.FixTags.symbol.get(fields);
    final String description = messages.core.FixTags.text.get(fields);
    final Integer unit = messages.core.FixTags.priceFactor.get(fields);
    final Integer notes = messages.core.FixTags.volumeFactor.get(fields);
    final String timestamp = messages.core.FixTags.startTime.get(fields);
    final String rank = messages.core.FixTags.high.get(fields);
    final String low = messages.core.FixTags.low.get(fields);
    final String range = messages.core.FixTags.dataPoints.get(fields);
    final String summary = messages.core.FixTags.chartAnnotations.get(fields);
    final String items = messages.core.FixTags.timePeriod.get(fields);
    final Long key = messages.core.FixTags.barLength.get(fields);
    final String source = messages.core.FixTags.marketDataAvailability.get(fields);
    final Integer duration = messages.core.FixTags.mktDataDelay.get(fields);
    final Integer tradingDayTime = messages.core.FixTags.tradingDayTime.get(fields);
    final Integer priceDisplayRule = messages.core.FixTags.priceDisplayRule.get(fields);
    final String priceDisplayValue = messages.core.FixTags.priceDisplayValue.get(fields);
    final String keyName = messages.core.FixTags.serverId.get(fields);
    final String tagValue = messages.core.FixTags.requestId.get(fields);
    final Integer versionNumber = messages.core.FixTags.versionSecondary.get(fields);

    final PriceRule priceRule;
    // A rule is built only when both the rule code and a non-empty value are present; otherwise
    // getRange returns null.
    if (priceDisplayRule != null && LogUtils.isNotEmpty(priceDisplayValue)) {
      priceRule = PriceRule.createFromSpec(priceDisplayRule, priceDisplayValue);
    } else {
      priceRule = null;
    }

    // Study groups come from the normalized message text, not from the field map above.
    List<StudyData> studies = StudyInfo.loadStudies(msg.getNormalized());

    return new StudyInfo(position, description, unit, timestamp, rank, low, range, summary, items, key, source, duration, tradingDayTime, notes, priceRule, studies, keyName, tagValue, null, versionNumber);
  }

  public static StudyInfo fromSummaryMessage(MessageProxy msg) {
    final FixFieldMap fields = msg.getFields();

    final String description = messages.core.FixTags.text.get(fields);
    final String range = messages.core.FixTags.dataPoints.get(fields);
    final String summary = messages.core.FixTags.chartAnnotations.get(fields);
    final String source = messages.core.FixTags.marketDataAvailability.get(fields);
    final Integer duration = messages.core.FixTags.mktDataDelay.get(fields);
    final Integer tradingDayTime = messages.core.FixTags.tradingDayTime.get(fields);
    final String keyName = messages.core.FixTags.serverId.get(fields);
    final String tagValue = messages.core.FixTags.requestId.get(fields);
    // Only this factory reads the tickNum tag. It passes null for symbol, priceFactor,
    // volumeFactor, startTime, high, low, timePeriod, barLength, the price rule and
    // versionSecondary.
    final Long lastUpdate = messages.core.FixTags.tickNum.get(fields);

    final List<StudyData> studies = StudyInfo.loadStudies(msg.getNormalized());

    return new StudyInfo(null, description, null, null, null, null, range, summary, null, null, source, duration, tradingDayTime, null, null, studies, keyName, tagValue, lastUpdate, null);
  }

  /**
   * Returns the priceFactor tag value, which is null for summary messages.
   */
  public Integer getOrderId() {
    return unit;
  }

  /**
   * Returns the volumeFactor tag value, which is null for summary messages.
   */
  public Integer getPosition() {
    return notes;
  }

  /**
   * Returns the chartAnnotations tag text.
   */
  public String getDescription() {
    return summary;
  }

  /**
   * Returns the startTime tag text, which is null for summary messages.
   */
  public String getUnit() {
    return timestamp;
  }

  /**
   * Returns the dataPoints tag text.
   */
  public String getNotes() {
    return range;
  }

  /**
   * Returns the timePeriod tag text.
   */
  public String getSummary() {
    return items;
  }

  /**
   * Returns the barLength tag value.
   */
  public Long getTimestamp() {
    return key;
  }

  public String getSource() {
    return source;
  }

  /**
   * Returns the tradingDayTime tag value.
   */
  public Integer getRank() {
    return tradingDayTime;
  }

  public PriceRule getRange() {
    return priceRule;
  }

  public List<StudyData> getItems() {
    return studies;
  }

  /**
   * Returns the serverId tag, the same value as getServerId.
   */
  public String getKey() {
    return keyName;
  }

  /**
   * Returns the requestId tag, the same value as getRequestId.
   */
  public String getTag() {
    return tagValue;
  }

  /**
   * Returns the tickNum tag, the same value as getTickNumber; only fromSummaryMessage sets it.
   */
  public Long getDuration() {
    return lastUpdate;
  }

  public String getRequestId() {
    return tagValue;
  }

  public String getServerId() {
    return keyName;
  }

  public Long getTickNumber() {
    return lastUpdate;
  }

  public Integer getVersion() {
    return versionNumber;
  }

  /**
   * Parameter order differs from field order: notes comes after tradingDayTime. Positional callers
   * must match that slot, as both factories do.
   */
  public StudyInfo(String position, String description, Integer unit, String timestamp, String rank, String low,
                  String range, String summary, String items, Long key, String source, Integer duration, Integer tradingDayTime, Integer notes,
                  PriceRule priceRule, List<StudyData> studies, String keyName, String tagValue, Long lastUpdate, Integer versionNumber) {
    this.position = position;
    this.description = description;
    this.unit = unit;
    this.notes = notes;
    this.summary = summary;
    this.timestamp = timestamp;
    this.rank = rank;
    this.low = low;
    this.range = range;
    this.items = items;
    this.key = key;
    this.source = source;
    this.duration = duration;
    this.tradingDayTime = tradingDayTime;
    this.priceRule = priceRule;
    this.studies = studies;
    this.keyName = keyName;
    this.tagValue = tagValue;
    this.lastUpdate = lastUpdate;
    this.versionNumber = versionNumber;
  }

  protected static List<StudyData> loadStudies(String msgBuffer) {
    List<StudyData> studies = null;
    StudyData currentStudy = null;
    // loadStudies relies on groups arriving in message order to attach each line group to the
    // study group before it.
    List<FixFieldMap> fixFieldGroups = MessageParser.groupByTags(orderId, msgBuffer);
    for (int i = 0, n = fixFieldGroups.size(); i < n; i++) {
      FixFieldMap fixFieldMap = fixFieldGroups.get(i);
      String studyId = fixFieldMap.getString(messages.core.FixTags.studyId.tag());
      if (LogUtils.isNotEmpty(studyId)) {
        // studies stays null until the first group with a study id, so a message with no study
        // groups yields null rather than an empty list.
        if (studies == null)
          studies = new ArrayList<StudyData>();

        currentStudy = new StudyData(studyId);
        studies.add(currentStudy);
        // The error text is stored on the study even when it is empty; only a non-empty error is
        // logged.
        String studyError = fixFieldMap.getString(messages.core.FixTags.studyError.tag());
        currentStudy.setStudyError(studyError);
        if (LogUtils.isNotEmpty(studyError))
          LogUtils.logFailure("studyError(" + studyId + "): " + studyError);
      } else {
        // line groups are attached to the most recent study group
        String lineName = fixFieldMap.getString(messages.core.FixTags.lineName.tag());
        // Line groups that appear before any study group are dropped.
        if (LogUtils.isNotEmpty(lineName) && currentStudy != null) {
          Integer lineScale = fixFieldMap.getInteger(messages.core.FixTags.lineScale.tag());
          String lineAttributes = fixFieldMap.getString(messages.core.FixTags.lineAttributes.tag());
          String lineData = fixFieldMap.getString(messages.core.FixTags.lineData.tag());
          currentStudy.addLine(new StudyLineData(lineName, lineData, lineScale, lineAttributes));
        }
      }
    }
    if (studies != null) {
      Collections.sort(studies, new Comparator<Object>() {
        @Override
        public int compare(Object o1, Object o2) {
          return compareStudies((StudyData) o1, (StudyData) o2);
        }

        // numeric order when both ids are numbers, string order otherwise
        public int compareStudies(StudyData o1, StudyData o2) {
          String id1 = o1.getStudyConfig();
          String id2 = o2.getStudyConfig();

          int compare = 0;
          try {
            // Example: ids "9" and "10" give 9 - 10 = -1, so "9" sorts first, whereas as strings
            // "10" would come first. If either id is not a number, both are compared as strings.
            compare = Integer.parseInt(id1) - Integer.parseInt(id2);
          } catch (NumberFormatException e) {
            compare = id1.compareTo(id2);
          }
          return compare;
        }
      });
    }
    return studies;
  }
}
