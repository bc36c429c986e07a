/*
 * Wraps one portfolio position as a table row that cannot be selected, and decides whether it is a
 * section marker. The position's contract is looked up among the SectionType codes, and a match
 * makes the row a section heading instead of an option position.
 */
package atws.activity.exercise;

import app.market.Order;
import data.table.model.ColumnModel;
import pricing.MarketRecord;

class ExerciseListRow extends ColumnModel {

    @Override
    public boolean isSelectable() { return false; }

    ExerciseListRow(Order position) {
        super(position);
    }

    @Override
    public String toString() {
        return "OptionExerciseListRow" +
                "[position=" +
                getPosition() +
                "]";
    }

    SectionType getSectionType() {
        MarketRecord record = getPosition().getContract();
        // A position without a contract gives a null section type, so it is shown as a regular
        // row.
        return SectionType.fromCode(record != null ? record.contractId() : null);
    }

    boolean isSectionRow() {
        return getSectionType() != null;
    }

    /**
     * Section marker rows stand for a whole section (long or short positions), not for one
     * position.
     */
    boolean isSummary() {
        return isSectionRow();
    }
}
