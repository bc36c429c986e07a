package atws.shared.app2;

import atws.shared.columns.Flag;

/**
 * Formats label text.
 */
public interface LabelFormatter {
    /**
     * Both methods take the same id and flags; only the length of the result differs.
     */
    String formatShort(int id, Flag flags);

    String formatFull(int id, Flag flags);
}
