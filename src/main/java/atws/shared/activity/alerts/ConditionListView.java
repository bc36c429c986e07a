/*
 * Shows an alert's conditions as inflated rows inside the field's edit view and keeps them in step
 * with a list of OrderRuleParcel values. The private ConditionRowAdapter holds that list and the
 * container's child views at matching indexes, so each add, replace and remove touches both at the
 * same position. addCondition, setConditionAt and removeCondition change the rows and then report
 * change codes 1, 2 and 3 to the callback. selectedIndexes records replaced positions: those rows
 * are shown italic while data is valid and are kept as they are when items are refreshed. Tapping
 * a row opens the condition editor for a result, while the delete icon hands the row index to the
 * AlertFormPanel.
 */
package atws.shared.activity.alerts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import alerts.AlertInfo;
import app.ObjectVector;
import atws.shared.AppResources;
import atws.shared.activity.orderentry.FieldRow;
import atws.shared.app2.ComponentLocator;
import atws.shared.app2.IntentLauncher;
import atws.shared.util.ViewUtils;
import alerts.MtaReportType;
import pricing.TradingControl;

/**
 * List of alert conditions.
 * 
 * Provides add / edit / delete for the conditions.
 */
public class ConditionListView extends FieldRow {

    /**
     * Created in setupAdapter; owns both the row views and the condition list they show.
     */
    private ConditionRowAdapter adapter;
    /**
     * Positions of conditions replaced through setConditionAt; dropSelectedIndex renumbers them
     * after a removal, and deactivation clears them.
     */
    private List<Integer> selectedIndexes = new ArrayList<>();

    @Override
    protected void onValueBound(Object value) {
        onConditionApplied((OrderRuleParcel)value);
    }

    @Override
    protected Object parseValue(String value) {
        return parseCondition(value);
    }

    @Override
    protected String formatValue(Object value) {
        return formatCondition((OrderRuleParcel) value);
    }

    @Override
    public Object getCurrentValue() {
        return createCondition();
    }

