/*
 * Shows the rules of an order as label and value rows inflated from a layout. updateLabels hides
 * the container for anything that is not a wrapped, allowed, valid order with a non-empty rule
 * map. Otherwise it rebuilds all rows when the container was hidden or the set of rule keys
 * changed, and only rewrites values when the keys match. The labelRows map mirrors the views in
 * the container, keyed by rule name, so the two are always cleared together.
 */
package atws.shared.activity.orderentry;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.LogUtils;
import app.order.OrderDisplay;
import atws.shared.AppResources;
import atws.shared.util.ViewUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DynamicLabelPanel {

    private Activity activity;
    private ViewGroup container;

    // mutable
    private Map<String, LabelRow> labelRows = new HashMap<>();

    public DynamicLabelPanel(Activity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
    }

    void updateLabels(OrderDisplay data) {

        if (!(data instanceof OrderDisplay.OrderDisplayWrapper) || !data.isAllowed() || !data.isValid()) {
            container.setVisibility(View.GONE);
            return;
        }

        // The rules are read as a raw map and treated as rule names mapped to value text.
        Map ruleMap = (Map) data.getRules();
        if (ruleMap == null || ruleMap.isEmpty()) {
            container.setVisibility(View.GONE);
            return;
        }

        // A hidden container marks that no rows exist yet, so this branch is also taken after any
        // earlier hide.
        if (container.getVisibility() == View.GONE) {
            // initial creation
            labelRows.clear();
            container.removeAllViews();
            addRows(ruleMap);
            container.setVisibility(View.VISIBLE);
        } else {
            // incremental-update case
            refreshRows(ruleMap);
        }
    }

    private void addRows(Map<String, String> ruleMap) {
        Set<Map.Entry<String, String>> entries = ruleMap.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            String key = entry.getKey();
            LabelRow labelRow = new LabelRow(key, entry.getValue());
            labelRows.put(key, labelRow);
        }
    }

    private void refreshRows(Map<String, String> ruleMap) {
        if (LogUtils.sameElements(labelRows.keySet(), ruleMap.keySet())) {
            // update labels not creating new ones
            for (Map.Entry<String, String> entry : ruleMap.entrySet()) {
                // The key sets match, so every lookup finds an existing row.
                labelRows.get(entry.getKey()).update(entry.getValue(), entry.getKey());
            }
        } else {
            // the set of labels changed, so just recreate everything
            labelRows.clear();
            container.removeAllViews();
            addRows(ruleMap);
        }
    }

    private class LabelRow {

        private TextView valueView;

        LabelRow(String label, String value) {
            // The row is inflated without attaching it, so it is added to the container only after
            // its texts are set.
            ViewGroup vg = (ViewGroup) activity.getLayoutInflater().inflate(
                    AppResources.LayoutIds.order_entry_label_row, container, false);
            TextView lbl = (TextView) vg.findViewById(AppResources.ViewIds.RowLabel);
            lbl.setText(label);
            valueView = (TextView) vg.findViewById(AppResources.ViewIds.value);
            update(value, label);

            container.addView(vg);
            // Both views are passed to ViewUtils.tagView with the rule name plus a _VALUE suffix,
            // and update repeats this for the value view on every change.
            ViewUtils.tagView(lbl, label, label + "_VALUE");
        }

        void update(String value, String tag) {
            valueView.setText(value);
            ViewUtils.tagView(valueView, value, tag + "_VALUE");
        }
    }
}
