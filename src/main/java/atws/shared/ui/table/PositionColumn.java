/*
 * Position column that shows a market record's position text. In the alternate layout it also
 * shows a prefix view and a zigzag icon that opens option exercise when tapped. The no-argument
 * constructor sets alternateLayout; create builds the related-positions variant, which uses the
 * plain TEXT view and has no visibility handling. The subscribed fields depend on two app settings
 * read at each getColumnIds call. onFlagChanged, which produces the text, calls applyVisibility,
 * and in the alternate layout that toggles the prefix, the text view and the icon and sets whether
 * the container is clickable.
 */
package atws.shared.ui.table;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.sorting.ValueComparator;
import atws.shared.util.OptionExerciseHelper;
import atws.shared.util.ViewUtils;
import app.rows.ContractRow;
import app.rows.Row;
import marketdata.ColumnIds;
import pricing.CachedRecord;
import pricing.MarketRecord;
import pricing.TradingControl;

public class PositionColumn extends BaseColumn {

    /**
     * Set only by the no-argument constructor; createHolder uses it to pick the view id and the
     * visibility override.
     */
    private boolean alternateLayout;

    public PositionColumn() {
        // Key "no", width Integer.MAX_VALUE and cell style 1.
        this("no", Integer.MAX_VALUE, 1);
        alternateLayout = true;
    }

    public PositionColumn(String aKey, int aInitialWidth, int aCellStyle) {
        super(aKey, aInitialWidth, aCellStyle, AppResources.ViewIds.position, new String[]{ResourceLookup.getString(AppResources.StringRes.POS)});
    }

    @Override
    public Integer[] getColumnIds() {
        // Example: with the currency column and extended risk both supported, the result holds
        // FIELD_45, FIELD_78, FIELD_186 and FIELD_224; with neither, it holds FIELD_45 alone.
        List<Integer> ids = new ArrayList<Integer>();
        ids.add(ColumnIds.FIELD_45);
        if (TradingControl.getInstance().getAppSettings().supportsCurrencyColumn())
            ids.add(ColumnIds.FIELD_78);
        if (TradingControl.getInstance().getAppSettings().supportsExtendedRisk()) {
            ids.add(ColumnIds.FIELD_186);
        }
        if (TradingControl.getInstance().getAppSettings().supportsExtendedRisk()) {
            ids.add(ColumnIds.FIELD_224);
        }

        Integer[] ids_ar = new Integer[ids.size()];
        ids.toArray(ids_ar);

        return ids_ar;
    }

    class PositionCell extends AbstractTextCell {
        private final View zigzagIcon;
        private final View container;

        PositionCell(View parent, int aTextViewId, View zigzagIcon, View conatiner) {
            super(parent, aTextViewId, PositionColumn.this.getCellStyle());
            this.zigzagIcon = zigzagIcon;
            this.container = conatiner;
        }

        @Override
        protected String onFlagChanged(CachedRecord a_) {
            // The cast assumes the record is a MarketRecord.
            final MarketRecord record = (MarketRecord) a_;
            String text = record.positionText();
            ViewUtils.traceCell(getTextView(), text, "POS_COLUMN");

            // Records with prices make the position views visible; the tooltip is passed on for
            // the option-exercise eligibility check.
            applyVisibility(record.hasPrices() ? View.VISIBLE : View.GONE, record.getDisplayTooltip());
            return text;
        }

        /**
         * Does nothing here and is overridden only in the alternate layout, so the other layout
         * never changes visibility or clickability.
         */
        protected void applyVisibility(int aVisibility, String tooltip) {
        }

        /**
         * The container becomes clickable only when the icon exists, the views are visible and
         * setVisibleIfEligible reports the icon as shown.
         */
        protected void updateClickable(int visibility, String tooltip){
            boolean clickable = false;
            if (zigzagIcon != null) {
                if (visibility == View.VISIBLE) {
                    clickable = OptionExerciseHelper.setVisibleIfEligible(zigzagIcon, tooltip);
                } else {
                    zigzagIcon.setVisibility(View.GONE);
                }
                container.setClickable(clickable);
            } else {
                container.setClickable(false);
            }
        }

        @Override
        public void bind(Row e_) {
            // Selected rows hide the position views and skip the base bind, so their text is not
            // refreshed.
            if (e_.isSelected()) {
                applyVisibility(View.GONE, "");
            } else {
                super.bind(e_);
            }
        }

        @Override
        protected boolean shouldAdjustColor() {
            return false;
        }

        @Override
        protected boolean shouldHighlight(ContractRow c_) {
            // Always true, so getValue passes highlight=true when it computes the width hint.
            return true;
        }
    }

    @Override
    public CellHolder createHolder(View parent) {
        final View positionPrefix = parent.findViewById(AppResources.ViewIds.position_prefix);
        final View zigzagIcon = parent.findViewById(AppResources.ViewIds.zigzagIcon);
        final View positionContainer = parent.findViewById(AppResources.ViewIds.position_container);
        final AbstractTextCell cell;
        if (alternateLayout) {
            cell = new PositionCell(parent,
                                    AppResources.ViewIds.position,
                                    zigzagIcon,
                                    positionContainer) {
                @Override
                protected void applyVisibility(int aVisibility, String tooltip) {
                    // Super runs first, then the same visibility is applied to the prefix and text
                    // view before the icon and clickability are updated.
                    super.applyVisibility(aVisibility, tooltip);
                    positionPrefix.setVisibility(aVisibility);
                    getTextView().setVisibility(aVisibility);
                    updateClickable(aVisibility, tooltip);
                }
            };
        } else {
            cell = new PositionCell(parent,
                                    AppResources.ViewIds.TEXT,
                                    zigzagIcon,
                                    positionContainer);
        }

        if (zigzagIcon != null) {
            // The listener is installed only when the layout has the icon; it reads the cell's
            // current row at click time and acts only while the icon is visible.
            positionContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Row row = cell.getRow();
                    if (zigzagIcon.getVisibility() == View.VISIBLE && row != null) {
                        OptionExerciseHelper.openOptionExercise(getDetail(row));
                    }
                }
            });
            // Registering a click listener makes a view clickable, so the container is turned back
            // off until updateClickable enables it.
            positionContainer.setClickable(false);
        }

        return cell;
    }

    public static TableColumn create() {

        // The width comes from a resource and the cell style is 5; the value column, saved layout
        // and double comparator are then set on the instance.
        PositionColumn column = new PositionColumn("rp.pos",
                                                   ResourceLookup.getInteger(AppResources.ColumnDimens.related_positions_position_column_width),
                                                   5);

        column.setValueColumn(AppResources.ViewIds.TEXT);
        column.setSavedIndex(AppResources.LayoutIds.related_pos_text_cell);
        column.setSortOption(ValueComparator.doubleComparator);

        return column;
    }

    public static TableColumn createRelatedPositions() {
        return create();
    }

    /**
     * The column as the layouts create it by default: the related-positions one.
     */
    public static TableColumn saveIndex() {
        return create();
    }
}