    public ConditionListView(Activity activity, ArrayList<OrderRuleParcel> conditions, View view,
            int addBtnId, Listener listener, AlertFormPanel panel) {
        super(activity, conditions, view, addBtnId, Integer.MAX_VALUE, listener);
        adapter.setListener(panel);
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller affect highlighting and
     * refreshes.
     */
    public List<Integer> hasSelectedValueInList() {
        return selectedIndexes;
    }

    public List<Integer> getSelectedIndexes() {
        return hasSelectedValueInList();
    }

    /**
     * Swaps in the caller's list itself; later adds and clears act on that object.
     */
    public void setSelectedIndexes(List<Integer> selectedIndexes2) {
        selectedIndexes = selectedIndexes2;
    }

    protected OrderRuleParcel parseCondition(String text) {
        return null;
    }

    protected int getRowLayout() {
        return AppResources.LayoutIds.alert_condition_row;
    }

    private ViewGroup getListContainer() {
        return (ViewGroup) getEditView();
    }

    public int getConditionCount() {
        return adapter.getConditions().size();
    }

    /**
     * An empty list is invalid; otherwise every condition must pass allConditionsAllowed.
     */
    public boolean isValid() {
        return adapter.getConditions().size() > 0 && adapter.allConditionsAllowed();
    }

    /**
     * Collects each condition's rule in display order.
     */
    public ObjectVector getConditionValues() {
        ObjectVector values = new ObjectVector();
        for (OrderRuleParcel condition : adapter.getConditions()) {
            values.add(condition.getRule());
        }
        return values;
    }

    /**
     * Valid data turns the adapter's edit mode on, which disables delete buttons on rows added
     * afterwards and is passed to the editor as EDIT_MODE.
     */
    @Override
    public void setDataValid(boolean valid) {
        super.setDataValid(valid);
        adapter.setEditMode(valid);
    }

    /**
     * Deactivating forgets the replaced positions, so the next setItems rebuilds every row instead
     * of keeping some.
     */
    @Override
    public void setActive(boolean active) {
        if (!active) {
            selectedIndexes.clear();
        }
        super.setActive(active);
    }

    /**
     * Re-applies the italic style before the base class handles the change.
     */
    @Override
    public void onDataChanged() {
        adapter.highlightRows(selectedIndexes, isDataValid());
        super.onDataChanged();
    }

    public OrderRuleParcel createCondition() {
        return null;
    }

    @Override
    protected void setupAdapter(Activity activity, List list) {
        // The edit view is the row container, and the initial edit mode comes from the current
        // data validity.
        adapter = new ConditionRowAdapter(getListContainer(), activity, isDataValid(), getRowLayout());
        setItems(list);
    }

    @Override
    protected void setItems(List list) {
        // Rebuilds all rows when nothing is selected; otherwise only unselected positions are
        // replaced.
        adapter.refreshRows(list, selectedIndexes);
    }

    protected void onConditionApplied(OrderRuleParcel cond) {
    }

    /**
     * Manages the condition rows inside the list container.
     */
    private static class ConditionRowAdapter {

        private ViewGroup container;
        private LayoutInflater inflater;
        private Activity activity;
        private List<OrderRuleParcel> conditions;
        private final int rowLayoutId;
        private boolean editMode;
        private boolean disabled;
        private AlertFormPanel listener;

        private ConditionRowAdapter(ViewGroup container, Activity activity, boolean editMode,
                int rowLayoutId) {

            this.container = container;
            this.inflater = LayoutInflater.from(activity);
            this.activity = activity;
            this.conditions = new ArrayList<OrderRuleParcel>();
            this.editMode = editMode;
            this.rowLayoutId = rowLayoutId;
        }

        private List<OrderRuleParcel> getConditions() {
            return conditions;
        }

        private void setEditMode(boolean b) {
            this.editMode = b;
        }

        private void setDisabled(boolean b) {
            this.disabled = b;
        }

        /**
         * Walks the conditions in order and stops at the first one that fails. A logic bind of "a"
         * fails; a PRICE type passes; an EXPIRY type passes only when the read-only state's
         * market-data flag is set; any other type fails. Example: [PRICE, EXPIRY] with the flag
         * off gives false at the second condition.
         */
        private boolean allConditionsAllowed() {

            boolean marketData = TradingControl.getInstance().getReadOnlyState().isMarketDataFlag();

            for (OrderRuleParcel condition : conditions) {

                if ("a".equals(condition.getRule().getLogicBind())) {
                    return false;
                }

                int type = condition.getRule().getType();
                if (type == MtaReportType.PRICE.getId()) {
                    continue;
                }

                if (marketData && type == MtaReportType.EXPIRY.getId()) {
                    continue;
                }

                return false;
            }

            return true;
        }

        private void removeConditionAt(int index) {

            container.getChildAt(index);
            // The list and the container are shortened at the same index so the two stay aligned;
            // an out-of-range index makes List.remove throw before any view is touched.
            conditions.remove(index);
            container.removeViewAt(index);

            // reset the logic operator of the new last row
            int size = conditions.size();
            if (size > 0) {
                OrderRuleParcel last = conditions.get(size - 1);

                View view = container.getChildAt(size - 1);
                // The row that is now last gets logic bind "n", and its text is rebound so the row
                // shows the changed rule.
                last.getRule().setLogicBind("n");
                bindConditionText(view, last);
            }
        }

        private View.OnClickListener rowClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Set from applyVisibility, so taps do nothing while the field's value is shown.
                if (disabled) {
                    return;
                }

                OrderRuleParcel condition = (OrderRuleParcel) v.getTag();
                // The tag holds the parcel, which replaceRow keeps current; indexOf gives -1 when
                // the parcel is not in the list.
                int index = conditions.indexOf(condition);

                openConditionEditor(condition, index);
            }
        };

        private void setListener(AlertFormPanel panel) {
            this.listener = panel;
        }

