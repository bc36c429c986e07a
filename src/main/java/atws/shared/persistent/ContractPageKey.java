/*
 * Wraps one CdSectionWrapperId so sections can key the flag maps. Equality and hash follow the
 * wrapped section, so the constants, instances made by of() and keys built by fromSections are
 * interchangeable. defaults() runs the available sections through fromSections, which keeps their
 * order and on/off values.
 */
package atws.shared.persistent;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A contract details page section as a key of the section flags: its code is the stored section
 * name.
 */
public final class ContractPageKey {

    public static final ContractPageKey PERFORMANCE_DETAILS = new ContractPageKey(CdSectionWrapperId.PERFORMANCE_DETAILS);
    public static final ContractPageKey FUND = new ContractPageKey(CdSectionWrapperId.FUND);
    public static final ContractPageKey CALENDAR = new ContractPageKey(CdSectionWrapperId.CALENDAR);

    private final CdSectionWrapperId section;

    private ContractPageKey(CdSectionWrapperId section) {
        this.section = section;
    }

    /**
     * Returns a fresh instance on each call, yet it equals the matching constant because equality
     * looks only at the section.
     */
    public static ContractPageKey of(CdSectionWrapperId section) {
        return new ContractPageKey(section);
    }

    public String code() {
        return section.getName();
    }

    public CdSectionWrapperId section() {
        return section;
    }

    /** The available sections with their default on/off state, in display order. */
    public static Map<ContractPageKey, Boolean> defaults() {
        return fromSections(CdSectionWrapperId.getAvailableSections());
    }

    /**
     * A null map yields an empty map. Entries with a null section are skipped, while null values
     * are kept. The LinkedHashMap keeps the input's iteration order.
     */
    static Map<ContractPageKey, Boolean> fromSections(Map<CdSectionWrapperId, Boolean> sections) {
        Map<ContractPageKey, Boolean> result = new LinkedHashMap<>();
        if (sections != null) {
            for (Map.Entry<CdSectionWrapperId, Boolean> e : sections.entrySet()) {
                if (e.getKey() != null) {
                    result.put(new ContractPageKey(e.getKey()), e.getValue());
                }
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Compares the wrapped sections by reference, which agrees with hashCode delegating to the
        // section.
        return o instanceof ContractPageKey && ((ContractPageKey) o).section == section;
    }

    @Override
    public int hashCode() {
        return section.hashCode();
    }

    @Override
    public String toString() {
        return code();
    }
}
