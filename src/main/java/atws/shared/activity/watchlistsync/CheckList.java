/*
 * Builds a column of checkbox rows inside a LinearLayout from a list of items and keeps each
 * item's checked flag in step with its box. populate must run before setSelection, because it
 * creates the box list that setSelection walks. getSelection and countChecked read the items and
 * work without it. Subclasses pick the row layout and label, react to changes in onItemChecked and
 * adjust each row in bindItemView.
 */
package atws.shared.activity.watchlistsync;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import app.LogUtils;

import atws.shared.AppResources.LayoutIds;

import java.util.ArrayList;
import java.util.List;

public abstract class CheckList<T, W extends CheckList.CheckListItem<T>> {
    /**
     * Items in display order; index i of getSelection and setSelection refers to items.get(i).
     */
    private List<W> items;
    /**
     * Filled by populate with one box per item, in the same order; null until populate runs.
     */
    private List<CheckBox> checkBoxes;

    public List<W> getItems() {
        return items;
    }

    public CheckList(List<W> items) {
        this.items = items;
    }

    public void populate(LinearLayout parent) {
        // Clearing first makes a repeated call replace the rows rather than add a second set.
        parent.removeAllViews();
        checkBoxes = new ArrayList<CheckBox>(items.size());
        for (int i = 0; i < items.size(); i++) {
            final W item = items.get(i);
            View view = View.inflate(parent.getContext(), getItemLayout(), null);
            final CheckBox checkBox = (CheckBox) view.findViewById(atws.shared.AppResources.ViewIds.check_id);
            checkBox.setChecked(item.isChecked());
            checkBox.setEnabled(!item.isLocked());
            String text = getLabel(item);
            // A tap anywhere on the row toggles the box, but only for unlocked items, whose boxes
            // are the only enabled ones.
            View.OnClickListener onClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (!item.isLocked()) {
                        checkBox.toggle();
                    }
                }
            };
            checkBox.setText(text);
            view.setOnClickListener(onClickListener);
            checkBoxes.add(checkBox);
            parent.addView(view);
            // The listener is attached after the initial setChecked, so that first state reports
            // no change. Later changes, including those made by bindItemView or setSelection,
            // write to the item and call onItemChecked.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    item.setChecked(checked);
                    onItemChecked(compoundButton, item);
                }
            });
            // Runs after the row is added and its listeners are set, so a state change made here
            // passes through the change listener.
            bindItemView(view, item);
            if (item.isLocked()) {
                continue;
            }
        }
    }

    protected int getItemLayout() {
        return LayoutIds.checklist_item;
    }

    protected abstract String getLabel(W item);

    protected void onItemChecked(CompoundButton compoundButton, W item) {
    }

    protected void bindItemView(View itemView, W item) {
    }

    /**
     * Reads the items, not the boxes; for three items with only the second checked it returns
     * [false, true, false].
     */
    public boolean[] getSelection() {
       boolean[] selection = new boolean[items.size()];
       for (int i = 0; i < items.size(); i++) {
           selection[i] = items.get(i).isChecked();
       }
       return selection;
    }

    /**
     * Expects one flag per box. A length mismatch, such as 2 flags for 3 rows, is logged and no
     * box changes. Each box whose state changes fires its listener and updates its item.
     */
    public void setSelection(boolean[] selection) {
        if (selection.length != checkBoxes.size()) {
            LogUtils.logVerbose("Selection size " + selection.length + " does not match number of items " + checkBoxes.size());
            return;
        }
        for (int i = 0; i < checkBoxes.size(); i++) {
            CheckBox checkBox=checkBoxes.get(i);
            checkBox.setChecked(selection[i]);
        }
    }

    public int countChecked() {
        int count = 0;
        for (W item : getItems()) {
            count = item.isChecked() ? count + 1 : count;
        }
        return count;
    }

    /**
     * Pairs a value with a checked flag and a locked flag; only checked has a setter, so locked
     * stays as given to the constructor.
     */
    public static class CheckListItem<T> {
        private T value;
        private boolean locked;              // cannot be toggled by the user
        private boolean checked;

        public T getValue() {
            return value;
        }

        public boolean isLocked() {
            return locked;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public CheckListItem(T value, boolean checked, boolean locked) {
            this.checked = checked;
            this.value = value;
            this.locked = locked;
        }
    }
}
