/*
 * Table model for the exercise list. The constructor installs an ExerciseRowBuilder presenter that
 * takes this model as its data provider. createRow turns each position into an ExerciseListRow, so
 * every row can be checked for a section marker. Columns come from the option exercise layout.
 */
package atws.activity.exercise;

import app.market.Order;
import app.portfolio.PortfolioType;
import app.portfolio.SortOrder;
import data.table.model.ColumnModel;

import atws.activity.portfolio.PortfolioTableBase;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.ColumnLayout;

class OptionExerciseModel extends PortfolioTableBase {

    OptionExerciseModel(
            OptionExerciseListAdapter adapter,
            PortfolioType group,
            SortOrder sortOrder,
            boolean isServerSort,
            int pageSize,
            int mapId,
            Integer firstVisibleItem,
            Integer lastVisibleItem) {
        super(adapter);
        // The builder receives this model itself, so the presenter and the model refer to each
        // other from construction on.
        setPresenter(new ExerciseRowBuilder(this, group, sortOrder, isServerSort, pageSize, mapId, firstVisibleItem, lastVisibleItem));
    }

    public static ColumnLayout getColumns() {
        return BaseLayoutManager.getOptionExerciseLayout();
    }

    /**
     * Drops the rows and subscribes again, so the rows follow the current exercise filter.
     */
    @Override
    public void reload() {
        reloadData();
    }

    @Override
    public ColumnModel createRow(final Order p) {
        return new ExerciseListRow(p);
    }
}
