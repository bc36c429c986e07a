package chart;

import app.LogUtils;
import app.ObjectVector;
import app.OrderedMap;
import app.StringUtils;
import app.StringVector;
import messages.FieldMap;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * The {@code AccessPolicy} class parses and evaluates access policy information
 * that arrives as a compact pipe-delimited string split into sections such as
 * type, subject, page, flag, implicit, alias and default. Each section stores
 * {@code CapabilityRecord} entries keyed by name, letting this class answer
 * queries such as which values are allowed, viewable or locked for a page.
 */
public class AccessPolicy {
  // Section markers within the serialized policy string
  private static String typeSection = "#T";
  private static String subjectSection = "#S";
  private static String pageSection = "#P";
  private static String flagSection = "#R";
  private static String implicitSection = "#I";
  private static String aliasSection = "#A";
  private static String defaultSection = "#D";

  /**
   * Both caches are filled once from the type section and never cleared, so they reflect the
   * sections as they stood on first use.
   */
  private StringVector allNames, allValues;     // lazily built caches from the type section
  private OrderedMap typeTable;
  private OrderedMap subjectTable;
  private Hashtable pageMap;
  private Hashtable implicitMap, aliasMap;
  private Boolean flag;
  private StringVector defaultSet;
  private final Hashtable sections = new Hashtable();

  /**
   * @return number of cached names from the type section, or 0 if not yet built
   */
  public int countNames() {
    return allNames != null ? allNames.size() : 0;
  }

  /**
   * Creates an AccessPolicy from a single machine-readable string.
   *
   * @param access serialized section string (may be blank)
   */
  public AccessPolicy(String access) {
    this(null, access);
  }

  /**
   * Builds an AccessPolicy that can inherit settings from a parent and then
   * overlay local data.
   *
   * @param parent previously parsed policy to start from (can be {@code null})
   * @param access serialized access policy details for this user or context
   */
  public AccessPolicy(AccessPolicy parent, String access) {
    if (parent != null) {
      // The child shares the parent's section vectors rather than copying them; a section present
      // in access replaces the inherited one whole, since parseSections puts a fresh vector under
      // the marker key.
      sections.putAll(parent.sections);
    }

    if (!LogUtils.isEmpty(access)) {
      parseSections(sections, access);
    }
  }

  /**
   * Joins names that survive the permission path filter into a comma-separated
   * string.
   *
   * @param path navigation key that should be checked for allowed subjects
   * @param filter optional list of names to keep; {@code null} allows all
   * @return comma-separated string containing the surviving names
   */
  public String joinFiltered(String path, ObjectVector filter) {
    StringVector project = getAllowed(path);
    StringBuffer sb = new StringBuffer();

    // allowed counts names already written, so a comma goes before every name but the first; with
    // no survivors the result is the empty string.
    for (int i = 0, allowed = 0; i < project.size(); ++i) {
      String next = (String) project.get(i);

      if (filter == null || filter.contains(next)) {
        if (allowed++ != 0) {
          sb.append(",");
        }

        sb.append(project.get(i));
      }
    }

    return sb.toString();
  }

  /**
   * Collects the names permitted for a page and its resolved subject.
   *
   * @param key page identifier to evaluate
   * @return mutable list of allowed values
   */
  public StringVector getAllowed(String key) {
    return selectByScope(key, resolveName(key));
  }

  /**
   * Determines whether a specific value is permitted for a page.
   *
   * @param key page identifier being checked
   * @param subject value whose access is evaluated
   * @return {@code true} when the value can be used
   */
  public boolean isPermitted(String key, String subject) {
    StringVector allows = selectCandidates(key, subject, resolveName(key), false);
    // A single candidate that is the lock keyword "l" does not count as permitted, but "l"
    // alongside any other candidate does.
    return allows.size() > 1 || (allows.size() == 1 && !allows.contains("l"));
  }

  /**
   * Finds the final permitted value for a path.
   *
   * @param key page identifier to inspect
   * @return the last permitted value
   */
  public String lastPermitted(String key) {
    // Walks every allowed name in order and keeps overwriting, so the result is the last one that
    // passes isPermitted, or null when none does.
    StringVector keys = getAllowed(key);
    String last = null;

    for (int i = 0; i < keys.size(); ++i) {
      String next = keys.getString(i);

      if (isPermitted(key, next)) {
        last = next;
      }
    }

    return last;
  }

