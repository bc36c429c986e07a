/*
 * Turns the server's pipe-separated study configuration into a list of study groups, each holding
 * studies and their typed parameters. parse reads the group text first and then the study text.
 * parseToken dispatches on marker fields starting with "#": G for groups, S for a study and T for
 * custom types. The study and custom type handlers return the next marker they meet, and
 * parseToken recurses on it. Groups, studies and custom types collect in this instance's maps and
 * lists, so a second parse call on the same instance would still see the earlier results. When all
 * fields are read, linkCustomTypeValues attaches the custom type tables to the parameters that
 * name them, so a custom type may be defined after the study that uses it.
 */
package chart;

import app.LogUtils;
import app.StringUtils;
import app.StringVector;
import com.connection.util.FieldTokenizer;
import pricing.TradingControl;
import chart.StudyParameter.StudyParameterDouble;
import chart.StudyParameter.StudyParameterInteger;
import chart.StudyParameter.StudyParameterValuesByType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public final class StudyConfigParser {
  /**
   * When set, parseStudy rewrites two known short descriptions and gives fixed service ids to one
   * study name. It is read during each parse, so it must be set before parsing starts.
   */
  public static boolean legacyStudyFormat = false;
  /**
   * When set, applyPeriodOverride edits the raw study text before it is split into fields.
   */
  public static boolean periodOverrideEnabled = false;
  /**
   * Maps a custom type code to a table of sec type code to allowed values. putCustomType fills it
   * and linkCustomTypeValues reads it.
   */
  private Hashtable<String, Hashtable<String, StringVector>> customTypes = new Hashtable<>();
  /**
   * Holds groups in the order their first study was parsed; this list is what parse returns.
   */
  private List<StudyGroup> groups = new ArrayList<>();
  /**
   * Holds every known group by id, including declared groups that never receive a study. The empty
   * id maps to the default group.
   */
  private Map<String, StudyGroup> groupsById = new HashMap<>();
  /**
   * Any field starting with this prefix ends the current section and is dispatched again by
   * parseToken.
   */
  private static final String TOKEN_START = "#";
    private static final String GROUP_TOKEN = TOKEN_START + "G";
    private static final String STUDY_TOKEN = TOKEN_START + "S";
    private static final String CUSTOM_TYPE_TOKEN = TOKEN_START + "T";

  /**
   * Only the first field of each input goes to parseToken, so each input must begin with a marker
   * such as "#G" or "#S". Otherwise that field is logged as unsupported and the rest of that input
   * is not read. The group text may be null or empty, but the study text is always tokenized.
   */
  public List<StudyGroup> parse(String groupConfig, String studyConfig) {
    if (TradingControl.isLoginPending()) {
      LogUtils.logRecord("StudiesConfigParser.parse()");
      LogUtils.logRecord(" groupConfig=" + groupConfig);
      LogUtils.logRecord(" studyConfig=" + studyConfig);
    }
    StudyGroup defaultGroup = new StudyGroup("", "");
    // The default group is registered before any parsing so parseStudy can always fall back to
    // groupsById.get("").
    groupsById.put("", defaultGroup);
    if (LogUtils.isNotEmpty(groupConfig)) {
      FieldTokenizer groupTokens = new FieldTokenizer(groupConfig, "|");
      if (groupTokens.hasMoreTokens()) {
        parseToken(groupTokens, groupTokens.nextToken());
      }
    }
    // The override works on the raw text, before any field is split out.
    String studyInput = applyPeriodOverride(studyConfig);
    FieldTokenizer studyTokens = new FieldTokenizer(studyInput, "|");
    if (studyTokens.hasMoreTokens()) {
      parseToken(studyTokens, studyTokens.nextToken());
    }
    // add the default group, if it got studies and is not listed yet
    if (!defaultGroup.getStudies().isEmpty() && !groups.contains(defaultGroup)) {
      groups.add(defaultGroup);
    }
    // This runs after every section has been read, so the order of #S and #T sections in the input
    // does not matter.
    linkCustomTypeValues();
    return groups;
  }

  /**
   * Looks up each values-by-type parameter's token in customTypes. A token with no custom type
   * sets null, and choicesFor then returns an empty list for that parameter.
   */
  private void linkCustomTypeValues() {
    for (final StudyGroup group : groups) {
      for (final Study study : group.getStudies()) {
        for (final StudyParameter param : study.getParameters()) {
          if (param.getType() == StudyParameter.VALUES_BY_TYPE) {
            final StudyParameterValuesByType valuesParam = (StudyParameterValuesByType) param;
            final String token = valuesParam.getToken();
            valuesParam.setValuesByType(customTypes.get(token));
          }
        }
      }
    }
  }


  /**
   * The S and T handlers stop at the next field that begins with "#" and return it, so sections
   * chain by recursion. For example, "#S|a/…|p|#T|…|#S|b/…" runs parseToken(#S), then
   * parseToken(#T), then parseToken(#S). parseGroups returns nothing and reads every remaining
   * field, so nothing after a #G section is dispatched.
   */
  private void parseToken(FieldTokenizer tokens, String token) {
    String next = null;
    boolean loginPending = TradingControl.isLoginPending();
    if (token.equals(STUDY_TOKEN)) {
      if (loginPending) LogUtils.logRecord("STUDY_TOKEN");
      next = parseStudies(tokens);
    } else if (token.equals(CUSTOM_TYPE_TOKEN)) {
      if (loginPending) LogUtils.logRecord("CUSTOM_TYPE_TOKEN");
      next = parseCustomTypes(tokens);
    } else if (token.equals(GROUP_TOKEN)) {
      if (loginPending) LogUtils.logRecord("GROUP_TOKEN");
      parseGroups(tokens);
    } else {
      LogUtils.logFailure("unsupported MarkerToken='" + token + "'");
    }
    if (next != null) {
      parseToken(tokens, next);
    }
  }

  /**
   * Reads the remaining fields as alternating id and name: "#G|1|Trend|2|Volume" registers groups
   * 1 and 2. A trailing id without a name is dropped, and a repeated id replaces the earlier group
   * object. Groups join the result list only when a study refers to them.
   */
  private void parseGroups(FieldTokenizer tokens) {
    String groupId, groupName;
    boolean loginPending = TradingControl.isLoginPending();
    if (loginPending) {
      LogUtils.logRecord(" parseGroups()");
    }
    while (tokens.hasMoreTokens()) {
      groupId = tokens.nextToken();
      if (loginPending) {
        LogUtils.logRecord(" groupId=" + groupId);
      }
      if (tokens.hasMoreTokens()) {
        groupName = tokens.nextToken();
        if (loginPending) {
          LogUtils.logRecord("  groupName=" + groupName);
        }
        StudyGroup group = new StudyGroup(groupId, groupName);
        groupsById.put(groupId, group);
      }
    }
  }

  /**
   * Each #S section holds one study: its first field is the study definition, and the fields after
   * it are parameters up to the next marker. If the definition is rejected, this returns null, so
   * parseToken stops and the remaining fields are never read.
   */
  private String parseStudies(FieldTokenizer tokens) {
    String token;
    Study study;
    String config;
    boolean loginPending = TradingControl.isLoginPending();
    if (loginPending) {
      LogUtils.logRecord("parseSupportedStudyAndParameters()");
    }
    if (tokens.hasMoreTokens()) {
      token = tokens.nextToken();
      if (loginPending) {
        LogUtils.logRecord(" token=" + token);
      }
      study = parseStudy(token);
      if (study != null) {
        while (tokens.hasMoreTokens()) {
          config = tokens.nextToken();
          if (loginPending) {
            LogUtils.logRecord(" config=" + config);
          }
          // Returning the marker hands control back to parseToken instead of treating the marker
          // as a parameter.
          if (config.startsWith(TOKEN_START)) {
            if (loginPending) {
              LogUtils.logRecord("  TOKEN_START");
            }
            return config;
          } else {
            parseStudyParameter(config, study);
          }
        }
      }
    }
    return null;
  }

  /**
   * Splits a definition of the form
   * code/name/description/shortDescription[/worstLineAttribute[/groupId[/serviceIds]]] on "/", and
   * returns null for fewer than four parts. A non-numeric fifth part makes Integer.parseInt throw;
   * that exception leaves parse and is caught in StudyManager.loadConfig.
   */
  private Study parseStudy(String token) {
    String code;
    String name;
    String description;
    String shortDescription;
    String worstLineAttributeStr;
    int worstLineAttribute = 0;
    // The empty id selects the default group when the definition has no group part.
    String group = "";
    String serviceIds = null;
    Study study;
    if (TradingControl.isLoginPending()) {
      LogUtils.logRecord("parseStudy() token=" + token);
    }
    StringVector parts = StringUtils.splitToStrings(token, "/");
    int size = parts.size();
    if (size >= 4) {
      code = parts.getString(0);
      name = parts.getString(1);
      description = parts.getString(2);
      shortDescription = parts.getString(3);
      if (TradingControl.isLoginPending()) {
        LogUtils.logRecord(" code=" + code + "; name=" + name + "; description=" + description +
            "; shortDescription=" + shortDescription);
      }
      if (legacyStudyFormat) {
        // mark trailing parameters as optional in the legacy format
        if (shortDescription.contains("ChiOsc(%PSA%,%PFA%)")) {
          shortDescription = shortDescription.replace("ChiOsc(%PSA%,%PFA%)", "ChiOsc(%PSA%[,%PFA%])");
        }
        if (shortDescription.contains("CMF(%PRD%)")) {
          shortDescription = shortDescription.replace("CMF(%PRD%)", "CMF([%PRD%])");
        }
      }
      if (size > 4) {
        worstLineAttributeStr = parts.getString(4);
        if (TradingControl.isLoginPending()) {
          LogUtils.logRecord(" worstLineAttributeStr=" + worstLineAttributeStr);
        }
        worstLineAttribute = Integer.parseInt(worstLineAttributeStr);
        if (size > 5) {
          group = parts.getString(5);
          if (TradingControl.isLoginPending()) {
            LogUtils.logRecord(" group=" + group);
          }
          if (size > 6) {
            serviceIds = parts.getString(6);
            if (TradingControl.isLoginPending()) {
              LogUtils.logRecord(" serviceIds=" + serviceIds);
            }
          }
        }
      }

      if (legacyStudyFormat) {
        if (name.equals("Accumulation Swing Index")) {
          serviceIds = "123;234";
        }
      }

      // An unknown group id falls back to the default group that parse registers first, so
      // studyGroup cannot be null after this block.
      StudyGroup studyGroup = groupsById.get(group);
      if (studyGroup == null) {
        LogUtils.logVerbose("study group '" + group + "' not found");
        studyGroup = groupsById.get(""); // default group
      }

      // Only the name and the two descriptions are unescaped; the code, group id and service ids
      // are used exactly as split.
      study = new Study(code, StringUtils.unescape(name), StringUtils.unescape(description),
          StringUtils.unescape(shortDescription), worstLineAttribute, studyGroup, serviceIds);
      studyGroup.addStudy(study);
      // The contains check keeps each group in the result only once, in the order of its first
      // study.
      if (!groups.contains(studyGroup)) {
        groups.add(studyGroup);
      }
    } else {
      LogUtils.logFailure("unexpected Custom Type definition: '" + token + "'");
      study = null;
    }
    return study;
  }

  private static void parseStudyParameter(String config, Study study) {
    if (TradingControl.isLoginPending()) {
      LogUtils.logRecord("parseStudyParameter() config: " + config);
    }
    StringVector parts = StringUtils.splitToStrings(config, "/");
    if (parts.size() >= 4) {
      String code = parts.getString(0);
      String name = parts.getString(1);
      String type = parts.getString(2);
      String defaultsStr = parts.getString(3);
      if (TradingControl.isLoginPending()) {
        LogUtils.logRecord("  code: " + code + "; name: " + name + "; type: " + type + "; defaultsStr: " + defaultsStr);
      }
      Hashtable<String, String> defaults = parseDefaults(defaultsStr);
      addStudyParameter(code, name, type, defaults, study);
    } else {
      LogUtils.logFailure("unexpected Parameter definition: '" + config + "'");
    }
  }

  private static Hashtable<String, String> parseDefaults(String s) {
    StringVector parts = StringUtils.splitToStrings(s, ";");
    return parseDefaultPairs(parts);
  }

  /**
   * Splits each pair at its first colon, so "*:9;A:14" gives {*=9, A=14}. A pair without a colon
   * is skipped, and a repeated key keeps its last value.
   */
  private static Hashtable<String, String> parseDefaultPairs(StringVector pairs) {
    Hashtable<String, String> defaults = new Hashtable<>();
    String pair;
    for (int i = 0; i < pairs.size(); i++) {
      pair = pairs.getString(i);
      int pos = pair.indexOf(":");
      if (pos != -1) {
        String key = pair.substring(0, pos);
        String value = pair.substring(pos + 1);
        defaults.put(key, value);
      }
    }
    return defaults;
  }

  /**
   * Chooses the subclass from the type text. "I" or "D" alone gives an unbounded integer or
   * double, "I[…]" and "D[…]" carry bounds, and any other text is kept as a custom type code for
   * linkCustomTypeValues. A bracketed type with too few fields yields null, which is logged
   * instead of added.
   */
  private static void addStudyParameter(String code, String name, String type,
                                         Hashtable<String, String> defaults, Study study) {
    StudyParameter param;
    boolean loginPending = TradingControl.isLoginPending();
    if (loginPending) {
      LogUtils.logRecord("addStudyParameter() code=" + code + "; name=" + name + "; type=" + type);
    }
    if (type.startsWith("I") && type.endsWith("]")) {
      param = createIntegerArrayParameter(code, name, type, defaults);
    } else if (type.equals("I")) {
      if (loginPending) LogUtils.logRecord(" INTEGER_TOKEN");
      param = new StudyParameterInteger(code, name, defaults, Integer.MIN_VALUE, Integer.MAX_VALUE);
    } else if (type.startsWith("D") && type.endsWith("]")) {
      param = createDoubleArrayParameter(code, name, type, defaults);
    } else if (type.equals("D")) {
      if (loginPending) LogUtils.logRecord(" DOUBLE_TOKEN");
      // Unbounded doubles get a fixed display format and a step of 0.1.
      param = new StudyParameterDouble(code, name, defaults, -Double.MAX_VALUE, Double.MAX_VALUE, "#0.0#", 0.1);
    } else {
      param = new StudyParameterValuesByType(code, name, defaults, type);
    }
    if (param != null) {
      study.addParameter(param);
    } else {
      LogUtils.logFailure("unexpected StudyParameter definition: code=" + code + ", name=" + name +
          ", type=" + type + ", defaults=" + defaults);
    }
  }

  /**
   * Reads D[min;max;format;step]. For "D[0.5;10;#0.0;0.5]", the first part "D[0.5" loses its
   * two-character prefix to give 0.5, and the last part "0.5]" loses its bracket. An empty min or
   * max means unbounded. Fewer than four parts returns null, and an unparseable number becomes a
   * RuntimeException that carries the type text.
   */
  protected static StudyParameter createDoubleArrayParameter(String code, String name, String type, Hashtable<String, String> defaults) {
    if (TradingControl.isLoginPending()) {
      LogUtils.logRecord(" DOUBLE_TOKEN [] type=" + type);
    }
    StudyParameterDouble param = null;
    StringVector parts = StringUtils.splitToStrings(type, ";");
    int lengthOfParts = parts.size();
    try {
      if (lengthOfParts >= 4) {
        String minStr = parts.getString(0).substring(2);
        String maxStr = parts.getString(1);
        String format = parts.getString(2);
        String stepStr = parts.getString(3);
        stepStr = stepStr.substring(0, stepStr.length() - 1);
        double min = minStr.length() == 0 ? -Double.MAX_VALUE : Double.parseDouble(minStr);
        double max = maxStr.length() == 0 ? Double.MAX_VALUE : Double.parseDouble(maxStr);
        double step = Double.parseDouble(stepStr);
        if (TradingControl.isLoginPending()) {
          LogUtils.logRecord("  minStr=" + minStr + "; maxStr=" + maxStr + "; format=" + format +
              "; stepStr=" + stepStr + "; stepStr'=" + stepStr + "; min=" + min + "; max=" + max + "; step=" + step);
        }
        param = new StudyParameterDouble(code, name, defaults, min, max, format, step);
      }
    } catch (NumberFormatException e) {
      throw new RuntimeException("Invalid study parameter type '" + type + "': " + e);
    }
    return param;
  }

  /**
   * Reads I[min;max]: "I[1;1000]" splits into "I[1" and "1000]", giving min 1 and max 1000, and
   * "I[;50]" gives Integer.MIN_VALUE to 50. A single part, as in "I[5]", returns null, and parts
   * after the second are ignored.
   */
  protected static StudyParameter createIntegerArrayParameter(String code, String name, String type, Hashtable<String, String> defaults) {
    if (TradingControl.isLoginPending()) {
      LogUtils.logRecord(" INTEGER_TOKEN [] type=" + type);
    }
    StudyParameterInteger param = null;
    StringVector parts = StringUtils.splitToStrings(type, ";");
    int lengthOfParts = parts.size();
    try {
      if (lengthOfParts >= 2) {
        String minStr = parts.getString(0).substring(2);
        String maxStr = parts.getString(1);
        maxStr = maxStr.substring(0, maxStr.length() - 1);
        int min = minStr.length() == 0 ? Integer.MIN_VALUE : Integer.parseInt(minStr);
        int max = maxStr.length() == 0 ? Integer.MAX_VALUE : Integer.parseInt(maxStr);
        if (TradingControl.isLoginPending()) {
          LogUtils.logRecord("  minStr=" + minStr + "; maxStr=" + maxStr + "; maxStr'=" + maxStr + "; min=" + min + "; max=" + max);
        }
        param = new StudyParameterInteger(code, name, defaults, min, max);
      }
    } catch (NumberFormatException e) {
      throw new RuntimeException("Invalid study parameter type '" + type + "'" + e);
    }
    return param;
  }

  /**
   * Treats every field up to the next marker as a custom type entry, and returns that marker, or
   * null when the input ends.
   */
  private String parseCustomTypes(FieldTokenizer tokens) {
    String token;
    boolean loginPending = TradingControl.isLoginPending();
    if (loginPending) {
      LogUtils.logRecord("parseCustomTypes()");
    }
    while (tokens.hasMoreTokens()) {
      token = tokens.nextToken();
      if (loginPending) {
        LogUtils.logRecord(" token=" + token);
      }
      if (token.startsWith(TOKEN_START)) {
        return token;
      } else {
        parseCustomType(token);
      }
    }
    return null;
  }

  /**
   * Expects code/secType/values: "X/A/v1;v2" stores the list [v1, v2] for sec type A under custom
   * type X. Any extra parts are ignored.
   */
  private void parseCustomType(String token) {
    if (TradingControl.isLoginPending()) {
      LogUtils.logRecord("parseCustomType() token=" + token);
    }
    StringVector parts = StringUtils.splitToStrings(token, "/");
    if (parts.size() >= 3) {
      String code = parts.getString(0);
      String secType = parts.getString(1);
      String valuesStr = parts.getString(2);
      if (TradingControl.isLoginPending()) {
        LogUtils.logRecord(" code=" + code + "; secType=" + secType + "; valuesStr=" + valuesStr);
      }
      StringVector valuePairs = StringUtils.splitToStrings(valuesStr, ";");
      putCustomType(code, secType, valuePairs);
    } else {
      LogUtils.logFailure("unexpected Custom Type definition: '" + token + "'");
    }
  }

  /**
   * Entries for one code merge across sec types, and repeating a code and sec type pair replaces
   * the earlier list.
   */
  private void putCustomType(String code, String secType, StringVector values) {
    Hashtable<String, StringVector> hashtable = customTypes.get(code);
    if (hashtable == null) {
      hashtable = new Hashtable<String, StringVector>();
      customTypes.put(code, hashtable);
    }
    hashtable.put(secType, values);
  }

  /**
   * Raises the lower bound of that exact Period parameter definition from 1 to 5. Text that
   * differs in any character is left unchanged.
   */
  private static String applyPeriodOverride(String studyConfig) {
    if (periodOverrideEnabled) {
      LogUtils.logFailure("studyConfig injected");
      studyConfig = studyConfig.replace("PRD/Period/I[1;1000]/*:9", "PRD/Period/I[5;1000]/*:9");
    }
    return studyConfig;
  }
}
