package atws.shared.app2;

import atws.shared.columns.Flag;

/**
 * Gives the text of a row's field (by its FIX tag), for the columns that show it and sort by it.
 */
public interface LabelFormatter {
    /**
     * The value of the field as the row holds it; the flags choose the side (call or put, bid or
     * ask) where the row has two.
     */
    String getCellText(int id, Flag flags);

    /** The text as shown; rows that show another record than the one they hold override it. */
    default String getFormattedText(int id, Flag flags) {
        return getCellText(id, flags);
    }

    /** The text a column shows. */
    default String getFixValue(int id, Flag flags) {
        return getFormattedText(id, flags);
    }

    /** The text a column sorts by (the held value). */
    default String getSortValue(int id, Flag flags) {
        return getCellText(id, flags);
    }
}
