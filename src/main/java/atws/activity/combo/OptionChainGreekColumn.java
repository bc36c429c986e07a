/*
 * Builds the greek columns of the option chain. A factory picks one of four nested column classes
 * by GreekType, and each class fixes its own text id, header caption and market-data field, while
 * a shared cell renders one string. Construction runs from createColumn(type) to
 * createGreekColumn, which sizes the column with the side-column weight and sets the text-cell
 * layout id. Every column marks the primary text view as its value column while it is constructed.
 * Each cell shows the subclass's getGreekValue result in the main color over the row background,
 * with null shown as empty.
 */
package atws.activity.combo;

import android.view.View;

import app.LogUtils;

import atws.app.R;
import atws.shared.activity.optionchain.ColorResolver;
import atws.shared.activity.optionchain.OptionChainRow;
import atws.shared.activity.optionchain.OptionChainUtils;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.GreekColumn;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ViewUtils;

import app.rows.Row;

import marketdata.ColumnIds;

public abstract class OptionChainGreekColumn extends OptionChainColumn {

    /**
     * Resolved once when the class initializes, and used for every greek column the factory
     * builds.
     */
    private static final int sideColumnWeight = ResourceLookup.getInteger(R.integer.side_column_weight);

    /**
     * Public entry point that only forwards; overload resolution keeps it apart from the private
     * createColumn that takes a column instance.
     */
    public static TableColumn<? extends Row> createColumn(GreekColumn.GreekType type) {
        return createGreekColumn(type);
    }

    public static TableColumn<? extends Row> createGreekColumn(GreekColumn.GreekType type) {
        TableColumn<? extends Row> column = createColumnWithWidth(type, sideColumnWeight);
        column.setSavedIndex(R.layout.option_chain_text_cell);
        return column;
    }

    private static TableColumn<? extends Row> createColumnWithWidth(GreekColumn.GreekType type, int width) {
        // A GreekType with no case here leaves column null, and createGreekColumn then throws
        // NullPointerException at setSavedIndex. A null type throws in the switch itself.
        TableColumn<? extends Row> column = null;
        switch (type) {
            case DELTA:
                column = createColumn(new DeltaColumn(width));
                break;
            case THETA:
                column = createColumn(new ThetaColumn(width));
                break;
            case GAMMA:
                column = createColumn(new GammaColumn(width));
                break;
            case VEGA:
                column = createColumn(new VegaColumn(width));
                break;
        }
        return column;
    }

    /** One greek's column as its class builds it; createGreekColumn gives it the text-cell layout. */
    private static TableColumn<? extends Row> createColumn(OptionChainGreekColumn column) {
        return column;
    }

    public OptionChainGreekColumn(String textId, int widthWeight, int minWidth, int gravity, String... headerCaptions) {
        super(textId, widthWeight, minWidth, gravity, headerCaptions);
        // init runs from the constructor, so a subclass that overrides it runs that override
        // before its own fields are initialized.
        init();
    }

    /**
     * The value of a greek cell is shown in its primary text view.
     */
    protected void init() {
        setValueColumn(R.id.primary_text);
    }

    @Override
    public CellHolder createCell(View cellView, boolean isBig, ColorResolver resolver) {
        return new OptionChainCell(cellView, isBig, resolver) {
            @Override
            void render(OptionChainRow data, int mainTextColor, int additionalTextColor) {
                // getGreekValue may return null; nullToEmpty turns that into an empty string
                // before it becomes both the description and the text.
                String str = LogUtils.nullToEmpty(getGreekValue(data, isBig));
                ViewUtils.setDescription(cellView, str, "OPTION_CHAIN_GREEK_COLUMN");
                primaryText.setText(str);
                // Greek cells use only the main color; the additional color and the secondary text
                // view are left untouched.
                primaryText.setTextColor(mainTextColor);
                OptionChainUtils.setRowBackground(data, isBig, cellView, resolver);
            }
        };
    }

    protected abstract String getGreekValue(OptionChainRow data, boolean isBig);


    /**
     * Each greek class passes its own text id, a minimum width of 5, gravity 0 and one localized
     * caption, and asks for a single market-data field, FIELD_65 through FIELD_68.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    static class DeltaColumn extends OptionChainGreekColumn {
        public DeltaColumn(int widthWeight) {
            super("oc.delta", widthWeight, 5, 0, ResourceLookup.getString(R.string.DELTA_COLUMN));
        }

        @Override
        public Integer[] getColumnIds() {
            return new Integer[]{ColumnIds.FIELD_65};
        }

        @Override
        protected String getGreekValue(OptionChainRow data, boolean isBig) {
            return data.volume(isBig);
        }
    }

    @SuppressWarnings({"UnusedDeclaration"})
    static class ThetaColumn extends OptionChainGreekColumn {
        public ThetaColumn(int widthWeight) {
            super("oc.theta", widthWeight, 5, 0, ResourceLookup.getString(R.string.THETA_COLUMN));
        }

        @Override
        public Integer[] getColumnIds() {
            return new Integer[]{ColumnIds.FIELD_68};
        }

        @Override
        protected String getGreekValue(OptionChainRow data, boolean isBig) {
            return data.delta(isBig);
        }
    }

    @SuppressWarnings({"UnusedDeclaration"})
    static class GammaColumn extends OptionChainGreekColumn {
        public GammaColumn(int widthWeight) {
            super("oc.gamma", widthWeight, 5, 0, ResourceLookup.getString(R.string.GAMMA_COLUMN));
        }

        @Override
        public Integer[] getColumnIds() {
            return new Integer[]{ColumnIds.FIELD_66};
        }

        @Override
        protected String getGreekValue(OptionChainRow data, boolean isBig) {
            return data.openInterest(isBig);
        }
    }

    @SuppressWarnings({"UnusedDeclaration"})
    static class VegaColumn extends OptionChainGreekColumn {
        public VegaColumn(int widthWeight) {
            super("oc.vega", widthWeight, 5, 0, ResourceLookup.getString(R.string.VEGA_COLUMN));
        }

        @Override
        public Integer[] getColumnIds() {
            return new Integer[]{ColumnIds.FIELD_67};
        }

        @Override
        protected String getGreekValue(OptionChainRow data, boolean isBig) {
            return data.gamma(isBig);
        }
    }
}
