/*
 * Feeds exercise rows to a RecyclerView on top of the portfolio table adapter. createDataProvider
 * builds the exercise model and its row builder. The constructor reuses the activity's loader, or
 * creates one around the model returned by applySortAndRefresh. Section marker rows get their own
 * view type and a holder with one cell showing the long or short positions label; every other row
 * uses the base handling. An optional empty view is shown or hidden before each table update,
 * depending on whether any rows exist.
 */
package atws.activity.exercise;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.portfolio.PortfolioType;
import app.portfolio.SortOrder;
import app.rows.Row;

import atws.activity.portfolio.PortfolioTableAdapter;
import atws.app.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.FixedColumnRowLayout;
import atws.shared.ui.table.ProxyTableModel;
import atws.shared.ui.table.TableModel;

import java.util.ArrayList;
import java.util.List;

class OptionExerciseListAdapter extends PortfolioTableAdapter<ExerciseListRow> {

    /**
     * Taken from the activity when it has one, so an existing loader is reused instead of being
     * replaced.
     */
    private OptionExerciseLoader loader;
    private TextView emptyView;

    OptionExerciseLoader getRowLayoutId() {
        return loader;
    }

    /**
     * Despite its name, this returns the data provider (TableModel.applySortAndRefresh) cast to
     * OptionExerciseModel.
     */
    OptionExerciseModel getHeaderLayoutId() {
        return (OptionExerciseModel) applySortAndRefresh();
    }

    private OptionExerciseListActivity getOptionActivity() {
        return (OptionExerciseListActivity) getActivity();
    }

    OptionExerciseListAdapter(OptionExerciseListActivity a, OptionExerciseModel dataProvider) {
        super(a,
                dataProvider,
                R.layout.option_exercise_list_row,
                -1,
                R.layout.table_header_row,
                OptionExerciseModel.getColumns());

        OptionExerciseLoader savedState = a.getWindowComponent();
        loader = savedState != null ? savedState : new OptionExerciseLoader(getHeaderLayoutId(), a.getActivityState());

        // Stable ids tell RecyclerView that an item id stays with the same row across updates, so
        // views can be reused and animated by id.
        setHasStableIds(true);
    }

    @Override
    protected ProxyTableModel createDataProvider(TableModel t) {
        // Built for open exchange positions with server-side sorting, a page size equal to the
        // activity's column count, a zero map id and no visible range. The cast requires the table
        // model passed in to be this adapter.
        return new OptionExerciseModel(
                (OptionExerciseListAdapter) t,
                PortfolioType.OPEN_EXCHANGE,
                SortOrder.SORT_SERVER,
                true,
                getOptionActivity().getColumnCount(),
                0,
                null,
                null
        );
    }

    // view type 15 is the section row, 3 the regular row
    @Override
    protected int getRowViewType(ExerciseListRow row) {
        return row.isSectionRow() ?
                15 :
                ROW_VIEW_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 15:
                // Section rows skip the base holder creation, so they use the section layout
                // instead of the column layout.
                return createSectionHolder(parent, viewType);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    private RecyclerView.ViewHolder createSectionHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType, R.layout.option_exercise_list_section_row);
    }

    /**
     * Inflates the layout as a fixed-only row whose cells come from createCellsFor, so the base
     * binding (RowHolder.bind) reaches them.
     */
    private RecyclerView.ViewHolder inflateViewHolder(ViewGroup parent, int viewType, int layoutId) {
        View view = inflater.inflate(layoutId, parent, false);
        // For the section view type this returns the single SectionHolder; the headerRow flag is
        // not used on that path.
        List<CellHolder> cells = createCellsFor(true, view, getTableModel(), viewType);
        return new RowHolder(view, createFixedRowHolder(view, cells), null);
    }

    @Override
    protected List<CellHolder> createCellsFor(boolean headerRow, View parent, ColumnLayout columnLayout, int viewType) {
        switch (viewType) {
            case 15:
                // A section row has exactly one cell, which carries the section name.
                return buildSectionColumns(parent, viewType, new SectionHolder(parent));
            default:
                return super.createCellsFor(headerRow, parent, columnLayout, viewType);
        }
    }

    private List<CellHolder> buildSectionColumns(View parent, int viewType, CellHolder result) {
        bindCell(parent, viewType, result);
        final List<CellHolder> list = new ArrayList<CellHolder>();
        list.add(result);
        return list;
    }

    /**
     * The view shown instead of the rows while there are none; updated before each table update.
     */
    void setEmptyView(TextView emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    private void updateEmptyView() {
        if (emptyView != null) {
            // An empty row list shows the view, and any row, including a section row, hides it.
            emptyView.setVisibility(getRows().isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onBeforeUpdate() {
        super.onBeforeUpdate();
        updateEmptyView();
    }

    @Override
    protected boolean hasSummaryRow() {
        // The exercise list has no totals row; section rows are ordinary rows with their own view
        // type.
        return false;
    }

    private static class SectionHolder extends CellHolder {
        /**
         * Looked up once when the class loads and shared by every section holder.
         */
        private final static String longLabel = ResourceLookup.getString(R.string.LONG_POSITIONS);
        private final static String shortLabel = ResourceLookup.getString(R.string.SHORT_POSITIONS);

        private final TextView nameView;

        SectionHolder(View parent) {
            super(parent);
            nameView = (TextView) parent.findViewById(R.id.option_exercise_section_name);

            // tell the fixed layout that this part of the table is not scrollable
            final FixedColumnRowLayout rowLayout = (FixedColumnRowLayout) parent.findViewById(R.id.option_exercise_section_row);
            rowLayout.setScrollable(false);
        }

        @Override
        public void bind(Row position) {
            // Other row types leave the label as it was. A section row whose type matches neither
            // section gets an empty label.
            if (position instanceof ExerciseListRow) {
                final SectionType sectionType = ((ExerciseListRow) position).getSectionType();
                nameView.setText(sectionType == SectionType.LONG_POSITIONS_SECTION ? longLabel :
                        sectionType == SectionType.SHORT_POSITIONS_SECTION ? shortLabel : "");
            }
        }
    }
}