        /**
         * Appends one row. When rows already exist and conditionLogic is not null, that logic is
         * written into the previous last condition, which is then redrawn. The first row hides its
         * separator instead.
         */
        private void addRow(OrderRuleParcel condition, String conditionLogic) {

            View newRow = inflater.inflate(rowLayoutId, null);
            bindConditionText(newRow, condition);
            newRow.setTag(condition);
            newRow.setOnClickListener(rowClickListener);

            // Read before the add, so size - 1 is the row that was last until now. Example: with
            // two rows, index 1 receives conditionLogic.
            int size = conditions.size();

            //reset logic operator of the previous row
            if (size > 0) {

                if (conditionLogic != null) {

                    OrderRuleParcel prev = conditions.get(size - 1);
                    View prevRow = container.getChildAt(size - 1);

                    prev.getRule().setLogicBind(conditionLogic);
                    bindConditionText(prevRow, prev);
                }

            } else {

                View sep = newRow.findViewById(AppResources.ViewIds.separator);
                sep.setVisibility(View.GONE);
            }

            conditions.add(condition);
            container.addView(newRow);

            ImageButton delete = bindDeleteButton(condition, newRow);
            // Delete is enabled only outside edit mode.
            ViewUtils.setEnabled(delete, !editMode);
        }

        /**
         * A null replacement means deletion, which also resets the new last row's logic bind.
         */
        private void replaceRow(int index, OrderRuleParcel param) {

            if (param == null) {
                removeConditionAt(index);
                return;
            }

            conditions.set(index, param);
            View row = container.getChildAt(index);
            // The tag must point at the new parcel so the row click handler can find its index.
            row.setTag(param);
            bindConditionText(row, param);
            // Rebound because the old delete listener holds the previous parcel, whose indexOf
            // would now be -1.
            bindDeleteButton(param, row);
        }

        private void bindConditionText(View row, final OrderRuleParcel params) {

            TextView tv = (TextView) row.findViewById(AppResources.ViewIds.text_view_condition);
            tv.setText(formatCondition(params));
        }