  /**
   * Returns candidate values for a page, excluding the lock keyword.
   *
   * @param key page identifier to inspect
   * @return filtered list of candidate names
   */
  public StringVector getCandidates(String key) {
    return selectCandidates(key, null, resolveName(key), true);
  }

  /**
   * Translates a page key to the subject supplied by the page map, falling
   * back to the first subject when unmapped or a wildcard.
   *
   * @param key page identifier whose subject should be resolved
   * @return resolved subject or {@code null} if none is available
   */
  public String resolveName(String key) {
    CapabilityRecord page = (key == null) ? null : (CapabilityRecord) getPageMap().get(key);

    String computed = null;

    if (page != null) {
      computed = page.getValue(0, 0);
    }

    // A missing page entry, a page entry without a subject, or the wildcard "*" all fall back to
    // the first subject key in the subject table's order; with an empty subject table the result
    // stays null.
    if (computed == null || "*".equals(computed)) {
      Enumeration tease = getSubjectTable().keyEnumeration();

      if (tease.hasMoreElements()) {
        computed = (String) tease.nextElement();
      }
    }

    return computed;
  }

  /**
   * Gathers the keys of the alias section.
   *
   * @return vector of alias identifiers
   */
  public StringVector getAliasKeys() {
    StringVector keys = new StringVector();

    Enumeration en = getAliasMap().keys();

    while (en.hasMoreElements()) {
      keys.add((String) en.nextElement());
    }

    return keys;
  }

  /**
   * Indicates whether the supplied page should be viewable.
   *
   * @param pageKey page identifier to evaluate for display
   * @return {@code true} when the values contain "v" or the wildcard
   */
  public boolean isViewable(String pageKey) {
    StringVector permits = listValues(pageKey);
    // The wildcard "*" in the implicit names counts as viewable, just like an explicit "v".
    return permits.contains("v") || permits.contains("*");
  }

  /**
   * Returns the implicit names that apply to the given page.
   *
   * @param key page identifier to evaluate
   * @return vector of implicit names paired to the page
   */
  public StringVector listValues(String key) {
    return intersectNames(key, resolveName(key));
  }

  /**
   * Evaluates the boolean flag section, if present.
   *
   * @return {@code true} when the flag value is considered affirmative
   */
  public boolean getBooleanFlag() {
    // The flag is resolved once; when the flag section is absent or does not hold exactly one
    // record it stays null and is looked up again on the next call.
    if (flag == null) {
      ObjectVector holds = (ObjectVector) sections.get(flagSection);

      if (holds != null && holds.size() == 1) {
        flag = FieldMap.toBooleanObject(((CapabilityRecord) holds.get(0)).getValue(0, 0));
      }
    }

    return (flag == null) ? false : flag.booleanValue();
  }

  /**
   * Detects whether the policy denotes that the page should be locked.
   *
   * @param path page identifier to evaluate
   * @return {@code true} when the values are a single wildcard or contain "l"
   */
  public boolean isLocked(String path) {
    StringVector allow = selectCandidates(path, null, resolveName(path), false);
    // A sole "*" candidate means locked; any other list is locked only when it contains "l", so an
    // empty list is not locked.
    return allow.size() != 1 || !"*".equals(allow.get(0)) ? allow.contains("l") : true;
  }

  /**
   * Filters type names by the page and resolved subject.
   *
   * @param path page identifier to inspect
   * @param subject subject name used for cross-filtering
   * @return vector holding matched names
   */
  private StringVector selectByScope(String path, String subject) {
    CapabilityRecord page = (LogUtils.isEmpty(path)) ? null
        : (CapabilityRecord) getPageMap().get(path);
    // Group 1 of a page entry lists its names; an unknown page, or a page whose list is just "*",
    // falls back to every name in the type section.
    StringVector probe = (page == null) ? collectAllNames() : page.getGroup(1);

    if (probe.size() == 1 && "*".equals(probe.get(0))) {
      probe = collectAllNames();
    }

    StringVector names = new StringVector();

    // Always true here because both branches above yield a vector; a name survives only when
    // findRecord maps it to a type record and, when the subject has a record, its group 1 lists
    // that record's name.
    if (probe != null) {
      CapabilityRecord need = (LogUtils.isEmpty(subject)) ? null
          : (CapabilityRecord) getSubjectTable().get(subject);
      StringVector allow = (need == null) ? null : need.getGroup(1);

      for (int i = 0; i < probe.size(); ++i) {
        String name = (String) probe.get(i);
        CapabilityRecord lookup = findRecord(name);

        if (lookup != null) {
          if (allow == null || allow.contains(lookup.getName())) {
            names.add(name);
          }
        }
      }
    }

    return names;
  }

