/*
 * Marks the two section rows of the exercise list with special contract ids. fromCode returns the
 * type whose code equals the contract's id. It returns null for a null contract or any other id,
 * and ExerciseListRow treats null as a regular position.
 */
package atws.activity.exercise;

import contract.ComboContract;

enum SectionType {

    LONG_POSITIONS_SECTION(1, -123),
    SHORT_POSITIONS_SECTION(1, -234);

    private final int group;
    private final int code;

    public int getCode() {
        return code;
    }

    SectionType(int group, int code) {
        this.group = group;
        this.code = code;
    }

    public static SectionType fromCode(ComboContract contract) {
        if (contract == null) {
            return null;
        }
        final int code = contract.getConId();
        final SectionType[] values = values();
        for (SectionType v : values) {
            if (v.getCode() == code) {
                return v;
            }
        }
        return null;
    }
}
