package atws.shared.activity.partitions;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.LogUtils;
import app.market.PositionDetails;
import app.market.SnapshotTracker;
import atws.shared.AppResources;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;
import atws.shared.ui.table.AdjustableTextView;

import java.util.ArrayList;
import java.util.List;

import pricing.MarketRecord;
import pricing.TradingControl;

/**
 * Details table shown below the selected partition item, contains
 * information about current aggregation strategy and metrics.
 */
public class PartitionDetailsTable {
    /**
     * The balance (header) row uses the header theme, while the total row and data rows use the
     * row theme.
     */
    private static final PartitionTheme plainRowTheme = PartitionTheme.rowTheme;
    private static final PartitionTheme totalRowTheme = PartitionTheme.headerTheme;
    private ArrayList<DetailRow> rows;
    private LayoutInflater inflater;
    private View view;
    private LinearLayout detailsContainer;
    private int indent;

    /**
     * Checks if this component is available in current context
     */
    public static boolean isAvailable() {
        // Both the read-only trading state and the app host must allow partitions.
        return TradingControl.getInstance().getReadOnlyState().allowsPartitions() && ComponentLocator.getAppHost().partitionsEnabled();
    }

    /**
     * Constructor.
     *
     * @param inflater inflater for the table rows
     * @param view     view containing the details container
     */
    public PartitionDetailsTable(LayoutInflater inflater, View view) {
        this.inflater = inflater;
        this.view = view;
        // 13sp converted to pixels for the current display density. It is used as the left margin
        // of the PnL cell in the balance and total rows.
        indent = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, this.view.getContext().getResources().getDisplayMetrics());
        rows = new ArrayList<>();
    }

    /**
     * Updates table at the main activity bellow the chart to show current aggregation details.
     *
     * @param tickObject    {@link MarketRecord} object of a highlighted partition or null if
     *                      nothing is selected.
     */
    public void updateDetails(MarketRecord tickObject) {
        final SnapshotTracker aggregationHolder = tickObject == null ? null : tickObject.getTickBuffer();

        final List<PositionDetails> aggregationHolders = aggregationHolder == null ? null : aggregationHolder.getActiveItems();
        int aggSize = aggregationHolders == null ? 0 : aggregationHolders.size();
        // Expected child count: none for an empty set; balance plus one row for a single item;
        // balance, total and one row per item otherwise. For example, 3 items give 5 views.
        int viewSize = aggSize == 0 ? 0 : (aggSize == 1 ? 2 : aggSize + 2);

        // Update table only on adding/removing rows
        if ((detailsContainer == null ? 0 : detailsContainer.getChildCount()) != viewSize) {
            // Initialize table
            if (detailsContainer == null) {
                // The container is found lazily on first use. When the row count is unchanged, the
                // existing row views are reused and only their values change.
                detailsContainer = (LinearLayout) view.findViewById(AppResources.ViewIds.partitionDetailsContainer);
            }
            if (detailsContainer != null) {
                detailsContainer.removeAllViews();
            }
            // Clear row set
            rows.clear();
            if (aggSize > 0) {
                // Adding first record always balance
                addRow(DetailRow.BALANCE_ROW);
                if (aggSize > 1) {
                    addRow(DetailRow.TOTAL_ROW);
                }
                // Adding needed rows
                for (int i = 0; i < aggSize; i++) {
                    addRow(DetailRow.PLAIN_ROW);
                }
            }
        }

        // Update view data
        if (aggSize > 0) {
            // Update tick info row (description, metrics...)
            updateTotalCaption(tickObject);
            // The total row exists only when there is more than one item, matching how the rows
            // were built.
            if (aggSize > 1) {
                // Update total row
                updateTotalRow(aggregationHolder, tickObject.isShowMarker());
            }
            // Update values
            updateRows(aggregationHolders, tickObject.isShowMarker());
        }
    }

    /**
     * Creates a new row into table
     *
     * @param type {@link DetailRow} row type
     */
    private void addRow(int type) {
        DetailRow row = new DetailRow(type);
        detailsContainer.addView(row.getRowView());
        rows.add(row);
    }

    /**
     * Updates values in rows
     *
     * @param aggregationList list of {@link PositionDetails} objects, each object in this list
     *                        responds for particular data row in table
     * @param showMarker      true is this tick object is selected and should be displayed in
     *                        the italic style
     */
    private void updateRows(final List<PositionDetails> aggregationList, boolean showMarker) {
        int size = aggregationList.size();
        int dataRows = rows.size();
        // Data rows start after the balance row, and also after the total row when one exists.
        // This mirrors the row layout built in updateDetails.
        int offset = size > 1 ? 2 : 1;
        for (int i = 0; i < size; i++) {
            int row = i + offset;
            // Skips items that have no row built for them.
            if (dataRows <= row) continue;
            DetailRow dataRow = rows.get(row);
            final PositionDetails aggregationHolder = aggregationList.get(i);
            int color = aggregationHolder.getCategory();
            dataRow.getColorIndicator().setBackgroundColor(color);
            setRowBold(dataRow, showMarker);
            setCaption(dataRow.getCaptionView(), aggregationHolder.getClientCode());
            setColoredText(dataRow.getTheme(), dataRow.getPnlView(), getValueText(aggregationHolder));
            setPosText(dataRow.getPosView(), aggregationHolder.getFullPath());
            setMktValText(dataRow.getMktValView(), aggregationHolder.getMaxValue());
        }
    }

    /**
     * Updates Total row, which contains total Pnl, Pos, and Mkt Val of every strategy
     * in the current partition amount
     *
     * @param aggregationHolder object containing total info
     * @param showMarker        true is this tick object is selected and should be displayed in
     *                          the italic style
     */
    private void updateTotalRow(SnapshotTracker aggregationHolder, boolean showMarker) {
        // The totals come from findTrailing. If it returns null, the total row keeps its previous
        // values.
        PositionDetails totalAggregationHolder = aggregationHolder.findTrailing();
        if (totalAggregationHolder != null && rows.size() > 1) {
            DetailRow totalRow = rows.get(1);
            setRowBold(totalRow, showMarker);
            setColoredText(totalRow.getTheme(), totalRow.getPnlView(), getValueText(totalAggregationHolder));
            setPosText(totalRow.getPosView(), totalAggregationHolder.getFullPath());
            setMktValText(totalRow.getMktValView(), totalAggregationHolder.getMaxValue());
        }
    }

    /**
     * Gets PnL text of the given {@link PositionDetails}
     *
     * @param ah {@link PositionDetails}
     * @return PnL text
     */
    private String getValueText(PositionDetails ah) {
        // Which PnL value is shown depends on host support. When selection is supported, the user
        // preference for including open positions decides it.
        return ComponentLocator.getAppHost().pnlSelectionSupported() ? ah.selectLimit(AppPreferences.instance.isPnlIncludeOpenPosition()) : ah.getFupLimit();
    }

    /**
     * Updates Caption of the table's first row
     *
     * @param model {@link MarketRecord} object which provides the current strategy name
     */
    private void updateTotalCaption(MarketRecord model) {
        if (rows.size() > 0) {
            DetailRow row0 = rows.get(0);
            String byStrategy = model.getDisplayName();
            byStrategy = ResourceLookup.getFormattedString(AppResources.StringRes.BY_STRATEGY, byStrategy);
            setCaption(row0.getCaptionView(), byStrategy);
        }
    }

    /**
     * Sets caption text
     *
     * @param caption    view to set the text
     * @param captionStr the text
     */
    private static void setCaption(AdjustableTextView caption, String captionStr) {
        caption.setText(captionStr);
    }

    /**
     * Colorizes the value text according to the set value
     *
     * @param theme row theme that contains color info
     * @param view  view to colorize
     * @param value the value from which proper color will be found
     */
    private static void setColoredText(PartitionTheme theme, AdjustableTextView view, String value) {
        value = LogUtils.format(value);
        setPnlText(view, value);
        // The color is chosen from the sign of the formatted text: a leading "-" means negative.
        // Anything else, including an empty value, counts as positive.
        view.setTextColor(value.startsWith("-") ? theme.getNegativeColor() : theme.getPositiveColor());
    }

    /**
     * Sets the PnL value to the table cell
     *
     * @param view cell to set the value
     * @param text the value
     */
    private static void setPnlText(AdjustableTextView view, String text) {
        view.setText(text);
    }

    /**
     * Sets the Position value to the table cell
     *
     * @param view cell to set the value
     * @param text the value
     */
    private static void setPosText(AdjustableTextView view, String text) {
        view.setText(text);
    }

    /**
     * Sets the Market Value to the table cell
     *
     * @param view cell to set the value
     * @param text the value
     */
    private static void setMktValText(AdjustableTextView view, String text) {
        view.setText(text);
    }

    /**
     * Makes each Mkt Val and PnL value italic or regular according to a selection state
     *
     * @param dataRow  row to change
     * @param showBold whether row should be italic or regular
     */
    private static void setRowBold(DetailRow dataRow, boolean showBold) {
        setBold(dataRow.getMktValView(), showBold);
        setBold(dataRow.getPnlView(), showBold);
    }

    /**
     * Sets Mkt Val and PnL value style to italic or regular
     *
     * @param view     value view
     * @param showBold whether row should be italic or regular
     */
    private static void setBold(TextView view, boolean showBold) {
        // Despite the name, the selected state is shown in italic, not bold.
        view.setTypeface(null, showBold ? Typeface.ITALIC : Typeface.NORMAL);
    }

    /**
     * Stores every value cell of a row in the table
     */
    private class DetailRow {
        /**
         * Row kinds passed to the constructor. Rows are created in the order balance, total (when
         * present), then the data rows.
         */
        public static final int BALANCE_ROW = 0;
        public static final int TOTAL_ROW = 1;
        public static final int PLAIN_ROW = 2;
        private View rowView;
        private AdjustableTextView captionView;
        private AdjustableTextView pnlView;
        private AdjustableTextView posView;
        private AdjustableTextView mktValView;
        private View colorIndicator;
        private PartitionTheme theme;

        public View getRowView() {
            return rowView;
        }

        public AdjustableTextView getCaptionView() {
            return captionView;
        }

        public AdjustableTextView getPnlView() {
            return pnlView;
        }

        public AdjustableTextView getPosView() {
            return posView;
        }

        public AdjustableTextView getMktValView() {
            return mktValView;
        }

        public View getColorIndicator() {
            return colorIndicator;
        }

        public PartitionTheme getTheme() {
            return theme;
        }

        /**
         * Constructor for the special rows
         */
        public DetailRow(int type) {
            // The parent is passed so the row gets the container's layout params, but it is not
            // attached here. addRow attaches it.
            rowView = inflater.inflate(AppResources.LayoutIds.partition_details_table_row, detailsContainer, false);
            captionView = (AdjustableTextView) rowView.findViewById(AppResources.ViewIds.partitionCaption);
            pnlView = (AdjustableTextView) rowView.findViewById(AppResources.ViewIds.partitionPnl);
            posView = (AdjustableTextView) rowView.findViewById(AppResources.ViewIds.partitionPos);
            mktValView = (AdjustableTextView) rowView.findViewById(AppResources.ViewIds.partitionMktVal);
            colorIndicator = rowView.findViewById(AppResources.ViewIds.partitionColorIndicator);
            switch (type) {
                /**
                 * Balance row is the first row, which contains indication of PnL, Position and Mkt Val
                 */
                case BALANCE_ROW:
                    theme = totalRowTheme;
                    bindBalanceRow();
                    applyTheme();
                    break;
                /**
                 * Total row contains total amount of PnL, Position and Mkt Val of every strategy in this
                 * partition
                 */
                case TOTAL_ROW:
                    // The total row skips applyTheme and sets bold typefaces directly in
                    // bindTotalRow.
                    theme = plainRowTheme;
                    bindTotalRow();
                    break;
                /**
                 * Plain row contains strategy name and respective PnL, Position and Mkt Val metric amounts
                 */
                case PLAIN_ROW:
                    theme = plainRowTheme;
                    applyTheme();
                    break;
            }
        }

        /**
         * Initializes views for the balance row
         */
        private void bindBalanceRow() {
            colorIndicator.setVisibility(View.GONE);
            applyLeftMargin();
            setPnlText(pnlView, PartitionsDelegate.getPlTitle(false));
            setPosText(posView, ResourceLookup.getString(AppResources.StringRes.POS));
            setMktValText(mktValView, ResourceLookup.getString(AppResources.StringRes.MKT_VAL_SP));
        }

        /**
         * Initializes views for the total row
         */
        private void bindTotalRow() {
            String totalStr = ResourceLookup.getString(AppResources.StringRes.TOTAL);
            colorIndicator.setVisibility(View.GONE);
            applyLeftMargin();
            setCaption(captionView, totalStr);
            captionView.setTypeface(Typeface.DEFAULT_BOLD);
            pnlView.setTypeface(Typeface.DEFAULT_BOLD);
            posView.setTypeface(Typeface.DEFAULT_BOLD);
            mktValView.setTypeface(Typeface.DEFAULT_BOLD);
        }

        /**
         * Initializes view fonts according to the theme
         */
        private void applyTheme() {
            captionView.setTypeface(theme.getCaptionTypeface());
            pnlView.setTypeface(theme.getPnlTypeface());
            posView.setTypeface(theme.getPosTypeface());
            mktValView.setTypeface(theme.getMktValTypeface());
        }

        /**
         * Creates indent before the PnL value view
         */
        private void applyLeftMargin() {
            // This requires the PnL view's layout params to be margin params, as supplied by the
            // container.
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) pnlView.getLayoutParams();
            p.leftMargin = indent;
            pnlView.setLayoutParams(p);
        }
    }
}
