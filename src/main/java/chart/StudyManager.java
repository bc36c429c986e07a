/*
 * Holds the parsed study catalogue and the user's current study selection as static state shared
 * across the chart code. fetchConfigThen asks the server once for the study and group texts.
 * loadConfig parses them into groups through StudyConfigParser, and findStudy and
 * firstPendingStudy search those groups. Selected studies are copies of catalogue entries. Every
 * access to the selection list is synchronized on that list, while the catalogue fields are not.
 */
package chart;

import app.LogUtils;
import app.StringUtils;
import chart.ChartOptions.ChartType;
import commands.CommandHandler;
import commands.CommandRequest;
import contract.SecType;
import pricing.TradingControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StudyManager {
  public static String groupConfig;
  public static String studyConfig;
  public static List<StudyGroup> groups = new ArrayList<StudyGroup>();
  /**
   * Set once the server has answered, even if no config could be parsed. reset clears it so that
   * the next fetchConfigThen asks again.
   */
  private static boolean configLoaded = false;
  public static final int separateChartId = ChartType.SEPARATE_CHART.getValue();
  private final static List<Study> selectedStudies = new ArrayList<Study>();

  public static boolean isConfigLoaded() {
    return configLoaded;
  }

  /**
   * Does nothing for empty study text. On a parse exception, the previous groups and stored texts
   * stay in place, because they are assigned only after parse returns.
   */
  public static void loadConfig(String groupConfig, String studyConfig) {
    if (LogUtils.isNotEmpty(studyConfig)) {
      StudyConfigParser parser = new StudyConfigParser();
      try {
        groups = parser.parse(groupConfig, studyConfig);
        StudyManager.studyConfig = studyConfig;
        StudyManager.groupConfig = groupConfig;
      } catch (Exception e) {
        LogUtils.logError("error parsing studies config: " + e + ".config: '" + studyConfig + "' :", e);
      }
    }
  }

  /**
   * Adds a default only when nothing is selected: a copy of the first study found, bound to the
   * stock sec type, so the catalogue entry itself is not changed. Returns whether a study was
   * added.
   */
  public static boolean selectNextStudy() {
    synchronized (selectedStudies) {
      if (selectedStudies.isEmpty() && groups.size() > 0) {
        final Study firstStudy = firstPendingStudy();
        if (firstStudy != null) {
          final Study selectedStudy = firstStudy.copy();
          selectedStudy.setSecTypeCode(SecType.STOCK.getCode());
          selectedStudies.add(selectedStudy);
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Returns the first study of the first group that has any studies. Empty groups are passed over
   * because the inner loop does not run for them.
   */
  protected static Study firstPendingStudy() {
    for (StudyGroup group : groups) {
      for (Study study : group.getStudies()) {
        return study;
      }
    }
    return null;
  }

  public static Study findStudy(String id) {
    for (final StudyGroup group : groups) {
      for (final Study study : group.getStudies()) {
        if (study.getCode().equals(id)) {
          return study;
        }
      }
    }
    return null;
  }

  /**
   * Only active studies produce a value, and the index counts only those. With read-only state
   * enabled, three active studies give "0/…", "1/…" and "2/…" whatever inactive entries lie
   * between them. An empty result is returned as null.
   */
  public static List<String> getStudyValues(String secTypeCode) {
    int i = 0;
    final List<String> values = new ArrayList<String>();
    synchronized (selectedStudies) {
      for (final Study study : selectedStudies) {
        if (study.isActive()) {
          String value = study.getValue(secTypeCode);
          if (TradingControl.getInstance().getReadOnlyState().isEnabled()) {
            // prefix the value with its position among the active studies
            value = i + "/" + value;
          }
          values.add(value);
          i++;
        }
      }
    }
    return values.isEmpty() ? null : values;
  }

  public static String serializeSelection() {
    final StringBuilder buff = new StringBuilder();

    synchronized (selectedStudies) {
      for (final Study study : selectedStudies) {
        buff.append(study.isActive());
        buff.append("|");
        buff.append(study.getParamsString());
        buff.append("||");
      }
    }

    return buff.toString();
  }

  // [true|84|PRD=32||true|86|PRD=72||true|106|PRD=32||true|39||]
  public static void restoreSelection(String studiesCfg) {
    LogUtils.logValue("apply last user selected config: '" + studiesCfg + "'", true);

    if (studiesCfg == null) {
      return;
    }

    // The new list is built outside the lock and swapped in at the end, so readers see either the
    // whole old selection or the whole new one.
    List<Study> _studies = new ArrayList<Study>();

    List<String> studs = Arrays.asList(StringUtils.splitToStrings(studiesCfg, "||").toStringArray());
    for (String stud: studs) {
      List<String> studAndProps = Arrays.asList(StringUtils.splitToStrings(stud, "|").toStringArray());
      int size = studAndProps.size();

      // Entries with fewer than two fields are skipped without a log.
      if (size >= 2) {
        // Any text other than "true", ignoring case, marks the study inactive.
        boolean selected = LogUtils.equalsIgnoreCase("true", studAndProps.get(0));
        String studId = studAndProps.get(1);

        Study study = findStudy(studId);
        if (study == null) {
          LogUtils.logFailure("user study config entry '" + stud + "' ignored - no such study");
          continue;
        }
        Map<String, String> studProps = new HashMap<String, String>();
        for (int i = 2; i < size; i++) {
          String prop = studAndProps.get(i);
          // Splits at the first "=", so a value may itself contain "=". A property without "=" is
          // dropped.
          int j = prop.indexOf("=");
          if (j != -1) {
            String name = prop.substring(0, j);
            String value = prop.substring(j + 1);
            studProps.put(name, value);
          }
        }
        final Study _study = study.copy();
        _study.setActive(selected);
        _study.setParameterValues(studProps);
        _studies.add(_study);
      }
    }

    synchronized (selectedStudies) {
      selectedStudies.clear();
      selectedStudies.addAll(_studies);
    }
  }

  /**
   * Runs the callback at once when the config is loaded. Otherwise the callback runs from the
   * response handler, after loadConfig, whether or not the server sent usable config.
   */
  public static void fetchConfigThen(final Runnable callback) {
    if (configLoaded) {
      callback.run();
    } else {
      LogUtils.logValue("requesting STUDY_CONFIG & GROUP_CONFIG from server...", true);
      final ArrayList<CommandRequest> cmds = new ArrayList<CommandRequest>();
      cmds.add(new CommandRequest("STUDY_CONFIG"));
      cmds.add(new CommandRequest("GROUP_CONFIG"));
      TradingControl.getInstance().sendCommands(cmds, new CommandHandler() {
        @Override
        public void onResponse(List<CommandRequest> responses) {
          configLoaded = true;
          String studyConfig = null;
          String groupConfig = null;
          if (responses != null) {
            for (CommandRequest cmd : responses) {
              // Responses with an error are ignored, and both texts must arrive for loadConfig to
              // run.
              if (!LogUtils.hasContent(cmd.getError())) {
                String name = cmd.getName();
                String text = cmd.getText();
                if (name.equals("STUDY_CONFIG")) {
                  studyConfig = text;
                } else if (name.equals("GROUP_CONFIG")) {
                  groupConfig = text;
                }
              }
            }
            if (studyConfig != null && groupConfig != null) {
              loadConfig(groupConfig, studyConfig);
            }
          }
          callback.run();
        }
      });
    }
  }

  public static void addSelectedStudy(Study snapshot) {
    synchronized (selectedStudies) {
      selectedStudies.add(snapshot);
    }
  }

  /**
   * indexOf matches by equals, and only the first match is removed.
   */
  public static void removeSelectedStudy(Study study) {
    synchronized (selectedStudies) {
      final int index = selectedStudies.indexOf(study);
      if (index != -1) {
        selectedStudies.remove(index);
      }
    }
  }

  /**
   * Returns an array copy taken under the lock, so callers can iterate over it without holding the
   * lock.
   */
  public static Study[] getSelectedStudies() {
    synchronized (selectedStudies) {
      return selectedStudies.toArray(new Study[selectedStudies.size()]);
    }
  }

  /**
   * Clears only the loaded flag and the stored texts; the groups and the current selection are
   * kept.
   */
  public static void reset() {
    configLoaded = false;
    studyConfig = null;
    groupConfig = null;
  }
}
