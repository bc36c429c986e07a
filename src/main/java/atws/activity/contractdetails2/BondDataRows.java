/*
 * Builds one row view per bond field inside one or two column containers of a section layout, then
 * refreshes those rows from market data. The constructor clears the columns, splits the fields
 * between them, inflates a text-value layout or an icon layout per field depending on the row
 * type, and keeps a Row for each field. updateRows pushes each new MarketRecord through every row,
 * and anyRowTrue asks whether any row's extracted text parses as true. Every row starts hidden and
 * is shown only by a later update.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.LogUtils;

import atws.app.R;
import atws.shared.activity.snapshot.TextValueView;
import atws.shared.util.ViewUtils;

import pricing.MarketRecord;

import java.util.ArrayList;
import java.util.List;

public class BondDataRows {
    private final List<ViewGroup> columns = new ArrayList<>();
    private ArrayList<Row> rows = new ArrayList<>();

    public BondDataRows(Activity activity, View sectionView, List<BondField> items, RowType rowType) {
        // The second column is optional; when the layout lacks it, the column list has one entry
        // and every item lands in the first column.
        ViewGroup container1 = (ViewGroup) sectionView.findViewById(R.id.bond_data_column1);
        columns.add(container1);
        ViewGroup container2 = (ViewGroup) sectionView.findViewById(R.id.bond_data_column2);
        if (container2 != null) {
            columns.add(container2);
        }

        // Clearing first lets the same section view be rebuilt without stacking old rows under new
        // ones.
        for (ViewGroup column : columns) {
            column.removeAllViews();
        }

        for (int i = 0; i < items.size(); i++) {
            BondField item = items.get(i);
            // The first share of the items goes to the first column, the rest to the last one.
            int containerId = i < ((double) items.size()) / columns.size() ? 0 : columns.size() - 1;
            // Worked example: with 5 items and 2 columns the split point is 5 / 2.0 = 2.5, so
            // indices 0, 1 and 2 go to column 0 and indices 3 and 4 to column 1. With one column,
            // i < size always holds, so index 0 is chosen for every item.
            ViewGroup container = columns.get(containerId);
            // Inflating with attachToRoot false gives the row the container's layout params
            // without adding it, so the explicit addView below adds it exactly once.
            View view = activity.getLayoutInflater().inflate(
                    rowType == RowType.VALUE_TYPE
                            ? R.layout.bond_data_name_value
                            : R.layout.contract_details_pic_value,
                    container, false);
            container.addView(view);

            rows.add(rowType == RowType.VALUE_TYPE
                    ? new ValueRow(view, item)
                    : new BooleanRow(view, item));
        }
    }

    public void updateRows(MarketRecord data) {
        for (Row row : rows) {
            row.update(data);
        }
    }

    /**
     * Boolean.parseBoolean yields true only for the text "true" in any letter case; null or any
     * other text counts as false. The loop stops at the first true row, and an empty row list
     * returns false.
     */
    public boolean anyRowTrue(MarketRecord data) {
        for (Row row : rows) {
            String text = row.text(data);
            boolean visible = Boolean.parseBoolean(text);
            if (visible) {
                return true;
            }
        }
        return false;
    }

    public enum RowType {VALUE_TYPE, BOOLEAN_TYPE}

    /**
     * Shows a label and a text value for one field; a label resource id of zero or less leaves the
     * label blank.
     */
    private class ValueRow extends TextValueView implements Row {
        private final View view;
        private BondField item;

        ValueRow(View view, BondField item) {
            super(view, R.id.value);
            this.view = view;
            this.item = item;
            TextView label = ViewUtils.findView(getView(), R.id.label);
            int labelResId = this.item.getLabelResId();
            if (labelResId > 0) {
                label.setText(labelResId);
            } else {
                label.setText("");
            }
            view.setVisibility(View.GONE);
        }

        @Override
        public void update(MarketRecord data) {
            String value = text(data);
            setText(value);
            // The row stays hidden while the extracted value is empty, so fields with no data take
            // no space.
            ViewUtils.setVisible(view, !LogUtils.isEmpty((CharSequence) value));
        }

        @Override
        public String text(MarketRecord data) {
            return item.extractValue(data);
        }
    }

    /**
     * Shows a label and an optional icon, with no value text: the whole row is shown when the
     * field's text is true and hidden otherwise.
     */
    private class BooleanRow implements Row {
        private final View view;
        private BondField item;

        BooleanRow(View view, BondField item) {
            this.view = view;
            this.item = item;
            TextView label = ViewUtils.findView(view, R.id.label);
            int labelResId = this.item.getLabelResId();
            if (labelResId > 0) {
                label.setText(labelResId);
            } else {
                label.setText("");
            }
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            int iconResId = this.item.getIconResId();
            // A non-positive icon id leaves whatever image the inflated layout already has.
            if (iconResId > 0) {
                icon.setImageResource(iconResId);
            }
            view.setVisibility(View.GONE);
        }

        @Override
        public void update(MarketRecord data) {
            String text = text(data);
            boolean value = Boolean.parseBoolean(text);
            ViewUtils.setVisible(view, value);
        }

        @Override
        public String text(MarketRecord data) {
            // Without raw JSON the result is null, which parses as false, so the row stays hidden
            // and does not count in anyRowTrue.
            return data.getRawJson() != null ? item.extractValue(data) : null;
        }
    }

    /**
     * text is shared by update and anyRowTrue, so both decide from the same extracted string.
     */
    private interface Row {
        void update(MarketRecord data);

        String text(MarketRecord data);
    }

}
