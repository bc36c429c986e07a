package atws.activity.exercise;

import app.market.Order;
import data.table.model.ColumnModel;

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
        // A row is a section header when its contract's conId matches a SectionType code.
        return SectionType.fromCode(getPosition().getContract());
    }

    boolean isSectionRow() {
        return getSectionType() != null;
    }
}
