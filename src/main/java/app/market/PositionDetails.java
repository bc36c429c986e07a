/*
 * Holds per-partition limits, balances and flags decoded from short key=value parameters. update
 * merges a parameter map into the fields and changes only the keys that are present, so a series
 * of partial updates builds up the full state. SnapshotTracker creates instances by id, and
 * Position feeds its own instance from the partitionedPositionData field. Derived checks such as
 * isTradable, hasValidIndex and getCategory read these string fields at call time.
 */
package app.market;

import app.LogUtils;
import app.NumberUtils;
import app.color.Color2;

import java.util.Map;

import messages.FieldMap;
import messages.core.FixTag;

public class PositionDetails {
  /**
   * Assigned through setId when SnapshotTracker creates the entry; update never changes it.
   */
  private String id;
  private String clientLimit;
  private String brokerClientLimit;
  private String clientCode;
  private String fupLimit;
  private String dayPosLimit;
  private String dayPosTotal;
  private String parentId;
  private String fullPath;
  private String maxValue;
  private String accountPath;
  private String clientBalance;
  /**
   * Parsed from the cs parameter and combined with parentId in isTradable.
   */
  private boolean closable;
  private String summary;
  private String marketMode;
  private String expiryLimit;
  private String nameLimit;
  private String realizedPl;
  private String identifier;
  private String groupTotal;
  private String groupValue;
  private String alias;
  private boolean marginIncluded;
  /**
   * Once a t parameter has been seen, this stays true for the life of the instance.
   */
  private boolean hasTrailer;

  public String getId() {
    return this.id;
  }

  /**
   * The partition this entry stands for, identified by its id.
   */
  public String key() {
    return getId();
  }

  public String partitionId() {
    return getId();
  }

  public String getClientLimit() {
    return this.clientLimit;
  }

  public String getBrokerClientLimit() {
    return this.brokerClientLimit;
  }

  public String getClientCode() {
    return this.clientCode;
  }

  public String getFupLimit() {
    return this.fupLimit;
  }

  public String getParentId() {
    return this.parentId;
  }

  public String getFullPath() {
    return this.fullPath;
  }

  public String getMaxValue() {
    return this.maxValue;
  }

  public String getAccountPath() {
    return this.accountPath;
  }

  public String getClientBalance() {
    return this.clientBalance;
  }

  /**
   * True only when closable is set and parentId parses to a number other than zero. For example,
   * parentId "12" qualifies and "0" does not.
   */
  public boolean isTradable() {
    return this.closable && hasValue(this.parentId);
  }

  public String getSummary() {
    return this.summary;
  }

  public String getMarketMode() {
    return this.marketMode;
  }

  public String getExpiryLimit() {
    return this.expiryLimit;
  }

  public String getNameLimit() {
    return this.nameLimit;
  }

  public String getRealizedPl() {
    return this.realizedPl;
  }

  public String getIdentifier() {
    return this.identifier;
  }

  public String getGroupTotal() {
    return this.groupTotal;
  }

  public String getGroupValue() {
    return this.groupValue;
  }

  public String getAlias() {
    return this.alias;
  }

  public boolean hasTrailer() {
    return this.hasTrailer;
  }

  /**
   * Valid when the full path is non-empty, not "0" and not starting with a minus sign. For
   * example, "3" passes, while "0" and "-1" fail.
   */
  public boolean hasValidIndex() {
    String path = this.fullPath;
    return LogUtils.isNotEmpty(path) && !path.equals("0") && !path.startsWith("-");
  }

  /**
   * Parses clientLimit through Color2 and falls back to gray when clientLimit is empty.
   */
  public int getCategory() {
    return LogUtils.isNotEmpty(this.clientLimit) ? Color2.parse(this.clientLimit) : Color2.GRAY;
  }

  /**
   * Package-private; SnapshotTracker calls it when it creates a new entry.
   */
  void setId(String value) {
    this.id = value;
  }

  private void setClientLimit(String value) {
    this.clientLimit = value;
  }

  private void setBrokerClientLimit(String value) {
    this.brokerClientLimit = value;
  }

  private void setClientCode(String value) {
    this.clientCode = value;
  }

  private void setFupLimit(String value) {
    this.fupLimit = value;
  }

  private void setDayPosLimit(String value) {
    this.dayPosLimit = value;
  }

  private void setDayPosTotal(String value) {
    this.dayPosTotal = value;
  }

  private void setParentId(String value) {
    this.parentId = value;
  }

