/*
 * Models one study parameter: its id, name, per-sec-type defaults and current value. Subclasses
 * cover bounded integers, bounded doubles with a display format, fixed choices, and choices that
 * vary by sec type. formatValue renders id=value for a sec type. The subclasses first check the
 * value against their range or choice list, and substitute that sec type's default when the check
 * fails. findDefault looks up the sec type code and falls back to the "*" entry.
 */
package chart;

import app.LogUtils;
import app.NumberFormatter;
import app.ObjectVector;
import app.StringVector;

import java.util.Map;

public class StudyParameter {
  /**
   * Type codes returned by getType. Only VALUES_BY_TYPE is public, because StudyConfigParser
   * compares against it in linkCustomTypeValues.
   */
  private static final int CHOICE = 1;
  private static final int INTEGER = 2;
  private static final int DOUBLE = 3;
  public static final int VALUES_BY_TYPE = 4;
  private final int type;
  private final String id;
  private final String name;
  /**
   * Maps a sec type code to its default value text, with "*" as the catch-all key.
   */
  private Map<String, String> defaults;

  public int getType() {
    return type;
  }
  public String getId() {
    return id;
  }
  public String getName() {
    return name;
  }
  public Map<String, String> getDefaults() {
    return defaults;
  }
  private String value;
  /**
   * Shared by all choice parameters. It records which invalid combinations have already been
   * logged, so each one is reported once.
   */
  private static final ObjectVector warnedKeys = new ObjectVector();
  public String getValue() { return value; }
  public void setValue(String value) { this.value = value; }

  public StudyParameter(int type, String id, String name, Map<String, String> defaults) {
    this.type = type;
    this.id = id;
    this.name = name;
    this.defaults = defaults;
  }

  public String toString() {
    return "StudyParameter[type=" + type + ", id=" + id + "]";
  }

  /**
   * The copy gets the same defaults map rather than a duplicate, and its value starts as null.
   */
  public StudyParameter copy() {
    return new StudyParameter(type, id, name, defaults);
  }

  public String formatValue(String secTypeCode) {
    return toKeyValue();
  }

  public String toKeyValue() {
    return id + "=" + value;
  }

  /**
   * Overwrites any current value with the default for the sec type. The result may be null when
   * neither the code nor "*" has an entry.
   */
  public void resolveValue(String secTypeCode) {
    value = findDefault(secTypeCode);
  }

  /**
   * For defaults {*=9, A=14}, sec type A gives "14" and any other code gives "9".
   */
  public String findDefault(String secTypeCode) {
    String s = defaults.get(secTypeCode);
    return s != null ? s : defaults.get("*");
  }

  public final static class StudyParameterInteger extends StudyParameter {
    private final int min;
    private final int max;

    public int getMin() {
      return min;
    }
    public int getMax() {
      return max;
    }

    public StudyParameterInteger(String id, String name, Map<String, String> defaults, int min, int max) {
      super(INTEGER, id, name, defaults);
      this.min = min;
      this.max = max;
    }

    @Override
    public StudyParameter copy() {
      return new StudyParameterInteger(getId(), getName(), getDefaults(), min, max);
    }

    /**
     * With min 1, max 1000, defaults {*=9} and id PRD, a value of "0" is logged and rendered as
     * "PRD=9", while "50" gives "PRD=50". A value that is null or not an integer makes
     * Integer.parseInt throw, and that exception is not caught here.
     */
    @Override
    public String formatValue(String secTypeCode) {
      final String parameterId = getId();
      String parameterValue = getValue();
      int value = Integer.parseInt(parameterValue);
      if (value < min || max < value) {
        String defaultValue = findDefault(secTypeCode);
        LogUtils.logValue("StudyParameterInteger(" + parameterId + ") value '" + parameterValue + "' is out of range [" +
            min + " ... " + max +
            "], defaulting to '" + defaultValue,
            true);
        parameterValue = defaultValue;
      }
      return parameterId + "=" + parameterValue;
    }
  }

  public final static class StudyParameterDouble extends StudyParameter {
    private final double min;
    private final double max;
    private final String format;
    private final double step;

    public double getMin() {
      return min;
    }
    public double getMax() {
      return max;
    }
    public double getStep() {
      return step;
    }

    public StudyParameterDouble(String id, String name, Map<String, String> defaults, double min, double max, String format, double step) {
      super(DOUBLE, id, name, defaults);
      this.min = min;
      this.max = max;
      this.format = format;
      this.step = step;
    }

    @Override
    public StudyParameter copy() {
      return new StudyParameterDouble(getId(), getName(), getDefaults(), min, max, format, step);
    }