  /**
   * Selects candidate values allowed for a page and subject, optionally
   * excluding locked entries.
   *
   * @param path page identifier to inspect
   * @param value candidate value being tested
   * @param subject subject name used for cross-filtering
   * @param noLock when {@code true}, excludes the "l" lock keyword
   * @return list of values that match the filters
   */
  private StringVector selectCandidates(
      String path,
      String value,
      String subject,
      boolean noLock) {
    CapabilityRecord page =
        (LogUtils.isEmpty(path)) ? null : (CapabilityRecord) getPageMap().get(path);
    // Group 2 of a page entry lists its values; as with names, an unknown page or a lone "*"
    // widens the list to every value in the type section.
    StringVector probe = (page == null) ? collectAllValues() : page.getGroup(2);

    if (probe.size() == 1 && "*".equals(probe.get(0))) {
      probe = collectAllValues();
    }

    CapabilityRecord lookup =
        (LogUtils.isEmpty(value)) ? null : findRecord(value);
    StringVector allow = (lookup == null) ? null : lookup.getGroup(1);
    CapabilityRecord need =
        (LogUtils.isEmpty(subject)) ? null : (CapabilityRecord) getSubjectTable().get(subject);
    // With a known subject, a value survives only if one of the types named in the subject's group
    // 1 includes it; an unknown subject imposes no such limit.
    StringVector noset = (need == null) ? null : need.getGroup(1);

    // A value record whose group 1 holds "*" imposes no restriction, the same as having no record
    // at all.
    if (allow != null && allow.contains("*")) {
      allow = null;
    }

    StringVector names = new StringVector();

    for (int i = 0; i < probe.size(); ++i) {
      String name = probe.getString(i);

      if (allow == null || allow.contains(name)) {
        if (noset == null || anyHasValue(name, noset)) {
          if (!noLock || !"l".equals(name)) {
            names.add(name);
          }
        }
      }
    }

    return names;
  }

  /**
   * Determines whether any of the named type records contain the requested
   * value.
   *
   * @param value value being searched for
   * @param names list of type names to inspect
   * @return {@code true} when a match is found
   */
  private boolean anyHasValue(String value, StringVector names) {
    boolean any = false;

    for (int i = 0; i < names.size(); ++i) {
      CapabilityRecord alias = (CapabilityRecord) getTypeTable().get(names.get(i));
      StringVector select;

      if (alias != null) {
        select = alias.getGroup(1);

        if (select.contains(value)) {
          any = true;
          break;
        }
      }
    }

    return any;
  }

  /**
   * Finds the type record whose first value equals the given text.
   *
   * @param value value to search for
   * @return located record or {@code null} when not present
   */
  private CapabilityRecord findRecord(String value) {
    CapabilityRecord show = null;
    Enumeration en = getTypeTable().keyEnumeration();

    while (en.hasMoreElements()) {
      String name = (String) en.nextElement();
      CapabilityRecord test = (CapabilityRecord) getTypeTable().get(name);

      // The match is on the record's first value, not its key, and the first hit in table order
      // wins; a record with no groups returns null here and throws.
      if (test.getValue(0, 0).equals(value)) {
        show = test;
        break;
      }
    }

    return show;
  }

