/*
 * Persists three pieces of CD section layout as one delimited string: a map from section to
 * checked flag, an ordered set of section id strings, and an ordered set of recently used section
 * id strings. load splits the string on the section delimiter into parts and splits each part on
 * the item delimiter. Items of the first part are further split into a name and a flag. After
 * parsing, load adds every currently available section that the saved data lacked, using that
 * section's default flag. serialize writes the same three parts back in the same order and keeps
 * at most the newest 50 recent ids.
 */
package atws.shared.persistent;

import app.LogUtils;
import messages.Strings;
import messages.core.FixTag;
import properties.Loadable;
import properties.TextSerializable;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Storage for sorting of CD pager sections.
 */
public class CdSectionIdsStorage implements Loadable, TextSerializable {
    private static final String ITEM_SEPARATOR = Strings.ITEM_DELIMITER;
    private static final String SECTION_SEPARATOR = Strings.SECTION_DELIMITER;
    /**
     * Separates a section name from its checked flag inside one item of the first part.
     */
    private static final String FIELD_SEPARATOR = new String(new char[]{'\u001F'});

    /**
     * Insertion ordered, and serialize writes entries in this order.
     */
    private Map<CdSectionWrapperId, Boolean> checkedSections;
    private LinkedHashSet<String> sectionIds;
    private LinkedHashSet<String> recentSectionIds;

    /**
     * Creates storage
     */
    public CdSectionIdsStorage() {
        checkedSections = new LinkedHashMap<>();
        sectionIds = new LinkedHashSet<>();
        recentSectionIds = new LinkedHashSet<>();
    }

    /**
     * Returns the held map itself, unlike the set getters, which return copies. A caller's changes
     * to it are therefore written by the next serialize.
     */
    public Map<CdSectionWrapperId, Boolean> getCheckedSections() {
        return checkedSections;
    }

    public LinkedHashSet<String> getSectionIds() {
        return new LinkedHashSet<>(sectionIds);
    }

    public LinkedHashSet<String> getRecentSectionIds() {
        return new LinkedHashSet<>(recentSectionIds);
    }

    /**
     * Copies the argument, so later changes to the caller's map are not seen here.
     */
    public void setCheckedSections(Map<CdSectionWrapperId, Boolean> sections) {
        checkedSections = new LinkedHashMap<>(sections);
    }

    public void setSectionIds(LinkedHashSet<String> names) {
        sectionIds = new LinkedHashSet<>(names);
    }

    public void setRecentSectionIds(LinkedHashSet<String> names) {
        recentSectionIds = new LinkedHashSet<>(names);
    }

    /**
     * @param persistentData checked sections, section ids and recent section ids, separated by the section separator
     */
    @Override
    public void load(String persistentData) {
        // Parsed into locals and assigned to the fields only at the end, so all three fields are
        // replaced together once parsing finishes.
        LinkedHashSet<String> sections = new LinkedHashSet<>();
        LinkedHashSet<String> recentSections = new LinkedHashSet<>();
        Map<CdSectionWrapperId, Boolean> checkedSections = new LinkedHashMap<>();

        if (persistentData != null) {
            String[] sectionsParts = persistentData.split(SECTION_SEPARATOR);
            // The part index decides how items are read: 0 holds name/flag pairs, 1 holds section
            // ids and 2 holds recent ids. Any further parts are ignored by the empty default
            // branch.
            for (int i = 0; i < sectionsParts.length; i++) {
                String[] items = sectionsParts[i].split(ITEM_SEPARATOR);
                for (final String item : items) {
                    // Skips blank items, such as those produced by an empty part or by two item
                    // delimiters in a row.
                    if (LogUtils.isEmpty(item)) {
                        continue;
                    }
                    switch (i) {
                        case 0:
                            String[] chunk = item.split(FIELD_SEPARATOR);
                            String sectionplayName = chunk.length > 0 ? chunk[0] : null;
                            String checked = chunk.length > 1 ? chunk[1] : null;
                            // fromName logs and returns null for an unknown name, so unknown
                            // sections are dropped. Unavailable sections are dropped too. They can
                            // reappear later through includeNewSections, but with their default
                            // flag rather than the saved one.
                            CdSectionWrapperId section = LogUtils.isNotEmpty(sectionplayName) ? CdSectionWrapperId.fromName(sectionplayName) : null;
                            if (section != null && section.isAvailable()) {
                                // A missing or empty flag counts as checked. For example, an item
                                // holding only a name with no field separator is stored as true.
                                boolean sectionChecked = LogUtils.isNotEmpty(checked) ? FixTag.parseBoolean(checked) : true;
                                checkedSections.put(section, sectionChecked);
                            }
                            break;
                        case 1:
                            sections.add(item);
                            break;
                        case 2:
                            recentSections.add(item);
                            break;
                        default:
                    }
                }
            }
        } else {
            // Only a null input seeds MKT_DATA. An empty string leaves all three collections
            // empty, because its single blank item is skipped.
            sections.add(CdSectionWrapperId.MKT_DATA.getName());
        }

        // initialize any wrapper that has been added of exited recently.
        includeNewSections(checkedSections);

        this.checkedSections = new LinkedHashMap<>(checkedSections);
        this.sectionIds = sections;
        this.recentSectionIds = recentSections;
    }

    /**
     * Mutates the map passed in. Each available section that is absent gets its default flag and
     * is logged. New sections are appended in getAvailableSections order after the saved entries.
     */
    private static void includeNewSections(Map<CdSectionWrapperId, Boolean> checkedSections) {
        final Map<CdSectionWrapperId, Boolean> availableSections = CdSectionWrapperId.getAvailableSections();

        for (CdSectionWrapperId section : availableSections.keySet()) {
            if (!checkedSections.keySet().contains(section)) {
                checkedSections.put(section, section.isCheckedByDefault());

                LogUtils.logValue(
                        String.format("CdSectionIdsStorage.includeNewSectionsIfNeeded: added new \"%s\" checked %s by default.",
                                section,
                                section.isCheckedByDefault() ? "ON" : "OFF"),
                        true);
            }
        }
    }

    @Override
    public String serialize() {
        StringBuilder persistentData = new StringBuilder();
        // First part: each entry is written as name, field separator and formatted flag. The item
        // separator goes only between entries.
        for (CdSectionWrapperId sectionId : checkedSections.keySet()) {
            if (persistentData.length() > 0) {
                persistentData.append(ITEM_SEPARATOR);
            }
            Boolean checked = checkedSections.get(sectionId);
            persistentData
                    .append(sectionId.getName())
                    .append(FIELD_SEPARATOR)
                    .append(FixTag.formatBoolean(checked));
        }
        persistentData.append(SECTION_SEPARATOR);
        // Marks where this part starts, so the separator test below ignores the earlier parts.
        int length = persistentData.length();
        for (String sectionName : sectionIds) {
            if (persistentData.length() > length) {
                persistentData.append(ITEM_SEPARATOR);
            }
            persistentData.append(sectionName);
        }
        persistentData.append(SECTION_SEPARATOR);
        length = persistentData.length();
        // Keeps only the newest 50 recent ids by skipping the oldest ones in insertion order. With
        // 53 ids, skip is 3 and the first three are omitted; with 10 ids, skip is 0.
        int skip = Math.max(0, recentSectionIds.size() - 50);
        for (String sectionName : recentSectionIds) {
            if (skip > 0) {
                skip--;
                continue;
            }
            if (persistentData.length() > length) {
                persistentData.append(ITEM_SEPARATOR);
            }
            persistentData.append(sectionName);
        }

        return persistentData.toString();
    }
}
