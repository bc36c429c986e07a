/*
 * Shows a list of items in a spinner using each item's toString text, and finds typed text by
 * comparing it with those texts.
 */
package atws.shared.ui.editor;

import android.content.Context;
import android.text.InputType;

import app.LogUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Provides text values for a Spinner from a specified list.
 */
public class ListSpinnerAdapter<T> extends LayoutInflatingAdapter {
    private final List<T> items;

    /**
     * Arrays.asList wraps the array without copying it, so later writes to the array's elements
     * show up in the adapter.
     */
    public ListSpinnerAdapter(Context context, int layoutId, T[] items) {
        this(context, layoutId, Arrays.asList(items));
    }

    /**
     * The list is kept as passed, not copied, so changes the caller makes to it change the count
     * and the items seen here.
     */
    public ListSpinnerAdapter(Context context, int layoutId, List<T> items) {
        super(context, layoutId);
        this.items = items;
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_NUMBER;
    }

    @Override
    public int findPosition(CharSequence value) {
        // Linear scan that returns the first item whose text LogUtils.sameText matches. Duplicates
        // resolve to the earliest index, and no match gives -1.
        String stringValue = value.toString();
        for (int i = 0; i < items.size(); i++) {
            T item = items.get(i);
            String itemString = item.toString();
            if (LogUtils.sameText(itemString, stringValue)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String getItemText(int position) {
        return items.get(position).toString();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

}