  /**
   * Intersects page and subject vocabularies to keep only the implicit
   * names that apply.
   *
   * @param path page identifier to inspect
   * @param subject subject name used for cross-filtering
   * @return list of implicit names
   */
  private StringVector intersectNames(String path, String subject) {
    CapabilityRecord page =
        (path == null) ? null : (CapabilityRecord) getPageMap().get(path);
    CapabilityRecord need =
        (subject == null) ? null : (CapabilityRecord) getSubjectTable().get(subject);
    // Group 3 of the page and group 2 of the subject each restrict the implicit names; a missing
    // record or a "*" entry lifts that restriction, so both missing yields every implicit key.
    StringVector view = (page == null) ? null : page.getGroup(3);
    StringVector probe = (need == null) ? null : need.getGroup(2);

    if (view != null && view.contains("*")) {
      view = null;
    }

    if (probe != null && probe.contains("*")) {
      probe = null;
    }

    StringVector names = new StringVector();
    Enumeration tease = getImplicitMap().keys();

    while (tease.hasMoreElements()) {
      String name = (String) tease.nextElement();

      if (view != null && !view.contains(name)) {
        continue;
      } else if (probe != null && !probe.contains(name)) {
        continue;
      }

      names.add(name);
    }

    return names;
  }

  /**
   * Lazily builds a vector containing every value found in the type table.
   *
   * @return vector of all possible values
   */
  private StringVector collectAllValues() {
    if (allValues == null) {
      Enumeration en = getTypeTable().keyEnumeration();
      StringVector values = new StringVector();

      while (en.hasMoreElements()) {
        String name = (String) en.nextElement();
        // Values keep first-seen order and each appears once, e.g. types with group 1 "a,b" and
        // "b,c" give a, b, c.
        StringVector group = ((CapabilityRecord) getTypeTable().get(name)).getGroup(1);

        if (group != null) {
          for (int i = 0; i < group.size(); ++i) {
            String value = group.getString(i);

            if (!values.contains(value)) {
              values.add(value);
            }
          }
        }
      }

      allValues = values;
    }

    return allValues;
  }

  /**
   * Lazily collects the unique names exposed in the type table.
   *
   * @return vector of all names
   */
  private StringVector collectAllNames() {
    if (allNames == null) {
      Enumeration en = getTypeTable().keyEnumeration();
      StringVector names = new StringVector();

      while (en.hasMoreElements()) {
        String name = (String) en.nextElement();
        String value = ((CapabilityRecord) getTypeTable().get(name)).getValue(0, 0);

        if (!names.contains(value)) {
          names.add(value);
        }
      }

      allNames = names;
    }

    return allNames;
  }

  // Lazily built lookup tables for each section
  private OrderedMap getTypeTable() {
    if (typeTable == null) {
      typeTable = buildTable(sections, typeSection);
    }

    return typeTable;
  }

  private OrderedMap getSubjectTable() {
    if (subjectTable == null) {
      subjectTable = buildTable(sections, subjectSection);
    }

    return subjectTable;
  }

  private Hashtable getPageMap() {
    if (pageMap == null) {
      pageMap = buildMap(sections, pageSection);
    }

    return pageMap;
  }

  private Hashtable getImplicitMap() {
    if (implicitMap == null) {
      implicitMap = buildMap(sections, implicitSection);
    }

    return implicitMap;
  }

  private Hashtable getAliasMap() {
    if (aliasMap == null) {
      aliasMap = buildMap(sections, aliasSection);
    }

    return aliasMap;
  }

  /**
   * Converts a section's records into a hash table of {@code CapabilityRecord}
   * entries.
   *
   * @param sections map of raw section payloads
   * @param section key identifying which section to read
   * @return hash table mapping names to records
   */
  private static Hashtable buildMap(Hashtable sections, String section) {
    // Records with the same name overwrite earlier ones, so the last entry for a name wins;
    // records without a name are stored under a null key, which Hashtable rejects with an
    // exception.
    Hashtable map = new Hashtable();
    ObjectVector table = (ObjectVector) sections.get(section);

    if (table != null) {
      for (int i = 0; i < table.size(); ++i) {
        CapabilityRecord record = (CapabilityRecord) table.get(i);
        map.put(record.getName(), record);
      }
    }

    return map;
  }

