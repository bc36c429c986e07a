/*
 * Wraps a Spinner as an order field row: setupAdapter installs the adapter and a selection
 * listener, setItems refills the list while trying to keep the current choice, and getValue reads
 * either the stored value or the spinner's selection. selectedValue holds the last item seen, so
 * listeners hear only real changes, with the old value included for a TriValueListener. items is
 * kept apart from the adapter's contents, and applyValue appends unknown values to it. setItems
 * disables the row whenever the adapter ends with one item or none.
 */
package atws.shared.activity.orderentry;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import atws.shared.AppResources.LayoutIds;
import atws.shared.AppResources.ViewIds;
import app.LogUtils;

/**
 * This class is used as a wrapper around a {@link Spinner}.
 * 
 * @param <T> value type
 */
public abstract class SpinnerEditor<T> extends FieldRow<T> {

    /**
     * Source list; the adapter holds its own copy, made in setupAdapter and refilled by setItems.
     */
    private List<T> items;
    private ArrayAdapter<T> adapter;
    /**
     * Last value selected or bound; new selections are compared with it to suppress repeat
     * notifications.
     */
    private T selectedValue;

    protected List<T> getItems() {
        return items;
    }


    public SpinnerEditor(
            Activity activity,
            ArrayList<T> incrementValues,
            View listItem,
            int editResId,
            int valueResid,
            Listener callback) {
        super(activity, incrementValues, listItem, editResId, valueResid, callback);
    }

    private Spinner getSpinner() {
        return (Spinner) getEditView();
    }

    @Override
    protected void setupAdapter(Activity activity, List<T> spinnerItems) {
        items = spinnerItems;
        // The adapter gets a copy, so clearing the adapter in setItems leaves items intact.
        adapter = createAdapter(activity, new ArrayList<T>(spinnerItems));
        getSpinner().setAdapter(adapter);
        getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @SuppressWarnings("unchecked")
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id /*ignored*/) {
                // obtain selected item
                Object selectedItem = parent.getItemAtPosition(position);
                // update sibling text
                if (getValueView() != null)
                    getValueView().setText(formatValue((T) selectedItem));
                // Only a selection that differs from selectedValue notifies; when selectedValue is
                // null any selection notifies.
                if (selectedValue == null || !selectedValue.equals(selectedItem)) {
                    Object oldValue = selectedValue;
                    selectedValue = (T) selectedItem;
                    Listener listener = getCallback();
                    if (listener instanceof TriValueListener)
                        ((TriValueListener) listener).onValuesChanged(SpinnerEditor.this, selectedItem, oldValue);
                    else
                        listener.onChanged(SpinnerEditor.this, selectedItem);
                }
            }

            @Override public void onNothingSelected(AdapterView<?> arg0 /*ignored*/) {/*ignored*/}
        });
    }

    protected SpinnerAdapter2 createAdapter(Activity activity, List<T> spinnerItems) {
        return new SpinnerAdapter2(activity, LayoutIds.order_spinner_item, 0, spinnerItems);
    }

    protected void storeItems(List<T> spinnerItems) {
        // A null list keeps the previous items, which setItems then reloads into the adapter.
        if (spinnerItems != null) {
            items = spinnerItems;
        }
    }

    @Override
    public void setItems(final List<T> spinnerItems) {

        // The Runnable is run at once on the calling thread.
        Runnable r = new Runnable() {
            public void run() {
                storeItems(spinnerItems);

                Object contextValue = getSpinner().getSelectedItem();
                boolean validSelection = false;
                // Change notifications are off during clear and add and are sent once at the end.
                adapter.setNotifyOnChange(false);
                adapter.clear();
                // With a null or empty list the adapter is only cleared and selectedValue keeps
                // its old value.
                if (items != null && !items.isEmpty()) {
                    for (T item : items) {
                        String itemText = formatValue(item);
                        adapter.add(item);
                        // Matching is done by comparing each item, or its formatted text, with the
                        // currently selected spinner item.
                        if (!validSelection && contextValue != null
                                && (contextValue.equals(item) || itemText.equals(contextValue))) {
                            updateDisplay(item);
                            validSelection = true;
                        }
                    }
                    // When the previous selection matched an item by equality or by text it stays
                    // selected, storing the previous selection itself; otherwise the first item is
                    // selected.
                    if (validSelection && contextValue != null) {
                        selectedValue = (T) contextValue;
                        updateDisplay(selectedValue);
                        getSpinner().setSelection(adapter.getPosition(selectedValue));
                    } else if (adapter.getCount() > 0) {
                        selectedValue = adapter.getItem(0);
                        updateDisplay(selectedValue);
                        getSpinner().setSelection(0);
                    } else {
                        selectedValue = null;
                    }
                }

                // disable editor if the list contains no more than one item
                setEnabledState(adapter.getCount() > 1);
                adapter.notifyDataSetChanged();
            }
        };
        r.run();
    }

    protected boolean containsItem(T item) {
        return items.contains(item);
    }

    @Override
    public void applyValue(T value) {
        if (items == null) {
            items = new ArrayList<T>();
        }
        // Unknown values are appended so containsItem finds them later; null is never added.
        if (value != null && !containsItem(value)) {
            items.add(value);
        }
        super.applyValue(value);
    }

    @Override
    protected void onValueBound(T value) {
        // The spinner is moved only when the value is in the adapter and at a different position
        // than the current selection.
        int spinnerSelectedItemPosition = getSpinner().getSelectedItemPosition();
        selectedValue = value;
        int idx = selectedValue == null ? -1 : adapter.getPosition(selectedValue);
        if (idx >= 0) {
            if (idx != spinnerSelectedItemPosition) {
                getSpinner().setSelection(idx);
            }
        }
    }
    
    @Override
    public T getCurrentValue() {
        return getValue();
    }

    @Override
    public T getValue() {
        Object value = null;
        // A shown value comes from storage; otherwise the spinner's selection is used, and a
        // String found there is parsed and logged.
        if (isValueShown()) {
            value = getStoredValue();
        } else {
            value =  getSpinner().getSelectedItem();
            if (value instanceof String) {
                value = parseValue((String) value);
                LogUtils.logFailure(String.format("OrderParamItemSpinner.getValue: spinner contains String type value '%s'", value));
            }
        }
        return (T) value;
    }

    @Override
    public void onDataChanged() {
        super.onDataChanged();
        adapter.notifyDataSetChanged();
    }

    /**
     * Array adapter whose views show the current value.
     */
    protected class SpinnerAdapter2 extends ArrayAdapter<T> {

        public SpinnerAdapter2(Context context, int resource, int textViewResourceId, List<T> objects) {
            // A zero text view id falls back to spinner_dropdown.
            super(context, resource, (textViewResourceId != 0) ? textViewResourceId : ViewIds.spinner_dropdown, objects);
            setDropDownViewResource(LayoutIds.multiline_drop_down);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            if (view instanceof TextView) {
                TextView tv = (TextView)view;
                // Each closed view shows the editor's current value rather than the item at
                // position, in italics while isComplete is true.
                tv.setTypeface(tv.getTypeface(), (isComplete()) ? Typeface.ITALIC : Typeface.NORMAL);
                T value = getValue();
                tv.setText(formatValue(value));
            }
            return view;
        }
    }
}
