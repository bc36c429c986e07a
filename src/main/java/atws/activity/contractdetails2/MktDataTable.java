/*
 * Builds and refreshes the expanded market-data grid. The constructor looks up one to three column
 * containers in the host, clears them and spreads the fields across them in order, with one
 * inflated label/value row per field. update then refreshes values and colours according to the
 * display state. Row text decoration reads the colour of the contract's current market record.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.app.R;
import atws.shared.activity.snapshot.TextValueView;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.PriceDecorations;
import atws.shared.ui.table.TextColorProvider;
import atws.shared.util.ViewUtils;

import contract.ContractDescription2;
import pricing.MarketRecord;
import pricing.TradingControl;

import java.util.ArrayList;
import java.util.List;

public class MktDataTable {
    private final ArrayList<ViewGroup> columns;
    /**
     * Colour source for price decorations, which fetches the contract's latest market record each
     * time a colour is requested.
     */
    private final TextColorProvider tableModel;
    private final int haltedBg;
    private final int delayedBg;
    private int primaryFg;
    private int haltedFg;
    private int frozenFg;
    private ArrayList<MktDataRowView> rows;

    public MktDataTable(ContractDetailsHost host, final ContractDescription2 contract, List<ContractDetailsField> fields) {

        tableModel = new TextColorProvider() {
            @Override
            public int getTextColor() {
                final MarketRecord rec = TradingControl.getInstance().getMarketData(contract);
                return rec.getColor();
            }
        };

        final Activity activity = host.getHostActivity();
        haltedBg = ViewUtils.getThemeColor(activity, R.attr.halted_bg);
        delayedBg = ViewUtils.getThemeColor(activity, R.attr.delayed_bg);
        primaryFg = ViewUtils.getThemeColor(activity, R.attr.primary_text);
        haltedFg = ViewUtils.getThemeColor(activity, R.attr.halted_fg);
        frozenFg = ViewUtils.getThemeColor(activity, R.attr.frozen_fg);

        rows = new ArrayList<MktDataRowView>();

        columns = new ArrayList<ViewGroup>();
        // The first column must exist. The second and third are used only if the host layout has
        // them.
        columns.add((ViewGroup) host.findViewById(R.id.mktdata_column1));

        if (host.findViewById(R.id.mktdata_column2) != null) {
            columns.add((ViewGroup)host.findViewById(R.id.mktdata_column2));
        }
        if (host.findViewById(R.id.mktdata_column3) != null) {
            columns.add((ViewGroup)host.findViewById(R.id.mktdata_column3));
        }

        for (ViewGroup column: columns) {
            column.removeAllViews();
        }

        // GAP_FILLER is kept only for two-column layouts. This removes it from the caller's list
        // itself.
        if (columns.size() != 2) {
            fields.remove(ContractDetailsField.GAP_FILLER);
        }

        // Fields are split into contiguous blocks. For example, 7 fields over 3 columns give
        // indexes 0–2 to column 1 (i < 2.33), 3–4 to column 2 (i < 4.67) and 5–6 to column 3, and
        // 5 fields over 2 columns give 0–2 and 3–4.
        for (int i = 0; i < fields.size(); i++) {
            ContractDetailsField field = fields.get(i);

            ViewGroup column = columns.get(0);
            if (columns.size() < 2) {
                // do nothing, take first column - already have it
            } else if (columns.size() < 3){
                if (i < fields.size()/2.0) {
                    column = columns.get(0);
                }else{
                    column = columns.get(1);
                }
            }else {
                if (i < fields.size()/3.0) {
                    column = columns.get(0);
                }else if (i < 2*fields.size()/3.0) {
                    column = columns.get(1);
                }else{
                    column = columns.get(2);
                }
            }

            // Inflated without attaching so the row can be added explicitly to the chosen column.
            View row = host.getLayoutInflater().inflate(R.layout.contract_details_name_value_new, column, false);
            column.addView(row);

            rows.add(new MktDataRowView(row, field));
        }
    }

    private int transparentColor() {
        return ResourceLookup.getColor(R.color.transparent_black);
    }

    public void update(MarketRecord rec, int stateToUse) {
        // State 4 leaves text and colours untouched, and state 2 only clears row backgrounds.
        // Every other state refreshes the values and then reapplies colours.
        if (stateToUse == 4) {
            // rows keep their last values
        } else if (stateToUse == 2) {
            setRowBackground(transparentColor());
        } else {
            updateRows(rec);
            applyState(stateToUse);
        }
    }


    private void updateRows(MarketRecord rec) {
        for (MktDataRowView row : rows) {
            row.updateRow(rec);
        }
    }

    /**
     * All rows first get the halted or primary text colour. When not halted, rows whose field has
     * a wide label then get the frozen colour in state 6.
     */
    private void applyState(int stateToUse) {
        boolean halted = stateToUse == 5 && !TradingControl.getInstance().getReadOnlyState().isReadOnly();
        setRowBackground(pickColor(halted, stateToUse));

        final int textColor = halted ? haltedFg : primaryFg;
        for (TextValueView row : rows) {
            row.setTextColor(textColor);
        }

        if (!halted) {
            final int extraTextColor = (stateToUse == 6 ? frozenFg : primaryFg);
            for (MktDataRowView cp : rows) {
                if (cp.isExtra()) {
                    cp.setTextColor(extraTextColor);
                }
            }
        }
    }

    private void setRowBackground(int color) {
        for (TextValueView row : rows) {
            row.setBackgroundColorOrDefault(color);
        }
    }

    /**
     * The delayed background takes priority over halted, and both fall back to transparent.
     */
    private int pickColor(final boolean halted, final int stateToUse) {
        return stateToUse == 1 ? delayedBg : (halted ? haltedBg : transparentColor());
    }

    /**
     * Table row bound to one field, whose value is read from the record on each update.
     */
    private class MktDataRowView extends TextValueView {

        private ContractDetailsField field;

        MktDataRowView(View row, ContractDetailsField field) {
            super(row, R.id.value);
            this.field = field;

            final TextView label = ViewUtils.findView(getView(), R.id.label);
            int labelId = field.getLabelResId();
            // A label id of zero or less clears the label instead of setting a resource.
            if (labelId > 0) {
                label.setText(labelId);
            }else {
                label.setText("");
            }
        }

        void updateRow(MarketRecord rec) {
            final String value = getValue(rec);
            // Price decoration is applied only for fields with bold values, before the new text is
            // set.
            if (placeholderText()) {
                PriceDecorations.applyPriceDecoration(tableModel, getTextView(), value);
            }
            setText(value);
        }

        String getValue(MarketRecord rec) {
            return field.getValue(rec);
        }

        boolean placeholderText() {
            return field.isBoldValue();
        }

        boolean isExtra() {
            return field.isWideLabel();
        }
    }

}
