/*
 * Declares the JSON property keys that the option-chain parser reads, grouped by nesting level:
 * top-level expiries, expiry groups, single expiries, then contracts. The parser matches array
 * keys by reference (field == key), so each level relies on these exact static instances rather
 * than on their string names.
 */
package app.json.fields;

import app.core.model.JsonProperty;

public class OptionChainKeys
{
  public static final JsonProperty.ArrayProperty expiriesKey = new JsonProperty.ArrayProperty("expiries");
  
  public static final JsonProperty.LongProperty expiryKey = new JsonProperty.LongProperty("expiry");
  public static final JsonProperty.ArrayProperty backKey = new JsonProperty.ArrayProperty("back");
  
  /**
   * Shares the JSON name "expiry" with expiryKey but is a separate object. OptionChainJson reads
   * it at the single-expiry level, and expiryKey at the group level.
   */
  public static final JsonProperty.LongProperty expiryDateKey = new JsonProperty.LongProperty("expiry");
  public static final JsonProperty.ArrayProperty contractsKey = new JsonProperty.ArrayProperty("contracts");
  public static final JsonProperty.StringProperty descKey = new JsonProperty.StringProperty("desc");
  
  public static final JsonProperty.StringProperty conidKey = new JsonProperty.StringProperty("conid");
  public static final JsonProperty.BooleanProperty regularKey = new JsonProperty.BooleanProperty("regular");
  public static final JsonProperty.StringProperty rdescKey = new JsonProperty.StringProperty("rdesc");
  public static final JsonProperty.StringProperty ldescKey = new JsonProperty.StringProperty("ldesc");
  public static final JsonProperty.StringProperty strategyKey = new JsonProperty.StringProperty("strategy");
}