    /**
     * The value is parsed and then formatted again with the parameter's format, so the returned
     * text follows that format even when the input did not. An out-of-range number or any parse
     * failure yields the default instead.
     */
    @Override
    public String formatValue(String secTypeCode) {
      final String parameterId = getId();
      String parameterValue = getValue();
      String value;
      try {
        double doubleValue = NumberFormatter.getInstance().parseNumber(format, parameterValue);
        if (doubleValue < min || max < doubleValue) {
          value = findDefault(secTypeCode);
          LogUtils.logValue("StudyParameterDouble(" + parameterId + ") value '" + parameterValue + "' is out of range [" +
              min + " ... " + max +
              "], defaulting to '" + value + "'",
              true);
        } else {
          value = NumberFormatter.getInstance().formatNumber(format, doubleValue);
        }
      } catch (Exception e) {
        value = findDefault(secTypeCode);
        LogUtils.logValue("StudyParameterDouble(" + parameterId + ") value '" + parameterValue + "' has invalid format, defaulting to '" + value + "'",
            true);
      }
      return parameterId + "=" + value;
    }
  }

  /**
   * Keeps a list of allowed values. Subclasses vary the list by sec type by overriding choicesFor,
   * which both indexOfValue and formatValue call.
   */
  public static class StudyParameterChoice extends StudyParameter {
    private final StringVector choices;

    public StudyParameterChoice(String id, String name, Map<String, String> defaults, StringVector choices) {
      this(CHOICE, id, name, defaults, choices);
    }

    /**
     * Lets a subclass pass its own type code, as StudyParameterValuesByType does with
     * VALUES_BY_TYPE.
     */
    private StudyParameterChoice(int type, String id, String name, Map<String, String> defaults, StringVector choices) {
      super(type, id, name, defaults);
      this.choices = choices;
    }

    public StringVector getChoices() {
      return choices;
    }

    public StringVector choicesFor(String secTypeCode) {
      return getChoices();
    }

    /**
     * Returns the position of the current value in the sec type's choices, or -1 when the value is
     * absent.
     */
    public int indexOfValue(String secTypeCode) {
      String value = getValue();
      StringVector choices = choicesFor(secTypeCode);
      for (int j = 0, n = choices.size(); j < n; j++) {
        String choice = choices.getString(j);
        if (choice.equals(value)) {
          return j;
        }
      }
      return -1;
    }

    @Override
    public String formatValue(String secTypeCode) {
      final String id = getId();
      String value = getValue();
      if (!choicesFor(secTypeCode).contains(value)) {
        String defaultValue = findDefault(secTypeCode);
        // The key combines id, value, sec type and default, so the same bad value for another sec
        // type is logged again.
        String key = id + ";" + value + ";" + secTypeCode + ";" + defaultValue;
        if (!warnedKeys.contains(key)) {
          LogUtils.logValue("StudyParameterChoice(" + id + ") value '" + value + "' not supported for secType=" + secTypeCode +
              ", defaulting to '" + defaultValue,
              true);
          warnedKeys.add(key);
        }
        value = defaultValue;
      }
      return id + "=" + value;
    }

    @Override
    public StudyParameter copy() {
      // Built through the public constructor, so a copy of a plain choice parameter has type
      // CHOICE.
      return new StudyParameterChoice(getId(), getName(), getDefaults(), getChoices());
    }
  }

  /**
   * Takes its choices from the custom type table that the parser attaches after parsing, keyed by
   * sec type. The list passed to the superclass is null, so getChoices returns null for this
   * class.
   */
  public final static class StudyParameterValuesByType extends StudyParameterChoice {
    private String token;
    private Map<String, StringVector> valuesByType;

    public String getToken() {
      return token;
    }
    public void setValuesByType(Map<String, StringVector> valuesByType) {
      this.valuesByType = valuesByType;
    }

    public StudyParameterValuesByType(String id, String name, Map<String, String> defaults, String token) {
      this(id, name, defaults, token, null);
    }

    public StudyParameterValuesByType(String id, String name, Map<String, String> defaults, String token, Map<String, StringVector> valuesByType) {
      super(VALUES_BY_TYPE, id, name, defaults, null);
      this.token = token;
      this.valuesByType = valuesByType;
    }

    @Override
    public StudyParameter copy() {
      // The copy shares the same valuesByType map.
      return new StudyParameterValuesByType(getId(), getName(), getDefaults(), token, valuesByType);
    }

    @Override
    public StringVector choicesFor(String secTypeCode) {
      // With no table attached or no sec type, the list is empty, so formatValue always
      // substitutes the default.
      if (valuesByType == null || secTypeCode == null) {
        return new StringVector();
      }
      StringVector values = valuesByType.get(secTypeCode);
      if (values == null) {
        // Falls back to "*" when the sec type has no entry, and to an empty list if that is missing
        // too.
        values = valuesByType.get("*");
      }
      return values != null ? values : new StringVector();
    }
  }
}