        /**
         * @return row button we bound click listener to.
         */
        private ImageButton bindDeleteButton(final OrderRuleParcel condition, View row) {
            ImageButton deleteButton = (ImageButton) row.findViewById(AppResources.ViewIds.delete_icon);
            deleteButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Does not delete the row itself; it passes the index to the panel's
                    // selectCondition and then updateSwitches.
                    int index = conditions.indexOf(condition);
                    listener.selectCondition(index);
                    listener.updateSwitches();
                }
            });
            return deleteButton;
        }

        private String formatCondition(final OrderRuleParcel params) {
            return AlertInfo.describe(params.getRule());
        }

        /**
         * An empty or null selection clears and re-adds every incoming condition with no logic
         * change. Otherwise the loop runs over the current rows and takes the incoming item at the
         * same index, so the incoming list must be at least as long. Example: three rows,
         * selection [1], gives replacements at 0 and 2 while row 1 is kept.
         */
        private void refreshRows(List<OrderRuleParcel> conditions, List<Integer> selectedIndexes) {
            if (selectedIndexes == null || selectedIndexes.isEmpty()) {
                clearRows();
                if (conditions != null) {
                    for (OrderRuleParcel condition : conditions) {
                        addRow(condition, null);
                    }
                }
            } else {
                for (int i = 0; i < this.conditions.size(); i++){
                    if(!selectedIndexes.contains(i)){
                        OrderRuleParcel condition = conditions.get(i);
                        replaceRow(i, condition);
                    }
                }

            }
        }

        private void clearRows() {
            conditions.clear();
            int rowCount = container.getChildCount();
            for (int i = 0; i < rowCount; i++) {
                View v = container.getChildAt(i);
                // Each row is unregistered from the activity's context menu before all rows are
                // dropped.
                activity.unregisterForContextMenu(v);
            }
            container.removeAllViews();
        }

        private void highlightRows(List<Integer> conditionIndexes, boolean dataValid) {
            int rowCount = container.getChildCount();
            for (int i = 0; i < rowCount; i++){
                View v = container.getChildAt(i);
                TextView tv = (TextView) v.findViewById(AppResources.ViewIds.text_view_condition);
                // Italic only when the index is selected and the data is valid; every other row
                // gets the normal style, derived from its current typeface.
                boolean rowSelected = (conditionIndexes.contains(i)) && dataValid;
                Typeface typeface = tv.getTypeface();
                tv.setTypeface(Typeface.create(typeface, rowSelected ? Typeface.ITALIC : Typeface.NORMAL));
            }
        }

        private void openConditionEditor(OrderRuleParcel condition, int index) {
            Intent intent = new Intent(activity, ComponentLocator.getProvider().getConditionEditorClass());

            // Extras are filled before the type check, but nothing is launched for a null
            // condition, an unknown type or a type that is not editable.
            intent.putExtra("CONDITION_PARCELABLE", condition);
            intent.putExtra("CONDITION_INDEX", index);
            intent.putExtra("EDIT_MODE", editMode);

            MtaReportType mtaReportType = (condition != null)
                    ? MtaReportType.fromId(condition.getRule().getType())
                    : null;

            if (mtaReportType == null || !mtaReportType.isEditable()) {
                return;
            }

            // Open appropriate condition editor screen
            final IntentLauncher launcher = ComponentLocator.getIntentLauncher(activity);
            // Goes through the component's IntentLauncher when one is present, otherwise through
            // the activity; request code 3 either way.
            if (null != launcher) {
                launcher.startForResult(intent, 3);
            } else {
                activity.startActivityForResult(intent, 3);
            }
        }
    }

    public void addCondition(OrderRuleParcel val, String conditionLogic) {
        adapter.addRow(val, conditionLogic);
        // change code 1: condition added
        getCallback().onChanged(this, 1);
    }

    /**
     * Null removes the row and renumbers the selection; otherwise the index is marked selected
     * once, even if it is replaced again.
     */
    public void setConditionAt(int index, OrderRuleParcel val) {
        adapter.replaceRow(index, val);
        if (val == null) {
            dropSelectedIndex(index);
        } else if(!selectedIndexes.contains(index)){
            selectedIndexes.add(index);
        }
        // change code 2: condition replaced
        getCallback().onChanged(this, 2);
    }

    /**
     * Both the row and any selection at that index are removed.
     */
    public void removeCondition(int index) {
        adapter.removeConditionAt(index);
        dropSelectedIndex(index);
        // change code 3: condition removed
        getCallback().onChanged(this, 3);
    }

    /**
     * Drops the removed index and moves each later one down by one. Example: selection [0, 2, 4]
     * with index 2 removed becomes [0, 3].
     */
    private void dropSelectedIndex(int index) {
        List<Integer> shifted = new ArrayList<>();
        for (Integer i : selectedIndexes) {
            if (i < index) {
                shifted.add(i);
            } else if (i > index) {
                shifted.add(i - 1);
            }
        }
        selectedIndexes.clear();
        selectedIndexes.addAll(shifted);
    }

    /**
     * Used by formatValue; produces the same text as the adapter's row description.
     */
    protected String formatCondition(OrderRuleParcel newValue) {
        return AlertInfo.describe(newValue.getRule());
    }

    @Override
    protected void applyVisibility() {
        // When the value is shown, rows stop reacting to taps.
        adapter.setDisabled(isValueShown());
    }

    @Override
    public void bindModel(Object model) {
        // The model must be an AlertInfo; its conditions pass through setItems, so a non-empty
        // selection keeps those rows.
        setItems(toConditions(((AlertInfo) model).getConditions()));
    }

    /**
     * A null vector yields an empty list; each element must be an AlertInfo.AlertCondition or the
     * cast throws.
     */
    private static ArrayList<OrderRuleParcel> toConditions(ObjectVector vector) {
        ArrayList<OrderRuleParcel> list = new ArrayList<OrderRuleParcel>();
        if (vector != null) {
            for (Object obj : vector) {
                list.add(new OrderRuleParcel((AlertInfo.AlertCondition) obj));
            }
        }
        return list;
    }
}