  /**
   * Builds an ordered map from records associated with a specific section.
   *
   * @param sections map of raw section payloads
   * @param section    identifier of the section to parse
   * @return ordered map keyed by record name
   */
  private static OrderedMap buildTable(Hashtable sections, String section) {
    // Unlike buildMap, this keeps the section's entry order, which resolveName and findRecord rely
    // on for "first" results.
    OrderedMap map = new OrderedMap();
    ObjectVector table = (ObjectVector) sections.get(section);

    if (table != null) {
      for (int i = 0; i < table.size(); ++i) {
        CapabilityRecord record = (CapabilityRecord) table.get(i);
        map.put(record.getName(), record);
      }
    }

    return map;
  }

  /**
   * Converts one pipe-delimited entry into a {@code CapabilityRecord}.
   *
   * @param blob raw entry text such as "name=value1:value2"
   * @return structured record for the entry
   */
  private static CapabilityRecord parseRecord(String blob) {
    // Text before "=" becomes the record name; without "=" the record is unnamed and the whole
    // text is the value part.
    StringVector hunks = StringUtils.splitToStrings(blob, "=");
    String sect = null, value;

    if (hunks.size() > 1) {
      sect = hunks.getString(0).trim();
      value = hunks.getString(1).trim();
    } else {
      value = hunks.getString(0).trim();
    }

    // ":" separates groups and "," separates items within a group; empty groups are dropped, so
    // later groups shift down, e.g. "x=a::b" yields groups [a] and [b].
    hunks = StringUtils.splitToStrings(value, ":");
    ObjectVector table = new ObjectVector();

    for (int i = 0; i < hunks.size(); ++i) {
      String hunk = hunks.getString(i);

      // empty items are skipped
      if (LogUtils.isNotEmpty(hunk)) {
        table.add(StringUtils.splitToStrings(hunk, ","));
      }
    }

    return new CapabilityRecord(sect, table);
  }

  /**
   * Fills the section map with tables derived from the raw policy text.
   *
   * @param sections map to populate with parsed sections
   * @param access raw policy text to parse
   */
  private static void parseSections(Hashtable sections, String access) {
    if (!LogUtils.isEmpty(access)) {
      ObjectVector table = null;
      StringVector hunks = StringUtils.splitToStrings(access, "|");

      for (int i = 0; i < hunks.size(); ++i) {
        String hunk = hunks.getString(i);

        // Any chunk starting with "#" opens a new section, and entries before the first marker are
        // discarded.
        if (hunk.startsWith("#")) {
          table = new ObjectVector();
          sections.put(hunk, table);
        } else if (table != null) {
          table.add(parseRecord(hunk));
        }
      }
    }
  }

  /**
   * Reports whether a name is listed in the default section.
   *
   * @param sect candidate name
   * @return {@code true} when the name is considered a default
   */
  public boolean isDefaultName(String sect) {
    // The set is built on the first call with a non-empty name; calls before that find no
    // defaults.
    if (defaultSet == null && LogUtils.isNotEmpty(sect)) {
      defaultSet = new StringVector();

      if (LogUtils.isNotEmpty(sect)) {
        ObjectVector records = (ObjectVector) sections.get(defaultSection);

        if (records != null) {
          for (Iterator iter = records.iterator(); iter.hasNext(); ) {
            StringVector names = ((CapabilityRecord)iter.next()).getGroup(0);
            defaultSet.addAll(names);
          }
        }
      }
    }

    return defaultSet != null && defaultSet.contains(sect);
  }

  /**
   * Parsed representation of a policy entry: an optional name and groups of
   * values.
   */
  private static class CapabilityRecord {
    private final String sect;
    private final ObjectVector table;

    private String getName() {
      return sect;
    }

    private CapabilityRecord(String sect, ObjectVector table) {
      this.sect = sect;
      this.table = table;
    }

    /**
     * Returns null rather than throwing when either the group or the item index is out of range.
     */
    private String getValue(int index, int value) {
      if (table.size() > index) {
        StringVector names = (StringVector) table.get(index);

        if (names.size() > value) {
          return names.getString(value);
        }
      }

      return null;
    }

    private StringVector getGroup(int index) {
      return table.size() > index
          ? (StringVector) table.get(index)
          : new StringVector();
    }

    @Override
    public String toString() {
      return "CapabilityRecord[" + sect + "]=" + table;
    }
  }
}