  private void setFullPath(String value) {
    this.fullPath = value;
  }

  private void setMaxValue(String value) {
    this.maxValue = value;
  }

  private void setAccountPath(String value) {
    this.accountPath = value;
  }

  private void setClientBalance(String value) {
    this.clientBalance = value;
  }

  private void setClosable(boolean value) {
    this.closable = value;
  }

  private void setSummary(String value) {
    this.summary = value;
  }

  private void setMarketMode(String value) {
    this.marketMode = value;
  }

  private void setExpiryLimit(String value) {
    this.expiryLimit = value;
  }

  private void setNameLimit(String value) {
    this.nameLimit = value;
  }

  private void setRealizedPl(String value) {
    this.realizedPl = value;
  }

  private void setIdentifier(String value) {
    this.identifier = value;
  }

  private void setGroupTotal(String value) {
    this.groupTotal = value;
  }

  private void setGroupValue(String value) {
    this.groupValue = value;
  }

  private void setAlias(String value) {
    this.alias = value;
  }

  private void setMarginIncluded(boolean value) {
    this.marginIncluded = value;
  }

  /**
   * A string holds a value when NumberUtils can parse it to a number that is not zero.
   */
  public static boolean hasValue(String value) {
    return !LogUtils.isNullOrZero(NumberUtils.tryParseDouble(value));
  }

  /**
   * true picks the dpl value and false picks the dplt value.
   */
  public String selectLimit(boolean useDayLimit) {
    return useDayLimit ? this.dayPosLimit : this.dayPosTotal;
  }

  /**
   * Applies each recognised key only when it is present and leaves every other field unchanged.
   * For example, {cl=5, p=7} sets clientLimit and parentId and keeps the rest. Most values are
   * stored as raw strings; only cs, mi and t are interpreted.
   */
  public void update(Map<String, String> params) {
    String value = params.get("cl");
    if (value != null) {
      setClientLimit(value);
    }
    String value2 = params.get("bcl");
    if (value2 != null) {
      setBrokerClientLimit(value2);
    }
    String value3 = params.get("c");
    if (value3 != null) {
      setClientCode(value3);
    }
    String value4 = params.get("p");
    if (value4 != null) {
      setParentId(value4);
    }
    String value5 = params.get("fp");
    if (value5 != null) {
      setFullPath(value5);
    }
    String value6 = params.get("mv");
    if (value6 != null) {
      setMaxValue(value6);
    }
    String value7 = params.get("ap");
    if (value7 != null) {
      setAccountPath(value7);
    }
    String value8 = params.get("cb");
    if (value8 != null) {
      setClientBalance(value8);
    }
    String value9 = params.get("fupl");
    if (value9 != null) {
      setFupLimit(value9);
    }
    String value10 = params.get("dpl");
    if (value10 != null) {
      setDayPosLimit(value10);
    }
    String value11 = params.get("dplt");
    if (value11 != null) {
      setDayPosTotal(value11);
    }
    String value12 = params.get("cs");
    if (value12 != null) {
      setClosable(FixTag.parseBoolean(value12).booleanValue());
    }
    String value13 = params.get("a");
    if (value13 != null) {
      setAlias(value13);
    }
    String value14 = params.get("rpl");
    if (value14 != null) {
      setRealizedPl(value14);
    }
    String value15 = params.get("nl");
    if (value15 != null) {
      setNameLimit(value15);
    }
    String value16 = params.get("el");
    if (value16 != null) {
      setExpiryLimit(value16);
    }
    String value17 = params.get("mm");
    if (value17 != null) {
      setMarketMode(value17);
    }
    String value18 = params.get("sm");
    if (value18 != null) {
      setSummary(value18);
    }
    String value19 = params.get("idt");
    if (value19 != null) {
      setIdentifier(value19);
    }
    String value20 = params.get("gt");
    if (value20 != null) {
      setGroupTotal(value20);
    }
    String value21 = params.get("gv");
    if (value21 != null) {
      setGroupValue(value21);
    }
    // mi goes through FieldMap.toBooleanObject, and a null result leaves marginIncluded as it was.
    Boolean marginFlag = FieldMap.toBooleanObject(params.get("mi"));
    if (marginFlag != null) {
      setMarginIncluded(marginFlag.booleanValue());
    }
    // Any t key, whatever its value, marks the entry as a trailer; later updates without t do not
    // clear the mark.
    this.hasTrailer = this.hasTrailer || params.get("t") != null;
  }
}
